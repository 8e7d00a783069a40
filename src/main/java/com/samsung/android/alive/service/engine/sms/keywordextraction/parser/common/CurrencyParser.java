package com.samsung.android.alive.service.engine.sms.keywordextraction.parser.common;

import com.samsung.android.alive.service.engine.sms.keywordextraction.log.LogEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CurrencyParser {
    private static final String TAG = CurrencyParser.class.getSimpleName();
    /**
     * Keyword prefix used in place of a currency marker when none appears, for example "amount due
     * is:" or "o/s".
     */
    private static final String WITHOUT_RS = "((amount|outstanding|due|amt|o/s)[\\s]*" +
            "(due|amount)?[\\s]*" +
            "(is)?[\\s]*" +
            "(:)?[\\s]*)";
    /**
     * Group numbers refer to strCurrency: group 1 is the currency code or symbol, group 2 the
     * optional minus sign, group 3 the optional '[' and group 4 the amount. Adding a capturing
     * group before the amount shifts these numbers.
     */
    private static final int SIGN_GROUP = 2;
    private static final int CURRENCY_GROUP = 4;
    private static final String CURRENCY_CODES = "RS|INR|MRP";
    private static final String CURRENCY_SYM = "\\u20B9";

    // Number words used to match amounts written out in words
    private static final String ONES = "one|two|three|four|five|six|seven|eight|nine";
    private static final String TEENS = "ten|eleven|twelve|thirteen|fourteen|fifteen|sixteen" +
            "|seventeen|eighteen|nineteen";
    private static final String TENS = "twenty|thirty|forty|fifty|sixty|seventy|eighty|ninety";
    private static final String HUNDREDS = "hundred";
    private static final String THOUSANDS = "thousand";
    private static final String MILLIONS = "million|lakh|lakhs|lacs|lac";
    private static final String BILLIONS = "billion|crore|crores";

    /**
     * Each level nests the one below it, so a phrase such as "two lakh fifty thousand" can match
     * as one amount.
     */
    private static final String TENS_STR = "(?:((?:" + TENS + ")?\\s?(?:" + ONES + "))|(?:" + TEENS + "))";
    private static final String HUNDREDS_STR = "(?:" + TENS_STR + "\\s?(?:" + HUNDREDS + ")?" +
            "\\s?(" + TENS_STR + "?)\\s?)";
    private static final String THOUSANDS_STR = "(?:" + HUNDREDS_STR + "(?:" + THOUSANDS +
            ")?\\s?\\,?("
            + HUNDREDS_STR + "?)\\s?)";
    private static final String MILLIONS_STR = "(?:" + THOUSANDS_STR + "(?:" + MILLIONS +
            ")?\\s?\\,?("
            + THOUSANDS_STR + "?)\\s?)";
    private static final String BILLIONS_STR = "(?:" + MILLIONS_STR + "(?:" + BILLIONS +
            ")?\\s?\\,?(" + MILLIONS_STR + "?)\\s?)";

    // Adding Total Charges to collect combination of keywords for the priorities
    private static final String[] CURRENCY_SEARCH_PRIORITY = {"total charges", "total due", "total amount", "total amt", "totalamtdue", "outstanding of",
            "total outstanding is now", "due", "rental"};

    public static List<String> parseCurrency(String strMessage) {

        LogEngine.d(TAG, "SMS Received: " + strMessage);

        // A code counts only at the start of a word, so "hrs 30" holds no amount.
        // After the code or symbol, an optional '.' and asterisks may appear. The amount is either
        // digits with up to two comma groups and up to two decimals, such as "1,50,000.50", or
        // number words.
        String strCurrency = "(?i)(?:(" + "\\s?(?:\\b(?:" + CURRENCY_CODES + ")|" + CURRENCY_SYM + "))\\" +
                ".?\\s?)[\\*]*[\\s]*" + "(\\-)?" + "[\\s]*" + "(\\[)?[\\s]*(" +
                "(\\d+(:?\\,\\d+)?(\\,\\d+)?(\\.\\d{1,2})?)" + "[\\s]*(\\])?|(" + BILLIONS_STR + "))";

        Pattern currencyPattern = Pattern.compile(strCurrency, Pattern.CASE_INSENSITIVE);

        Matcher currencyTags = currencyPattern.matcher(strMessage);

        LogEngine.d(TAG, "Passed msg to the currency parser " + strMessage);

        List<String> values = new ArrayList<>();

        while (currencyTags.find()) {
            String billAmount = currencyTags.group(CURRENCY_GROUP);

            if (currencyTags.group(SIGN_GROUP) != null) {
                billAmount = currencyTags.group(SIGN_GROUP) + billAmount;
            }
            values.add(billAmount);
        }

        if (values.size() > 1) {
            List<String> searchPriorities = new ArrayList<>(Arrays.asList(CURRENCY_SEARCH_PRIORITY));
            int size = searchPriorities.size();
            int foundPos = -1;
            int count;

            // Priorities are tried in array order, and the first keyword found anywhere in the
            // message wins.
            for (count = 0; (foundPos == -1 && count < size); count++) {
                foundPos = strMessage.toLowerCase(Locale.getDefault()).indexOf(searchPriorities.get(count)); //get position of search string
            }

            String billAmount = null;

            if (foundPos != -1) //found match
            {
                // The loop increments count once more after a hit, so count - 1 is the index of
                // the matched keyword.
                int priorityLength = searchPriorities.get(count - 1).length(); // while incrementing count add 1 more than actual_count
                int matchPos = foundPos + priorityLength; // where to start searching for amount after priority

                int dist;
                int valueCount = values.size();
                String closestMatch = values.get(0);
                // This starts above any possible distance, so the first value always replaces
                // closestMatch.
                int minDist = strMessage.length() + 1;

                for (int i = 0; i < valueCount; i++) //find closest match
                {
                    // The distance is measured from the first occurrence of the value text to the
                    // end of the keyword. On a tie, the earlier value is kept.
                    dist = Math.abs(strMessage.indexOf(values.get(i)) - matchPos);
                    if (minDist > dist) {
                        minDist = dist;
                        closestMatch = values.get(i);
                    }
                }
                billAmount = closestMatch;
            }

            // If no priority keyword occurs, the result is empty even though several amounts
            // matched.
            values.clear();
            if (billAmount != null) {
                values.add(checkForZeroValue(billAmount));
            }
        } else if (values.size() == 0)  //means no currency has been found so search without Rs as there are some cases where Rs is not written
        {
            values = noCurrencyFound(strMessage, values);
        }

        if (values.size() == 1)//Only one value is given
        {
            String value = checkForZeroValue(values.get(0));
            values.clear();
            values.add(value);
        }

        LogEngine.i(TAG, "found values of CurrencyParser");
        LogEngine.d(TAG, "Values found : " + String.join(",", values));
        return values;
    }

    private static List<String> noCurrencyFound(String strMessage, List<String> values) {

        String strcurrency1 = "(?i)(?:(" + "\\s?(?:" + WITHOUT_RS + "))\\.?\\s?)[\\*]*[\\s]*" + "(\\-)?" + "[\\s]*" + "((\\d+(:?\\,\\d+)?(\\,\\d+)?(\\.\\d{1,2})?)|(" + BILLIONS_STR + "))";

        Pattern currencyPattern = Pattern.compile(strcurrency1, Pattern.CASE_INSENSITIVE);

        Matcher currencyTags = currencyPattern.matcher(strMessage);

        while (currencyTags.find()) {
            String value = currencyTags.group();
            int len = value.length() - 1;

            // This walks back over the trailing run of digits, dots and commas, so len stops just
            // before the number.
            while (len >= 0 && ((value.charAt(len) >= '0' && value.charAt(len) <= '9') || (value.charAt(len) == '.') || (value.charAt(len) == ','))) {
                len--;
            }

            // A '-' directly after ':' or after ": " is kept, as in "amount: -500" giving "-500".
            if (((value.charAt(len) == '-') && (value.charAt(len - 1) == ':')) || value.charAt(len - 2) == ':') {
                value = value.substring(len);
            } else {
                int next = len + 1;
                if (next < value.length() && value.charAt(next) >= '0' && value.charAt(next) <= '9') {
                    value = value.substring(next);
                } else {
                    // No trailing digits: the amount is in words (group 8), e.g. "due two" gives "two".
                    value = currencyTags.group(8);
                }
            }
            // Only this path strips commas; amounts found next to a currency marker keep them.
            value = value.replace(",", "").trim();
            value = checkForZeroValue(value);
            values.add(value);
        }
        return values;
    }

    private static String checkForZeroValue(String value) {

        if (value != null) {

            value = value.trim();
            // All-zero decimals such as "000.00" become "0.0". A plain "0" is left unchanged.
            if (value.matches("[0]+\\.[0]+")) {
                value = "0.0";
            }
        }
        return value;
    }

    public String modifyMsg(String message) {
        String strCurrency = "(?i)\\b(?:(" + "\\s?(?:" + CURRENCY_CODES + "|" + CURRENCY_SYM + "))\\" +
                ".?\\s?)[\\*]*[\\s]*" + "(\\-)?" + "[\\s]*" + "(\\[)?[\\s]*(" + "(\\d+(:?\\,\\d+)?(\\,\\d+)?(\\.\\d{1,2})?)" + "[\\s]*(\\])?|(" + BILLIONS_STR + "))";

        Pattern currencyPattern = Pattern.compile(strCurrency, Pattern.CASE_INSENSITIVE);
        Matcher currency = currencyPattern.matcher(message);
        while (currency.find()) {
            //Get the currency value and modified the msg by removing the currency value
            String modifiedCurrency = currency.group();
            // The matcher still scans the unmodified text. Every occurrence of the matched amount
            // is removed, and trim drops the leading space that \s? may capture.
            message = message.replace(modifiedCurrency.trim(), "");
        }
        return message;
    }
}
