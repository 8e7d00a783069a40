/*
 * Supplies ParserTemplate with an ordered list of regexes that locate a payee or transaction
 * description in a bank SMS. validate screens and tidies a string: it returns null to reject it, a
 * fixed label for cashback, reversal or refund text, or the trimmed string. AMOUNT uses only
 * non-capturing groups, so embedding it leaves the group numbers of the surrounding pattern
 * unchanged.
 */
package com.samsung.android.alive.service.engine.sms.keywordextraction.parser;

import java.util.ArrayList;
import java.util.List;

public class TransactionDescriptionParser extends ParserTemplate{

    private static final String TAG = "TransactionDescriptionParserNew";

    private static final String AMOUNT = "(?:(?:Rs\\.?|INR)\\s*" +
            "(?:<amount>" +
            "|[0-9]+(?:(?:,)[0-9+]+)*(?:(?:\\.)[0-9+]+)*))";

    /**
     * Month abbreviations and "reflect" as whole words; validate rejects any string containing
     * one.
     */
    private static final String NEGATE = "\\b(?i:" +
            "reflect|" +
            "jan|feb|mar|apr|" +
            "may|" +
            "june?|july?|" +
            "aug|sept?|oct|nov|dec" +
            ")\\b";

    @Override
    public String validate(String sms, int index){
        String result = sms;
        // Account and mobile references are rejected before the label checks, so "Refund credited
        // to your account" gives null, not "Refund".
        if (sms.matches(".*\\b(?i:((your|beneficiary)\\s(?i:A/c|acct?|account|mobile))|(?i:A/c|acct?|account|card)\\sending).*")) {
            return null;
        } else if (sms.matches(".*\\b(?i:cashback)\\b.*")) {
            return "Cashback";
        } else if (sms.matches(".*\\b(?i:Revers(ed|al)?)\\b.*")) {
            return "Reversed";
        } else if (sms.matches(".*\\b(?i:refunde?d?)\\b.*")) {
            return "Refund";
        }
        // Reached only when no label word is present. "card" passes when "Metro " precedes it, so
        // "Metro card recharge" survives.
        if (sms.matches(".*\\b(?i:ID|Rs|A/c|INR|Mrs|(?<!Metro\\s)card)\\b.*")) {
            return null;
        }
        result = result.trim();
        if (result.matches(".*" + NEGATE + ".*")) {
            return null;
        }
        // Index 2 keeps only the text before the first whole word "on": "Corner Shop on 5" gives
        // "Corner Shop".
        if ((index == 2) && (result.matches(".*\\b(on)\\b.*"))) {
            return result.split("\\b(on)\\b")[0].trim();
        }
        if (index == 3) {
            // Index 3 rejects text with more than two dots, e.g. "a.b.c.d", which has three.
            int count = countMatches(result, '.');
            if (count > 2) {
                return null;
            }
        }
        if (result.endsWith(".")) {
            result = result.substring(0, result.length()-1);
        }
        return  result;
    }

