/*
 * Extends ParserTemplate with an ordered list of fifteen amount-extraction patterns and a validate
 * step that turns a matched amount into a number string. Each pattern pairs a transaction phrase
 * with the shared amount expression. validate strips the currency marker and adds a minus sign for
 * indices from startDebit up to, but not including, startCredit.
 */
package com.samsung.android.alive.service.engine.sms.keywordextraction.parser;

import java.util.ArrayList;
import java.util.List;

public class TransactionDetailsParser extends ParserTemplate {
    private static final String TAG = "TransactionDetailsParser";
    /**
     * This is the same amount shape as the other parser's currency expression, without the
     * trailing word boundary. Its outer group is group 1 in every pattern below, which is the
     * number passed to each RegexUtil.
     */
    private static final String amount = "((?:Rs\\.?|INR)\\s*([0-9]+((,)[0-9+]+)*((\\.)[0-9]+)*)|([0-9]+((,)[0-9+]+)*((\\.)[0-9]+)*)\\s*(Rs\\.?|INR))";
    /**
     * Together with startCredit this gives the half-open range [3, 12). Reordering or inserting
     * patterns in setRegexUtils shifts which list positions fall inside it.
     */
    private static final int startDebit = 3;
    private static final int startCredit = 12;

    @Override
    public String validate(String str, int index) {
        // Every marker and the whitespace after it are removed. For example, "Rs. 1,200.50"
        // becomes "1,200.50", which is returned as "-1,200.50" at index 4 and left unsigned at
        // index 13.
        str = str.replaceAll("(?i:Rs\\.?|INR)\\s*", "").trim();
        if (index < startCredit && index >= startDebit)
            return "-" + str;
        return str;
    }

    @Override
    public List<RegexUtil> setRegexUtils() {
        String pattern;
        List<RegexUtil> regexUtils = new ArrayList<>();
        // These first three positions, covering credit-card bill payments and reversals, sit below
        // startDebit and stay positive.
        pattern = "(?:trxn|credit\\s*card.*payment)\\s(?:of)\\s" + amount + "(.*has\\sbeen\\s(reversed|received\\sfor\\stotal\\sbill))";
        regexUtils.add(new RegexUtil(pattern, 1, true));

        pattern = "(?:payment\\s.*of|Thanks\\sfor)\\s" + amount + "\\s.*(for|towards)?.*(to\\s(your\\s+)?card|credit\\s*card|available\\s(credit|limit))";
        regexUtils.add(new RegexUtil(pattern, 1, true));

        pattern = "(?:payment)\\s(?:of)\\s" + amount + "((\\swas)?\\scredited)";
        regexUtils.add(new RegexUtil(pattern, 1, true));

        // Position 3 is the first one validate negates.
        pattern = "\\b" + amount + "\\s(was|has\\sbeen|is|successfully)?\\s*(made|transferred|spent|debited|deducted|withdrawn|credited\\sto\\s(the\\s)?beneficiary\\saccount|paid|sent\\sto)\\b";
        regexUtils.add(new RegexUtil(pattern, 1, true));

        pattern = "(?:debited|used|payment)\\s(?:of|for|with)\\s(?:\\w+\\sof\\s)?" + amount;
        regexUtils.add(new RegexUtil(pattern, 1, true));

        pattern = "\\b(?:Txn|tranx|trnx|trxn|transaction|purchase)\\s*(?:of|for)\\s*" + amount + "\\s(?:(on\\s\\d{2}/\\d{2}/\\d{2,4}|using\\s(credit|debit)?\\s*card\\s[X]*\\d+)\\s)?((successfully|has\\sbeen)\\s*)?(done|processed|made|frm\\sa/c)";
        regexUtils.add(new RegexUtil(pattern, 1, true));

        pattern = "(?:has\\s*been)?\\s*(?:withdrawn|debited|spent|paid)\\s*(?:on\\s\\d{2}/\\d{2}/\\d{4}\\s)?(?:by\\s*)?" + amount;
        regexUtils.add(new RegexUtil(pattern, 1, true));

        pattern = "(?:Thank\\syou|Thanks)\\sfor\\susing\\s(?:your\\s)?(?:(?:\\w+)\\s){0,2}\\s*" +
                "(?:Debit)?\\s*(?i:Card|Wallet)\\s*" + "(?:[\\w]+|ending\\s\\d+|(?:No\\s[X]+\\d+\\s)on\\s\\d+\\/\\d+\\/\\d+)?\\s" +
                "(?:for|to\\spay)\\s+" + amount;
        regexUtils.add(new RegexUtil(pattern, 1, true));

        pattern = "(?:Thanks\\sfor\\s)(?:spending\\s)?" + amount + "\\s(received|on\\syour\\scard)";
        regexUtils.add(new RegexUtil(pattern, 1, true));

        pattern = "(?:Payment)\\s(?:received)\\s(?:for)\\s(?:(?:an\\s)?amount\\sof\\s)?" + amount;
        regexUtils.add(new RegexUtil(pattern, 1, true));

        pattern = "(?:Your\\s(?:credit|debit)?\\s*card\\s[\\w*]+\\s(?:has\\sbeen|was)\\sused\\s(?:at\\s[\\w\\s]+|to\\smake\\sa\\spurchase\\s)?(?:for|of)\\s)" + amount;
        regexUtils.add(new RegexUtil(pattern, 1, true));

        pattern = "(?:(?:paid\\s(?:[\\w]+))|(?:You\\shave\\ssent))\\s" + amount;
        regexUtils.add(new RegexUtil(pattern, 1, true));

        // Position 12 is where negation stops; refunds, cashback and other credits from here on
        // keep no sign.
        pattern = "(?:credited|refund|cashback|NEFT\\sCredit|got)\\s*(?:with|:|for|of|by)?\\s*" + amount;
        regexUtils.add(new RegexUtil(pattern, 1, true));

        pattern = amount + "\\s(has\\sbeen|was|is|cashback)?\\s*(?:received|credited|spent|refunded|reversed|deposited|added)";
        regexUtils.add(new RegexUtil(pattern, 1, true));

        // The lookahead rejects the amount if one of two fixed account phrases appears anywhere
        // later in the message.
        pattern = "(?:received|added)\\s*" + amount + "\\b(?!.*Paytm\\s(Gold|First\\sGames))";
        regexUtils.add(new RegexUtil(pattern, 1, true));

        return regexUtils;
    }
}
