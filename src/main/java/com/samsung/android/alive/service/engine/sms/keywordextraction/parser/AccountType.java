package com.samsung.android.alive.service.engine.sms.keywordextraction.parser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountType {
    private static final String TAG = "AccountType";

    private static final String DEBIT_CARD="Debit Card";
    private static final String CREDIT_CARD="Credit Card";
    private static final String WALLET="Wallet";
    private static final String ACCOUNT="Account";

    /**
     * Checks run in order and the first hit wins. Account phrases beat card words, and credit
     * beats debit. If nothing matches, the result is Account.
     */
    public static String parse(String sMsgBody) {
        // Check for Account
        String patternAcc="(debited\\sfrom|credited\\sto)\\s(a/c|account|acct?)\\b";
        Pattern pattern = Pattern.compile(patternAcc, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(sMsgBody);
        if(matcher.find()){
            return ACCOUNT;
        }
        // Check for Credit Card
        String patternCredit="\\b(Credit\\s*Card(?!\\srepayment)|Limit\\sAvailable|Available\\sLimit|Credit\\sLimit|avbl\\slmt)\\b";
        pattern = Pattern.compile(patternCredit, Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(sMsgBody);
        if(matcher.find()){
            return CREDIT_CARD;
        }
        // Check for Debit Card
        String patternDebit="((?<!\\/)(?:\\bDebit\\sCard|DEBIT/ATM\\sCard\\b))";
        pattern = Pattern.compile(patternDebit, Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(sMsgBody);
        if(matcher.find()){
            return DEBIT_CARD;
        }
        // Check for any other card, leaving out excluded phrases
        pattern = Pattern.compile("(?<!\\/Debit\\s|block\\syour\\s|Metro\\s|Credit\\s)\\bCard\\b(?!\\snot\\sused\\sby)", Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(sMsgBody);
        if(matcher.find()){
            if (sMsgBody.matches(".*\\b(?i:Clear\\sA\\/?C\\sBal|Av(ai)?l(able)?\\s*Bal(ance)?|New\\sBal(ance)?)\\b.*")) {
                return DEBIT_CARD;
            }
            return CREDIT_CARD;
        }

        // Check for Wallet
        String patternWallet="\\b(a/c|account|bank\\saccount|acct?|Amazon\\s*Pay|Paytm|Ola\\s*Money|Free\\s?Charge|Airtel\\s?Money|PhonePe|PayZapp|Mobiqwik)\\b";
        pattern = Pattern.compile(patternWallet, Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(sMsgBody);
        if(matcher.find()){
            // Only the first match is tested, so an account word earlier in the text hides a later
            // wallet name. Like the search, this name check ignores case.
            if(matcher.group().matches("(?i:Amazon\\s*Pay|Paytm|Ola\\s*Money|Free\\s?Charge|Airtel\\s?Money|PhonePe|PayZapp|Mobiqwik)")) {
                return WALLET;
            }
        }

        return ACCOUNT;
    }

}