    @Override
    protected List<RegexUtil> setRegexUtils() {
        List<RegexUtil> list = new ArrayList<>();
        RegexUtil regexUtil;

        // The inline amount adds five groups, so group 6 is the up to six words between "to" and
        // "on", "at", "via" or a dot. E.g. "Paid Rs 250 to Corner Shop on" gives "Corner Shop ".
        regexUtil = new RegexUtil("Paid\\s(?:(?:Rs\\.?|INR)\\s*(<amount>|[0-9]+((,)[0-9+]+)*((\\.)[0-9+]+)*))" +
                "\\sto\\s(([\\w]+\\s*){1,6})\\b(on|at|via|\\.)", 6, true);
        list.add(regexUtil);

        regexUtil = new RegexUtil("You(?:'ve)?\\spaid\\s(?:to\\s)?((\\w\\s*)+)" +
                "(?:(?:Rs\\.?|INR)\\s*(<amount>|[0-9]+((,)[0-9+]+)*((\\.)[0-9+]+)*))" +
                "\\s*(\\.|with\\syour\\s\\w+\\swallet\\.)", 1, true);
        list.add(regexUtil);

        regexUtil = new RegexUtil("\\b(?:(?i:at|to)\\s)(((\\w|\\/|\\*|\\.)*(\\s|\\.|-|\\@|\\,)){1,7})((for|on|dated|using\\s(your|card))\\b)", 1, true);
        list.add(regexUtil);

        regexUtil = new RegexUtil("\\b(?:(?i:at|towards)\\s)(([A-Z0-9](\\w|\\/|\\*|\\.)*(\\.|\\s|\\@|\\,)){1,7})\\.?"+
                "(Clear|Your)?\\s*"+
                "((Limit\\sAvailable)|((Updated|Available|Avb?l|AC)\\s(Credit\\s)?((Bal(ance)?)|limit|lmt)))", 1, true);
        list.add(regexUtil);

        regexUtil = new RegexUtil("(?i:towards|from|to)(?i:(?i:\\slinked)?\\sVPA)?\\s((\\w|-|\\.)+@\\w+)", 1, true);
        list.add(regexUtil);

        regexUtil = new RegexUtil("\\b(?i:towards)\\s((\\w+\\s)+)(on)", 1, true);
        list.add(regexUtil);

        regexUtil = new RegexUtil("(?:(?:Info|Details)\\s*:)\\s*([\\w\\/\\-\\s\\*\\&]+)+", 1, true);
        list.add(regexUtil);

        regexUtil = new RegexUtil("\\b(UPI)\\sRef(erence)?\\s(Number|No|ID)\\b", 1, true);
        list.add(regexUtil);

        regexUtil = new RegexUtil("(?i:(?:successfully\\s+paid\\s+for\\s+))(([A-Z](\\w+\\s+))+)", 1, false);
        list.add(regexUtil);

        // Group 1 spans the whole refund, reversal or cashback phrase. In validate the label
        // checks run before the Rs check, so "Refund of Rs 500 has been credited" comes back as
        // "Refund".
        regexUtil = new RegexUtil("(" +
                "((Refund|Cashback\\scredited)\\s*(:|of)?\\s*"+ AMOUNT +")|" +
                "((Reversal|Refund|Cashback)\\sof\\s"+ AMOUNT +"(((\\w+\\s){0,3})?\\shas\\sbeen)?\\scredited)|" +
                "(" + AMOUNT + "\\s(has\\sbeen\\s)?(reversed|refunded))|" +
                "(received\\s" + AMOUNT + "\\s(cashback|refund))|" +
                "("+ AMOUNT + "\\scashback\\sreceived)|" +
                "(Reversed\\sby\\s\\w+\\son)" +
                ")", 1, true);
        list.add(regexUtil);

        regexUtil = new RegexUtil("received\\s" + AMOUNT + "\\sfrom\\s(\\w+)", 1, true);
        list.add(regexUtil);

        regexUtil = new RegexUtil(AMOUNT + "\\sreceived\\sfrom\\s((\\w+\\s)+)has\\sbeen\\sprocessed", 1, true);
        list.add(regexUtil);

        regexUtil = new RegexUtil(AMOUNT + "\\s(?:has\\sbeen|successfully)\\spaid\\s(?:to|for)\\s(\\w+)", 1, true);
        list.add(regexUtil);

        // Group 0 is the whole keyword, e.g. "NEFT" or "ATM WDL".
        regexUtil = new RegexUtil("\\b(withdrawn|IMPS|NEFT|RTGS|Cheque|fund\\stransfer|bill\\sPayment|ATM\\s(WDL|txn)|Cash\\sWithdrawal)\\b", 0, true);
        list.add(regexUtil);

        regexUtil = new RegexUtil("as\\s(Credit\\sInterest)", 1, true);
        list.add(regexUtil);

        regexUtil = new RegexUtil("(?:transferred\\sto\\s)(\\w+(\\s\\w+)?)(\\([0-9]+\\))?(\\sat)", 1, true);
        list.add(regexUtil);

        regexUtil = new RegexUtil("\\b(?:(?i:at)\\s)(((\\w|\\/|\\*|\\.)*(\\s|\\.|-|\\@|\\,)){1,7})((at)\\b)", 1, true);
        list.add(regexUtil);

        regexUtil = new RegexUtil("by\\s((\\w+\\s*){1,2})(\\([0-9]+\\))?\\s*(using\\s(PhonePe|(your\\s)?card))", 1, true);
        list.add(regexUtil);

        return list;
    }

    /**
     * Counts how often ch occurs in str by scanning every character.
     */
    public static int countMatches(CharSequence str, char ch) {
        if (str.length() == 0) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < str.length(); i++) {
            if (ch == str.charAt(i)) {
                count++;
            }
        }
        return count;
    }
}
