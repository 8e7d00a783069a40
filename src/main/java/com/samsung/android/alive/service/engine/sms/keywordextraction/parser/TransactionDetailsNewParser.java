/*
 * Pulls signed amounts out of a transaction text message. parse returns null when any ignore
 * pattern matches. Otherwise it keeps each currency amount that has no balance label in the words
 * just before it, with the currency marker removed. getType then decides the sign: debits get a
 * leading minus, credits stay unsigned, and a message that reads as both or neither yields an
 * empty list.
 */
package com.samsung.android.alive.service.engine.sms.keywordextraction.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class TransactionDetailsNewParser {
    private static final int TYPE_DEBIT = 101;
    private static final int TYPE_CREDIT = 102;
    private static final int TYPE_UNKNOWN = 103;
    private static final String TAG = "TransactionDetailsNewParser";
    /**
     * The lookahead stops "debit card" from counting as a debit, and one hit anywhere in the
     * message sets the debit flag.
     */
    private static final String DEBIT_REGEX = "\\b(withdrawal|transferred|spent|paid|deducted|withdrawn|debited|debit(?!\\s*card)|purchase|to\\spay|request.*to\\s?pay\\b|successfully\\sdone.*recharge|thanks\\sfor\\spaying.*from\\s(ac|a/c|account))\\b";
    private static final String CREDIT_REGEX = "(received|credited|credit(?!\\s*card)|cashback|refunded|reversed|deposited|added|credit\\s*card.*\\bpayment\\sof\\b.*\\bbill\\b|\\bhas\\sbeen\\ssettled\\b|wallet\\sloaded\\ssuccessfully)";
    /**
     * Matches an amount with the marker before it ("Rs. 500", "INR500") or after it ("500 Rs");
     * the comma groups and the decimal part are optional.
     */
    private static final String CURRENCY_REGEX = "((?:Rs\\.?|INR)\\s*([0-9]+((,)[0-9+]+)*((\\.)[0-9]+)*)|([0-9]+((,)[0-9+]+)*((\\.)[0-9]+)*)\\s*(Rs\\.?|INR))\\b";
    private static final String NEGATIVE_REGEX = "\\b(Balance|Bal|(Avl|Available)\\s(Amt|Amount))\\b";
    private static final int LAST_N_WORDS = 6;
    /**
     * Messages about an initiated, failed, declined or future debit, or containing one of a few
     * fixed account or request phrases, are rejected before any amount is read.
     */
    private static final String[] IGNORE_REGEX = {
            CURRENCY_REGEX + "\\s*.+?(?=(has\\sbeen\\sinitiated))",
            CURRENCY_REGEX + "\\s*.+?(?=(has\\sfailed))",
            CURRENCY_REGEX + "\\s*.+?(?=(has\\sbeen\\sdeclined))",
            CURRENCY_REGEX + "\\s*.+?(?=(was\\snot\\ssuccessfull))",
            CURRENCY_REGEX + "\\s*.+?(?=(will\\sbe\\sdebited))",
            ".+?(?=(in\\syour\\sPaytm\\s(First\\sGames\\sBonus|Gold\\saccount)))",
            ".+?(?=(bill\\sscheduled\\sfor\\spayment))",
            ".+?(?=(received\\scollect\\srequest))"
    };

    /**
     * Callers must tell null, meaning an ignored message, apart from an empty list, meaning no
     * usable amounts.
     */
    public static List<String> parse(String message) {
        List<String> result = null;
        // Check for text that needs to be ignored
        for(String pattern : IGNORE_REGEX)
            if(Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(message).find())
                return result;
        result = new ArrayList<>();
        Pattern negativePattern = Pattern.compile(NEGATIVE_REGEX, Pattern.CASE_INSENSITIVE);
        Matcher matcher = Pattern.compile(CURRENCY_REGEX, Pattern.CASE_INSENSITIVE).matcher(message);
        while (matcher.find()) {
            // The break comes before the decrement, so startIndex stops on the seventh space back
            // and the window holds up to six words. Example: for "Avl Bal is Rs 50" the loop runs
            // off the start to -1, the clamp sets it to 0, and "Bal" in the window skips the
            // amount.
            int endIndex = matcher.start(), startIndex = endIndex - 1, wordCount = 0;
            while (startIndex >= 0) {
                if (message.charAt(startIndex) == ' ') wordCount++;
                if (wordCount > LAST_N_WORDS) break;
                startIndex--;
            }
            if (startIndex < 0) startIndex = 0;
            // Amounts with a balance label shortly before them are skipped. Example: "Rs.
            // 1,200.50" becomes "1,200.50"; only one space on each side of the marker is removed.
            if(!negativePattern.matcher(message.substring(startIndex, endIndex)).find())
                result.add(matcher.group().replaceAll("\\s?(?i:Rs\\.?|INR)\\s?", ""));
        }
        // Check for debit / credit
        int type = getType(message);
        if(type == TYPE_DEBIT)
            result = result.stream().map((s) -> "-" + s).collect(Collectors.toList());
        // Clearing keeps null reserved for ignored messages.
        if(type == TYPE_UNKNOWN)
            result.clear();
        return result;
    }

    /**
     * Both patterns search the whole message on their own, so a text containing both "debited" and
     * "credited" returns TYPE_UNKNOWN.
     */
    private static int getType(String message) {
        Pattern debitPattern = Pattern.compile(DEBIT_REGEX, Pattern.CASE_INSENSITIVE);
        Pattern creditPattern = Pattern.compile(CREDIT_REGEX, Pattern.CASE_INSENSITIVE);
        Matcher debitMatcher = debitPattern.matcher(message);
        Matcher creditMatcher = creditPattern.matcher(message);

        boolean debit = debitMatcher.find();
        boolean credit = creditMatcher.find();

        if(debit && !credit) // if debit happened and not credit
            return TYPE_DEBIT;
        else if(credit && !debit) // if credit happened and not debit
            return TYPE_CREDIT;
        else
            return TYPE_UNKNOWN;
    }

}
