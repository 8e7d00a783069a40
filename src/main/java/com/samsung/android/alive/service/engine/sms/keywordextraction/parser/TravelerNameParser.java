/*
 * Pulls traveler names out of SMS text with regular expressions, choosing a handler by reminder
 * type. parseTravelerName dispatches to one handler per type. Each handler tries its patterns in a
 * fixed order and mostly moves to the next pattern only when the earlier ones found nothing.
 * Patterns are compiled on every call and no state is kept between calls. Flight results are
 * joined into one comma-separated entry; bus, train and hotel return one entry per match.
 */
package com.samsung.android.alive.service.engine.sms.keywordextraction.parser;

import androidx.annotation.NonNull;

import com.samsung.android.alive.service.engine.sms.keywordextraction.log.LogEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TravelerNameParser {

    private static final String TAG = "TravelerNameParser";

    /**
     * Group 2 holds the letters and spaces after "Dear" or "Hi" up to the comma, so "Dear John
     * Smith," yields "John Smith".
     */
    private static final String PATTERN_DEAR = "\\b(?:(?:Dear|Hi)\\b[\\s]*)(([A-Za-z\\s]+){1,4})([\\s]*(\\,))";
    private static final int PATTERN_DEAR_GROUP = 2;
    /**
     * Applied with String.matches, so only a value that is wholly one of these words is dropped:
     * "Customer" is skipped but "Customer Care" is kept. Only the flight and bus handlers apply
     * it.
     */
    private static final String PATTERN_DEAR_EXCLUSIONS = "(?i:Guest|(6E|Vistara)?\\s*Customer|Smart Flyer|Passenger)";

    private static final String PATTERN_TITLE = "(Mr|Ms|Mrs|MR|Miss)(\\.)?[\\s]+[A-Za-z]+";
    /**
     * Group 6 is one or two words after a label such as "Passenger:" or "Name -", so "Passenger:
     * Ravi Kumar" yields "Ravi Kumar". The lookbehind ignores labels preceded by "Operator " or
     * "Driver ".
     */
    private static final String PATTERN_BUS =
        "(?<!Operator\\s|Driver\\s)\\b((traveler|traveller|psngrname|passenger|attendent|pass|Name)[\\s]*(name)?[\\s]*(\\:|\\.)?(\\:|\\.|\\-)[\\s]*)(?:Mr|Ms|Mrs)?\\.?(([A-Za-z]+[\\s]*){1,2})";
    private static final int PATTERN_BUS_GROUP = 6;
    /**
     * Every occurrence of these labels is deleted before bus matching, so they cannot be read as a
     * label or a name.
     */
    private static final String PATTERN_EXCLUSIONS_BUS = "(PNR|Ticket\\s*No)";

    /**
     * A comma, at least two uppercase words, an optional parenthesised block, an optional "+N"
     * count, then a comma or period.
     */
    private static final String PATTERN_TRAIN = "(\\,)[\\s]*[A-Z]+[\\s]([A-Z]+[\\s]*)+[\\s]*(\\([\\s]*[A-Z](\\w|\\,|\\/)+\\))?(\\+\\s*[0-9]{1,2})?(\\,|\\.)";
    /**
     * Same shape as PATTERN_TRAIN, but the first word needs three or more letters, and group 2
     * keeps any parenthesised block with the name.
     */
    private static final String PATTERN_TRAINT = "(\\,)[\\s]*([A-Z]{3,}[\\s]([A-Z]+[\\s]*)*[\\s]*(\\([\\s]*[A-Z](\\w|\\,|\\/)+\\))?)(\\+\\s*[0-9]{1,2})?(\\,|\\.)";
    /**
     * One word of three or more letters, with an optional "+N", between two commas.
     */
    private static final String PATTERN_TRAIN_SINGLE = "(\\,)[\\s]*([A-Za-z]{3,}[\\s]*(\\+\\s*[0-9]{1,2})?)[\\s]*(\\,)";
    /**
     * Group 2 is a run of capitalised words of at least four letters, each optionally followed by
     * a parenthesised code and separated by commas or periods.
     */
    private static final String PATTERN_TRAIN_MULTIPLE = "(\\,|\\.)\\s*((\\s*[A-Z]([A-Za-z]{3,}\\s*(?:\\([A-Z0-9\\/]+\\))?)\\s*(\\,|\\.)?)+(\\+[0-9])?)(\\,|\\.)";
    private static final int PATTERN_TRAIN_MULTIPLE_GROUP = 2;
    /**
     * Group 1 is the uppercase text just before a space and a parenthesised block of
     * slash-separated parts.
     */
    private static final String PATTERN_TRAIN_MULTIPLE_2 = "(?:([A-Z\\s]+)\\s\\((?:[A-z]{2,3}\\/[A-Z0-9\\/]+)\\))";
    private static final int PATTERN_TRAIN_MULTIPLE_2_GROUP = 1;

    /** In PATTERN_TRAINT and PATTERN_TRAIN_SINGLE, group 1 is the leading comma and group 2 the name. */
    private static final int PATTERN_ALL_GROUP = 2;

    /**
     * Types are compared with equals on the literal, so a null or unknown reminderType returns an
     * empty list.
     */
    @NonNull
    public static List<String> parseTravelerName(String text, String reminderType) {
        if ("reminder_flight".equals(reminderType)) {
            return handleFlightReminder(text);
        }
        if ("reminder_bus".equals(reminderType)) {
            return handleBusReminder(text);
        }
        if ("reminder_train".equals(reminderType)) {
            return handleTrainReminder(text);
        }
        if ("reminder_hotel".equals(reminderType)) {
            return handleReminderHotel(text);
        }
        return new ArrayList<>();
    }

    private static List<String> handleReminderHotel(String processedDoc) {
        List<String> results = new ArrayList<>();
        Matcher m = Pattern.compile(PATTERN_DEAR).matcher(processedDoc);
        while (m.find()) {
            String value = m.group(PATTERN_DEAR_GROUP);
            results.add(value);
        }
        return results;
    }

    /**
     * Title matches come first, and "Dear" names are tried only if there are none. Label matches
     * from PATTERN_BUS are always appended.
     */
    private static List<String> handleFlightReminder(String processedDoc) {
        List<String> results = new ArrayList<>();
        Matcher m = Pattern.compile(PATTERN_TITLE).matcher(processedDoc);
        while (m.find()) {
            String value = m.group();
            results.add(value);
        }
        if (results.isEmpty()) {
            m = Pattern.compile(PATTERN_DEAR).matcher(processedDoc);
            while (m.find()) {
                String value = m.group(PATTERN_DEAR_GROUP);
                if(!value.matches(PATTERN_DEAR_EXCLUSIONS)) {
                    results.add(value);
                }
            }
        }

        //these extra values are added in case title doesnt have the above name.
        m = Pattern.compile(PATTERN_BUS, Pattern.CASE_INSENSITIVE).matcher(processedDoc);
        while (m.find()) {
            String value = m.group(PATTERN_BUS_GROUP);
            results.add(value.trim());
        }
        LogEngine.i(TAG, "found values of TravelerNameParser");
        LogEngine.d(TAG, "Values found : " + String.join(", ", results));
        String result = String.join(", ", results);
        // The list is rebuilt to hold at most one entry: "Mr Ravi" plus "Ravi Kumar" becomes the
        // single string "Mr Ravi, Ravi Kumar". When nothing matched, the list is empty.
        results.clear();
        if (!result.equals("")) {
            results.add(result);
        }
        return results;
    }

    /**
     * Fallback order is label matches, then "Dear" names with exclusions, then titles. Each later
     * step runs only if all earlier ones found nothing.
     */
    private static List<String> handleBusReminder(String processedDoc) {
        Matcher m = Pattern.compile(PATTERN_EXCLUSIONS_BUS, Pattern.CASE_INSENSITIVE).matcher(processedDoc);
        while (m.find()) {
            String value = m.group();
            // The matcher keeps scanning the text it was created with, so reassigning processedDoc
            // here does not disturb the search.
            processedDoc = processedDoc.replace(value, "");
        }
        List<String> results = new ArrayList<>();

        m = Pattern.compile(PATTERN_BUS, Pattern.CASE_INSENSITIVE).matcher(processedDoc);
        while (m.find()) {
            String value = m.group(PATTERN_BUS_GROUP);
            results.add(value.trim());
        }

        if (results.isEmpty()) {
            m = Pattern.compile(PATTERN_DEAR).matcher(processedDoc);
            while (m.find()) {
                String value = m.group(PATTERN_DEAR_GROUP);
                if(!value.matches(PATTERN_DEAR_EXCLUSIONS)) {
                    results.add(value);
                }
            }
        }

        if (results.isEmpty()) {
            m = Pattern.compile(PATTERN_TITLE).matcher(processedDoc);
            while (m.find()) {
                String value = m.group();
                results.add(value);
            }
        }
        LogEngine.i(TAG, "found values of TravelerNameParser");
        LogEngine.d(TAG, "Values found : " + String.join(", ", results));
        return results;
    }

    /**
     * Fallback order is PATTERN_TRAIN_MULTIPLE_2, PATTERN_TRAIN_MULTIPLE, PATTERN_TRAIN,
     * PATTERN_TRAINT, PATTERN_TRAIN_SINGLE, "Dear", then labels. A later step runs only when
     * results are still empty.
     */
    private static List<String> handleTrainReminder(String processedDoc) {
        List<String> results = new ArrayList<>();
        Matcher m = Pattern.compile(PATTERN_TRAIN_MULTIPLE_2).matcher(processedDoc);
        while (m.find()) {
            String value = m.group(PATTERN_TRAIN_MULTIPLE_2_GROUP);
            results.add(value);
        }
        if (results.isEmpty()){
            m = Pattern.compile(PATTERN_TRAIN_MULTIPLE).matcher(processedDoc);
            while (m.find()) {
                String value = m.group(PATTERN_TRAIN_MULTIPLE_GROUP);
                // Periods used as separators become commas, so "Ravi.Sita" is stored as
                // "Ravi,Sita".
                results.add(value.replace(".",","));
            }
        }
        if (results.isEmpty()) {
            m = Pattern.compile(PATTERN_TRAIN).matcher(processedDoc);
            LogEngine.d(TAG, "after Train name");
            // Only the first match is used here and in the PATTERN_TRAINT step.
            if (m.find()) {
                String finalValue = m.group();
                int length = finalValue.length();
                String value = "";
                // collect letters and spaces after the leading comma
                for(int i=1; i< length && (finalValue.charAt(i) == ' ' || finalValue.charAt(i) >= 'A' && finalValue.charAt(i) <= 'Z' || finalValue.charAt(i) >= 'a' && finalValue.charAt(i) <= 'z' ) ; i++) {
                    value += finalValue.charAt(i);
                }

                results.add(value);
            }
        }
        if (results.isEmpty()) {
            m = Pattern.compile(PATTERN_TRAINT).matcher(processedDoc);
            LogEngine.d(TAG, "after Train name");
            if (m.find()) {
                String value = m.group(PATTERN_ALL_GROUP);
                results.add(value);
            }
        }
        if (results.isEmpty()) {
            m = Pattern.compile(PATTERN_TRAIN_SINGLE).matcher(processedDoc);
            while (m.find()) {
                String value = m.group(PATTERN_ALL_GROUP);
                results.add(value.trim());
            }
        }
        if (results.isEmpty()) {
            // Unlike the flight and bus handlers, no exclusion check is applied, so "Guest" can be
            // returned.
            m = Pattern.compile(PATTERN_DEAR).matcher(processedDoc);
            while (m.find()) {
                String value = m.group(PATTERN_DEAR_GROUP);
                results.add(value);
            }
        }
        if (results.isEmpty()) {
            // Compiled without CASE_INSENSITIVE and left untrimmed, unlike the bus handler, so
            // only labels written in the listed case match.
            m = Pattern.compile(PATTERN_BUS).matcher(processedDoc);
            while (m.find()) {
                String value = m.group(PATTERN_BUS_GROUP);
                results.add(value);
            }
        }
        LogEngine.i(TAG, "found values of TravelerNameParser");
        LogEngine.d(TAG, "Values found : " + String.join(",", results));
        return results;
    }
}
