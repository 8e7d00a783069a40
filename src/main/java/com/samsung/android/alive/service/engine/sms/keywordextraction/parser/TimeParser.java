/*
 * Pulls clock times out of an SMS body and rewrites them as hour:minute:second strings, moving PM
 * hours onto the 24-hour clock. parseTime runs nine regex extractors in a fixed order over one
 * shared list. Each extractor appends the times it converts and reports whether the list is
 * non-empty, and the first one that finds any time ends the search. A later extractor runs only
 * when all earlier ones found nothing, so the order decides which format wins: any
 * digits-colon-digits time is taken by updateCodeSix first.
 */
package com.samsung.android.alive.service.engine.sms.keywordextraction.parser;

import android.text.TextUtils;

import com.samsung.android.alive.service.engine.sms.keywordextraction.log.LogEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimeParser {
    private static final String TAG = "TimeParser";

    /**
     * An hour and AM or PM with no minutes, e.g. "7 pm". Group 3 demands whitespace, a dot, a
     * comma or the end next, so a marker running into a word is not matched.
     */
    private static final String PATTERN_CODE_HOUR_AMPM = "([\\d]{1,2})[\\s]*(AM|PM)(\\s|\\.|,|$)";
    private static final int HALF_DAY_HOURS = 12;

    /**
     * Group 2 is a four-digit start and end joined by a hyphen or slash, e.g. "0930-1130"; the
     * other groups only bound it.
     */
    private static final String PATTERN_CODE_FOUR = "(\\s|,|:|\\(|)([\\d]{4}(-|\\/)[\\d]{4})(\\s|,|:|\\.|hrs|\\)|\\/)";
    private static final int PATTERN_CODE_FOUR_GROUP = 2;

    /**
     * E.g. "1000 1230 / 1400 1630 hrs": groups 1, 2, 4 and 5 are the four times and group 3 is the
     * optional slash. No case folding is applied to this pattern.
     */
    private static final String PATTERN_CODE_FOUR_TIME = "\\b(\\d{4})\\s*(\\d{4})\\s*(\\/)?\\s*(\\d{4})\\s*(\\d{4})\\s*(hours|Hours|hrs|Hrs|H\\s)\\b";
    private static final int[] PATTERN_FOUR_TIME_GROUPS = {1, 2, 4, 5};

    private static final String PATTERN_CODE_FOUR_HOURS = "(\\s|(?!(-|\\/|\\.)))([\\d]{4}|\\d{2}\\s*:\\s*\\d{2})[\\s]*(hours|Hours|hrs|Hrs|H\\s)";
    private static final String PATTERN_CODE_TWO_HOURS = "(\\s|(?!(-|\\/|\\.)))[\\d]{2}[\\.][\\d]{2}[\\s]*(hours|Hours|hrs|Hrs|H\\s)";

    /**
     * The first branch needs a delimiter before the time and the second needs one after it, so
     * ",9:45" and "9:45)" both match. The (?!%) lookahead rejects minutes followed by a percent
     * sign.
     */
    private static final String PATTERN_CODE_TWO = "((\\s|,|-|\\(|:|\\/)[\\d]{1,2}[\\s]*(:)[\\d]{2}(?!%)(\\s|-|,|\\)|\\.|\\/)?)" +
            "|((\\s|,|-|\\(|:|\\/)?[\\d]{1,2}[\\s]*(:)[\\d]{2}(?!%)(\\s|-|,|\\)|\\.|\\/))";

    /**
     * Group 5 is the four digits after "at" or "time" and one separator, e.g. "at 1900". "time"
     * may have "dep" or "departure" directly before it.
     */
    private static final String PATTERN_CODE_AT_DEP = "(at|((dep|departure)?time))\\s*(\\s|-|\\.|:)\\s*([\\d]{4})[\\s]*(hours|Hours|hrs|Hrs|H\\s)?";

    private static final String PATTERN_CODE_AMPM = "[\\d]{1,2}(:|\\.)[\\d]{2}[\\s]*(AM|PM)";
    private static final int PATTERN_CODE_AMPM_START = 2;

    /**
     * E.g. "7:05:30 PM": group 2 is the optional ":seconds" part and group 4 is the marker.
     */
    private static final String PATTERN_SIX = "[\\d]{1,2}(:)[\\d]{1,2}((:)[\\d]{1,2})?[\\s]*(AM|PM)?";
    private static final int PATTERN_SIX_SECONDS_GROUP = 2;
    private static final int PATTERN_SIX_AMPM_GROUP = 4;

    private static final int PATTERN_CODE_SECMULTIPLE = 10;

    /**
     * Returns the list filled by the first extractor that finds a time, or an empty list when none
     * does.
     */
    public static List<String> parseTime(String messageBody) {
        List<String> arrTime = new ArrayList<>();
        LogEngine.d(TAG, " Printing Msgbody for TimeParser " + messageBody + " ");

        if (updateCodeSix(messageBody, arrTime)) {
            return arrTime;
        }

        if (updateCodeAmPm(messageBody, arrTime)) {
            return arrTime;
        }

        if (updateCodeHourAmPm(messageBody, arrTime)) {
            return arrTime;
        }

        if (updateCodeFourTime(messageBody, arrTime)) {
            return arrTime;
        }

        if (updateCodeFour(messageBody, arrTime)) {
            return arrTime;
        }

        if (updateCodeTwo(messageBody, arrTime)) {
            return arrTime;
        }

        if (updateCodeFourHours(messageBody, arrTime)) {
            return arrTime;
        }

        if (updateCodeAtDep(messageBody, arrTime)) {
            return arrTime;
        }

        if (updateCodeTwoHours(messageBody, arrTime)) {
            return arrTime;
        }

        LogEngine.i(TAG, "found " + "values" + " of " + TAG);
        String values = String.join(",", arrTime);
        LogEngine.d(TAG, "Values found : " + values);
        return arrTime;
    }

    /**
     * E.g. "7:05 PM" splits into "7" and "05 PM", and the hour becomes 19. The marker is then
     * stripped and ":00" appended, giving "19:05:00". "7:05:30 PM" keeps its seconds as
     * "19:05:30", and AM or unmarked times keep their hour.
     */
    private static boolean updateCodeSix(String messageBody, List<String> extractedTimers) {
        String result;
        Pattern pattern = Pattern.compile(PATTERN_SIX, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(messageBody);

        while (matcher.find()) {
            String matchGroup = matcher.group();
            matchGroup = matchGroup.replaceAll("\\.", "\\:");
            if (matcher.group(PATTERN_SIX_AMPM_GROUP) != null) {
                if (matcher.group(PATTERN_SIX_AMPM_GROUP).equalsIgnoreCase("PM")) {
                    String time = matchGroup;
                    String[] timeSplitArray = time.split(":");
                    int pmHour = Integer.parseInt(timeSplitArray[0]) + HALF_DAY_HOURS;
                    // A sum of 24 leaves the text as it is, so "12:15 PM" ends as "12:15:00".
                    if (pmHour < 24) {
                        time = pmHour + ":" + timeSplitArray[1];
                        //Keep the seconds part if present
                        if (matcher.group(PATTERN_SIX_SECONDS_GROUP) != null) {
                            time += ":" + timeSplitArray[2];
                        }
                    }
                    matchGroup = time;
                }
                //Removing the AM/PM string from match and append seconds
                matchGroup = matchGroup.replaceAll("(?i)AM|PM", "").trim();
                if (matcher.group(PATTERN_SIX_SECONDS_GROUP) == null) {
                    matchGroup = matchGroup + ":00";
                }
            } else {
                if (matcher.group(PATTERN_SIX_SECONDS_GROUP) == null) {
                    matchGroup = matchGroup + ":00";
                }
            }
            result = matchGroup;
            extractedTimers.add(result);
        }

        return !extractedTimers.isEmpty();
    }

    /**
     * Within parseTime this runs only when the body has no digit-colon-digit time, so it converts
     * forms like "10.30 PM". The last two characters are the marker and the trimmed rest is the
     * number.
     */
    private static boolean updateCodeAmPm(String messageBody, List<String> extractedTimes) {
        String result;
        Pattern pattern = Pattern.compile(PATTERN_CODE_AMPM, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(messageBody);

        while (matcher.find()) {
            String time = matcher.group();
            String amlast = time.substring(time.length() - 2);
            String num = time.substring(0, time.length() - 2).trim();
            // AM spellings keep the number: "9.15 AM" gives "9.15:00", then "9:15:00" after the
            // dot swap below.
            if (!("AM".equals(amlast)) && !("am".equals(amlast)) && !("Am".equals(amlast))) {
                int i = 0;
                while (num.charAt(i) != ':' && num.charAt(i) != '.') {
                    i++;
                }
                String hour = num.substring(0, i);
                if (hour.length() == 2) {
                    int hourint = (hour.charAt(0) - '0') * 10;
                    hourint += ((hour.charAt(1) - '0')) % 10;
                    // E.g. "10.30 PM": 10 + 12 = 22, giving "22:30:00". An hour of 12 keeps the
                    // number as "12.30:00", later "12:30:00", and sums of 24 or more fall back to
                    // the plain hour.
                    if (hourint == HALF_DAY_HOURS) {
                        result = num + ":00";
                    } else {
                        hourint += HALF_DAY_HOURS;
                        if (hourint < 24) {
                            result = hourint + ":" + num.substring(3, 5) + ":" + "00";
                        } else {
                            result = (hourint - HALF_DAY_HOURS) + ":" + num.substring(3, 5) + ":" + "00";
                        }
                    }
                } else {
                    // "7.05 PM" gives 7 + 12 = 19, with the minutes taken from indices 2 to 4:
                    // "19:05:00".
                    int hourint = hour.charAt(0) - '0';
                    hourint += HALF_DAY_HOURS;
                    result = hourint + ":" + num.substring(2, 4) + ":" + "00";

                }
            } else {
                result = num + ":00";
            }
            result = result.replaceAll("\\.", "\\:");
            extractedTimes.add(result);
        }

        return !extractedTimes.isEmpty();
    }

    /**
     * E.g. "12 am" gives "00:00:00", "12 pm" gives "12:00:00", "7 pm" gives "19:00:00" and "7 am"
     * gives "07:00:00"; hours are zero-padded.
     */
    private static boolean updateCodeHourAmPm(String messageBody, List<String> extractedTimes) {
        String result;
        Pattern pattern = Pattern.compile(PATTERN_CODE_HOUR_AMPM, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(messageBody);

        while (matcher.find()) {
            String hour = matcher.group(1).trim();
            String amlast = matcher.group(2).toLowerCase(Locale.getDefault());
            int hourint = Integer.parseInt(hour);
            if ("am".equals(amlast) && hourint == HALF_DAY_HOURS) {
                result = "00:00:00";
            } else if ("pm".equals(amlast) && hourint == HALF_DAY_HOURS) {
                result = "12:00:00";
            } else if ("pm".equals(amlast)) {
                result = String.format(Locale.ROOT, "%02d", hourint + HALF_DAY_HOURS) + ":00:00";
            } else {
                result = String.format(Locale.ROOT, "%02d", hourint) + ":00:00";
            }
            extractedTimes.add(result);
        }

        return !extractedTimes.isEmpty();
    }

    /**
     * Adds the start and then the end for each match. In "0930-1130" the separator sits at index
     * 4, so the four digits on each side give "09:30:00" and "11:30:00".
     */
    private static boolean updateCodeFour(String messageBody, List<String> extractedTimes) {
        Pattern pattern = Pattern.compile(PATTERN_CODE_FOUR, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(messageBody);

        while (matcher.find()) {
            String str = matcher.group(PATTERN_CODE_FOUR_GROUP);
            int delPos1 = str.indexOf('/');
            int delPos2 = str.indexOf('-');
            String st = "";
            String ed = "";
            if (delPos1 != -1) {
                st = str.substring(delPos1 - 4, delPos1);
                if (st != null)
                    st = st.substring(0, 2) + ":" + st.substring(2) + ":" + "00";
                ed = str.substring(delPos1 + 1, delPos1 + 5);
                if (ed != null)
                    ed = ed.substring(0, 2) + ":" + ed.substring(2) + ":" + "00";
            } else if (delPos2 != -1) {
                st = str.substring(delPos2 - 4, delPos2);
                if (st != null)
                    st = st.substring(0, 2) + ":" + st.substring(2) + ":" + "00";
                ed = str.substring(delPos2 + 1, delPos2 + 5);
                if (ed != null)
                    ed = ed.substring(0, 2) + ":" + ed.substring(2) + ":" + "00";
            }
            extractedTimes.add(st);
            extractedTimes.add(ed);
        }

        return !extractedTimes.isEmpty();
    }

    /**
     * Trims the match and drops one non-digit delimiter from each end: ",9:45)" gives "9:45", then
     * "9:45:00".
     */
    private static boolean updateCodeTwo(String messageBody, List<String> extractedTimes) {
        String result;
        Pattern pattern = Pattern.compile(PATTERN_CODE_TWO);
        Matcher matcher = pattern.matcher(messageBody);

        while (matcher.find()) {
            String str = matcher.group();
            str = str.trim();

            if (str.charAt(str.length() - 1) < '0' || str.charAt(str.length() - 1) > '9') {
                str = str.substring(0, str.length() - 1);
            }
            if (str.charAt(0) < '0' || str.charAt(0) > '9') {
                str = str.substring(1);
            }
            result = str + ":00";
            result = result.replaceAll("\\.", "\\:");
            extractedTimes.add(result);
        }

        LogEngine.d(TAG, "Actual Time " + String.join(",", extractedTimes));

        return !extractedTimes.isEmpty();
    }

    /**
     * Uses only the first match and adds its four times in order, e.g. "10:00:00", "12:30:00",
     * "14:00:00" and "16:30:00".
     */
    private static boolean updateCodeFourTime(String messageBody, List<String> extractedTimes) {
        Pattern pattern = Pattern.compile(PATTERN_CODE_FOUR_TIME);
        Matcher matcher = pattern.matcher(messageBody);
        String str, eachdigit, result;

        if (matcher.find()) {
            for (int group : PATTERN_FOUR_TIME_GROUPS) {
                eachdigit = matcher.group(group);
                str = eachdigit.substring(0, 2) + ":" + eachdigit.substring(2);
                result = str + ":00";
                extractedTimes.add(result);
            }
        }

        return !extractedTimes.isEmpty();
    }

    /**
     * Group 3 holds the time, e.g. "1830 hrs" gives "18:30:00". "18 : 30 hrs" slips past
     * PATTERN_SIX because of the spaces, and collapses to "1830" here. The replacement removes a
     * colon with any whitespace around it.
     */
    private static boolean updateCodeFourHours(String messageBody, List<String> extractedTimes) {
        Pattern pattern = Pattern.compile(PATTERN_CODE_FOUR_HOURS);
        Matcher matcher = pattern.matcher(messageBody);
        String result, str;

        while (matcher.find()) {
            str = matcher.group(3).replaceAll("\\s*:\\s*", "");
            str = str.substring(0, 2) + ":" + str.substring(2);
            result = str + ":00";
            extractedTimes.add(result);
        }

        return !extractedTimes.isEmpty();
    }

    /**
     * For " 18.30 hrs", trimming puts the first digit at index 0. The first five characters are
     * then "18.30", and the dot at index 2 is replaced, giving "18:30:00".
     */
    private static boolean updateCodeTwoHours(String messageBody, List<String> extractedTimes) {
        Pattern pattern = Pattern.compile(PATTERN_CODE_TWO_HOURS);
        Matcher matcher = pattern.matcher(messageBody);
        String result, str;

        while (matcher.find()) {
            str = matcher.group().trim().substring(0, 5);
            str = str.substring(0, 2) + ":" + str.substring(3);
            result = str + ":00";
            extractedTimes.add(result);
        }

        return !extractedTimes.isEmpty();
    }

    /**
     * Splits the four digits two and two: "at 1900" gives "19:00:00". Unlike updateCodeFourHours,
     * no hours word is needed.
     */
    private static boolean updateCodeAtDep(String messageBody, List<String> extractedTimes) {
        Pattern pattern = Pattern.compile(PATTERN_CODE_AT_DEP, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(messageBody);
        while (matcher.find()) {
            String str = matcher.group(5);
            if (!TextUtils.isEmpty(str)) {
                str = str.substring(0, 2) + ":" + str.substring(2, 4);
                str = str + ":00";
                extractedTimes.add(str);
            }
        }

        return !extractedTimes.isEmpty();
    }
}
