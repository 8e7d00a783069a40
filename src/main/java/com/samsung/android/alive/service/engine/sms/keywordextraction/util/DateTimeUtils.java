/*
 * Pulls dates and times out of a classified SMS and writes them into a caller-supplied string map
 * under keys such as date, time, arrivaltime, outdate, outtime, returndate and returntime.
 * extractDate is the entry point. getDateForCategory chooses OTP, offer or generic date extraction
 * by category, and fallbacks cover reminders with a "due on" date or an out-for-delivery phrase.
 * extractTimeDetails then fills the time keys from the times TimeParser finds. Dates pass between
 * methods as dd/MM/yyyy strings and times as "dd/MM/yyyy HH:mm:ss" strings, through two static
 * formatters the methods share. The time step and the return-trip step read keys that earlier
 * steps put into the map, so the order of the steps matters.
 */
package com.samsung.android.alive.service.engine.sms.keywordextraction.util;

import android.annotation.SuppressLint;

import com.samsung.android.alive.service.engine.sms.keywordextraction.log.LogEngine;
import com.samsung.android.alive.service.engine.sms.keywordextraction.parser.CouponParser;
import com.samsung.android.alive.service.engine.sms.keywordextraction.parser.TimeParser;
import com.samsung.android.alive.service.engine.sms.keywordextraction.parser.common.DateParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateTimeUtils {

    private static final String TAG = "DateTimeUtils";
    private static final String DATE_SEPARATOR_SLASH = "/";
    /**
     * Built once with the default locale when the class loads. Like TIME_FORMAT, it is shared by
     * the whole class and parses leniently, which is the SimpleDateFormat default.
     */
    @SuppressLint("ConstantLocale")
    private static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
    /**
     * Full date-time form used to compare and parse DateParser's TIME_TYPE results; its time zone
     * is reset to the default during each OTP time check.
     */
    @SuppressLint("ConstantLocale")
    private static final SimpleDateFormat TIME_FORMAT =
            new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());

    /**
     * Looks for "due on" followed by exactly eight digits as a whole word and cuts them into
     * DD/MM/YYYY, so the digit groups are read as day, month and year. Returns null when there is
     * no match or parsing fails; a failure is only logged.
     */
    private static Date extractReminderDateFromText(String updateText, String keyword) {
        Pattern pattern =
                Pattern.compile("\\bdue on (\\d{8})\\b", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(updateText);
        Date date = null;

        if (matcher.find()) {

            String digits = matcher.group(1);

            String extractDate =
                    digits.substring(0, 2) + DATE_SEPARATOR_SLASH + digits.substring(2, 4)
                            + DATE_SEPARATOR_SLASH
                            + digits.substring(4);

            try {
                date = DATE_FORMAT.parse(extractDate);
            } catch (ParseException e) {
                LogEngine.e(TAG, e.getMessage());
            }
        }

        return date;
    }

    /**
     * Fills map from updatedText for the category keyword, using createdTime (epoch millis of the
     * SMS) as the reference for relative dates and fallbacks. map may already hold url, status and
     * returnentitynum, which this method or extractTimeDetails reads. A dated reminder never loses
     * keys, but a reminder without any date clears map down to its url.
     */
    public static void extractDate(final String updatedText, final String keyword,
            Long createdTime,
            HashMap<String, String> map) {

        List<String> dates = getDateForCategory(updatedText, keyword, createdTime);

        // The null check covers the chosen date parser yielding null.
        if (dates == null || dates.isEmpty()) {

            // For reminder_bill, a missing "due on" date ends the method before any time is
            // extracted. A found date is written here and written again by the next block, since
            // reminder_bill also starts with reminder.
            if (Objects.equals(keyword, "reminder_bill")) {

                Date date = extractReminderDateFromText(updatedText, keyword);

                if (date == null) {
                    return;
                }

                map.put("date", DATE_FORMAT.format(date));

            }

            // Every other reminder category except delivery and hotel needs a date. Without one,
            // the map is emptied except for its url, which is put back even when null, and
            // extraction stops.
            if (!Objects.equals(keyword, "reminder_delivery") && !Objects.equals(keyword,
                    "reminder_hotel") && keyword.startsWith(
                    "reminder")) {

                Date date = extractReminderDateFromText(updatedText, keyword);

                if (date == null) {

                    String url = map.get("url");

                    map.clear();
                    map.put("url", url);

                    return;

                } else {
                    map.put("date", DATE_FORMAT.format(date));
                }
            }

            // A delivery reminder with no date but with an out-for-delivery or at-your-doorstep
            // phrase is dated on the day the SMS was created.
            if (Objects.equals(keyword, "reminder_delivery")) {

                if (Pattern.compile(
                                "(out\\s*for\\s*delh?ivery)|(at\\s*your\\s*door(\\s|-)?(step)?)",
                                Pattern.CASE_INSENSITIVE)
                        .matcher(updatedText)
                        .find()) {

                    String date = DATE_FORMAT.format(new Date(createdTime));

                    // dates is null here only when getDateForCategory returned null. The new list
                    // lets the return-trip step below use the created date.
                    if (dates == null) {
                        dates = new ArrayList<>();
                    }

                    dates.add(date);

                    map.put("date", date);

                }
            }
        } else {
            // Offers, deliveries and bills keep the latest of several dates, so two dates a week
            // apart give the later one. Other categories take the first date in the list.
            if (keyword.startsWith("offer") ||
                    keyword.startsWith("reminder_delivery") ||
                    keyword.startsWith("reminder_bill")) {

                map.put("date", getMaxDate(dates));
            } else {

                map.put("date", dates.get(0));
            }

        }


        // Times are extracted on every path that reaches this line, including when no date was
        // found for a hotel or delivery message.
        List<String> times = TimeParser.parseTime(updatedText);

        extractTimeDetails(times, map, keyword, updatedText, createdTime);

        // Add check-out date if category is reminder_hotel
        if ("reminder_hotel".equals(keyword)) {
            // A hotel SMS's second date is read as check-out; the first date already went into
            // date above.
            if (dates != null && dates.size() > 1) {
                map.put("outdate", dates.get(1));
            }
        }


        // Return dates and times are derived only when map already holds returnentitynum.
        if (map.containsKey("returnentitynum")) {

            if (dates != null && !dates.isEmpty()) {

                int dateCount = dates.size();

                // With two or three dates, the second is the return date. With exactly four dates,
                // the third is used, so four dates give dates.get(2). With one date, or five or
                // more, the latest is used.
                if ((dateCount > 1) && (dateCount <= 3)) {
                    map.put("returndate", dates.get(1));
                } else if (dateCount == 4) {

                    map.put("returndate", dates.get(2));
                } else {
                    map.put("returndate", getMaxDate(dates));
                }
            }

            // Times are taken in the order TimeParser returned them. With three or more, the third
            // is the return departure and the fourth, if present, the return arrival. With exactly
            // two, the second is the return time, so the arrivaltime that extractTimeDetails set
            // from that same time is dropped.
            int timeCount = times == null ? 0 : times.size();

            if (timeCount > 2) {
                map.put("returntime", times.get(2).replace(" ", ""));

                if (timeCount > 3) {
                    map.put("returnarrivaltime",
                            times.get(3).replace(" ", ""));
                }
            } else if (timeCount == 2) {

                map.remove("arrivaltime");
                map.put("returntime",
                        times.get(1).replace(" ", ""));

            }
        }

    }

    /**
     * Get a list of dates for appropriate category
     *
     * @param updatedText  Text in SMS
     * @param keyword      Category to which dates are to be extracted
     * @param createdTimeStamp Timestamp of SMS
     * @return List of valid dates
     */
    private static List<String> getDateForCategory(String updatedText, String keyword,
            Long createdTimeStamp) {

        // Starts empty so that an exception thrown before assignment still yields an empty list.
        // Only a null returned by the chosen parser reaches the caller as null.
        List<String> dates = new ArrayList<>();

        try {
            if ("otp".equals(keyword)) {

                dates = getOtpDate(updatedText, createdTimeStamp);

            } else
                if (keyword.startsWith("offer")) {
                dates = getOfferDate(updatedText, createdTimeStamp);
                } else {
                    dates = DateParser.getValidityDate(updatedText, keyword, createdTimeStamp, DateParser.DATE_TYPE);
                    // When the generic parser finds nothing, get(0) throws and the catch below
                    // returns the already assigned empty list.
                    LogEngine.d(TAG, "Date " + dates.get(0));
                }

        } catch (Exception e) {
            LogEngine.e(TAG, e.getMessage());
        }

        return dates;
    }

    /**
     * Extract and update all the time details received from SMS
     *
     * @param times          List of all the times received in the SMS
     * @param keyword        Category to which time details are to be extracted
     * @param updatedText    Text in SMS
     * @param createdTimeStamp Timestamp of SMS
     * @param map            Key-value pairs
     */
    private static void extractTimeDetails(final List<String> times,
            final HashMap<String, String> map, final String keyword,
            String updatedText, final Long createdTimeStamp) {

        // Without parsed times, the time comes from DateParser's TIME_TYPE output. OTP messages
        // always take this path, even when TimeParser found times.
        if (times == null || times.isEmpty() ||
                ("otp".equals(keyword))) {
            if ("otp".equals(keyword)) {
                // TIME_TYPE yields "dd/MM/yyyy HH:mm:ss" strings. Entries equal to the SMS's own
                // timestamp are skipped, and the first other entry with a time part wins.
                List<String> otpTime = DateParser.getValidityDate(updatedText,
                        "otp", createdTimeStamp, DateParser.TIME_TYPE);
                if (otpTime != null && !otpTime.isEmpty()) {

                    for (int j = 0; j < otpTime.size(); j++) {
                        String dateRec = otpTime.get(j);

                        // TIME_FORMAT is shared, so its zone is set before the creation time is
                        // formatted for comparison with each entry.
                        TIME_FORMAT.setTimeZone(TimeZone.getDefault());

                        if (dateRec.equals(TIME_FORMAT.format(createdTimeStamp)))
                            continue;

                        // When an entry has no space, indexOf returns -1 and the whole entry is
                        // used as the time.
                        int index = dateRec.indexOf(" ");
                        String time = dateRec.substring(index + 1);

                        if (!time.isEmpty()) {
                            map.put("time", time);
                            break;
                        }
                    }
                }
            } else {
                // An offer without a date gets no time either.
                if (keyword.startsWith("offer")) {
                    if (map.get("date") == null) {
                        return;
                    }

                    // A phrase like "only 3 hours" becomes "only next 3 hours" before DateParser
                    // sees it. String.replace inserts "next" after every occurrence of the matched
                    // word in the text, not only this one.
                    Matcher matcher = Pattern.compile(
                            "(only|just)\\s+\\d{1,2}\\s+((hour|hr)s?)\\b",
                            Pattern.CASE_INSENSITIVE).matcher(updatedText);

                    if (matcher.find()) {
                        String onlyJust = matcher.group(1);
                        updatedText = updatedText.replace(onlyJust, onlyJust + " next");
                    }
                }

                List<String> validTimes = DateParser.getValidityDate(updatedText, keyword,
                        createdTimeStamp, DateParser.TIME_TYPE);

                if (!validTimes.isEmpty()) {

                    String time;

                    // Offers take the latest entry by full date-time, and other categories take
                    // the first. In both cases only the text after the first space, the HH:mm:ss
                    // part, is kept.
                    if (keyword.startsWith("offer")) {
                        String maxTime = getMaxTime(validTimes, TIME_FORMAT);
                        time = maxTime.substring(maxTime.indexOf(" ") + 1);
                    } else {
                        time = validTimes.get(0).substring(validTimes.get(0).indexOf(" ") + 1);
                    }

                    String msgDate = DATE_FORMAT.format(new Date(createdTimeStamp));
                    Date timeDate = null;

                    try {
                        // The time is placed on the SMS's own day, so time 18:30:00 becomes
                        // "<message day> 18:30:00". This lets compareTimes weigh times of day
                        // only.
                        timeDate = TIME_FORMAT.parse(msgDate + " " + time);
                    } catch (ParseException e) {
                        LogEngine.e(TAG, e.getMessage());
                    }

                    // Skip the time if it is just the time the SMS was received
                    if (timeDate != null && !compareTimes(createdTimeStamp, timeDate)) {
                        map.put("time", time);
                    }
                }
            }
        } else {
            // With parsed times, the first one is the default and is used as TimeParser gave it,
            // except that spaces are removed below.
            String time = times.get(0);

            if ("reminder_appointment".equals(keyword) ||
                    "reminder_bus".equals(keyword)) {

                time = times.get(0);

                // For appointment and bus reminders, a delayed status in map selects the last time
                // instead of the first.
                if (map.get("status")
                        .equalsIgnoreCase("delayed")) {
                    time = times.get(times.size() - 1);
                }

            }

            // A train SMS with exactly two times and a delayed status uses the second time.
            // Otherwise a train's second time becomes arrivaltime below.
            if (times.size() == 2 && "reminder_train".equals(keyword)) {
                if (map.get("status")
                        .equalsIgnoreCase("delayed")) {
                    time = times.get(1);
                }
            }


            time = time.replace(" ", "");


            // Offers store the last parsed time, with its spaces kept, and only when a date was
            // found. Other categories store the chosen time with spaces removed.
            if (keyword.startsWith("offer")) {
                if (map.get("date") != null) {
                    map.put("time", times.get(times.size() - 1));
                }
            } else {

                map.put("time", time);
            }

            // The second time is the arrival for flights and trains and the check-out time for
            // hotels; other categories ignore it.
            if (times.size() > 1) {
                if ("reminder_flight".equals(keyword) ||
                        "reminder_train".equals(keyword)) {

                    map.put("arrivaltime",
                            times.get(1).replace(" ", ""));
                } else if ("reminder_hotel".equals(keyword)) {
                    map.put("outtime",
                            times.get(1).replace(" ", ""));
                }
            }
        }
    }

    /**
     * Check if the time of day of the SMS and the given time differ by less than two seconds
     *
     * @param createdTimeStamp Time of SMS
     * @param timeDate         Time to compare with
     * @return true if both times of day are the same, else false
     */
    private static boolean compareTimes(Long createdTimeStamp, Date timeDate) {

        // Move the timestamp onto the same day so only the time of day is compared
        Calendar timeStampCalendar = Calendar.getInstance();
        Calendar timeDateCalendar = Calendar.getInstance();

        timeDateCalendar.setTime(timeDate);
        timeStampCalendar.setTimeInMillis(createdTimeStamp);
        timeStampCalendar.set(Calendar.YEAR, timeDateCalendar.get(Calendar.YEAR));
        timeStampCalendar.set(Calendar.MONTH, timeDateCalendar.get(Calendar.MONTH));
        timeStampCalendar.set(Calendar.DAY_OF_MONTH, timeDateCalendar.get(Calendar.DAY_OF_MONTH));

        // The gap is cut to whole seconds by integer division, so gaps under 2000 ms count as
        // equal. For example, 1999 ms gives 1 and returns true, while 2000 ms gives 2 and returns
        // false. Parsed times carry 0 ms, but the timestamp keeps its milliseconds.
        return Math.abs(
                (timeStampCalendar.getTimeInMillis() - timeDateCalendar.getTimeInMillis())
                        / 1000) < 2;
    }

    /**
     * Get maximum out of all the date in dates list
     *
     * @param dates List of valid dates
     * @return Maximum date from dates
     */
    private static String getMaxDate(final List<String> dates) {

        // Entries that fail dd/MM/yyyy parsing are dropped, and the winner is reformatted in that
        // same pattern. If no entry parses, Collections.max throws NoSuchElementException to the
        // caller.
        List<Date> formattedDates = new ArrayList<>(dates.size());

        for (int i = 0; i < dates.size(); i++) {

            try {

                Date date = DATE_FORMAT.parse(dates.get(i));
                formattedDates.add(date);

            } catch (Exception e) {
                // unparsable dates are skipped
            }

        }

        Date maxDate = Collections.max(formattedDates);
        return DATE_FORMAT.format(maxDate);
    }

    /**
     * Get maximum out of all the time in the times Strings
     *
     * @param times Strings of all the times
     * @param dateFormat Format of the times
     * @return Maximum time from times
     */
    private static String getMaxTime(final List<String> times, final SimpleDateFormat dateFormat) {

        // Compares full date-times, so a later day outranks a later hour. If no entry parses,
        // Collections.max throws NoSuchElementException.
        List<Date> formattedDates = new ArrayList<>(times.size());

        for (int i = 0; i < times.size(); i++) {
            try {

                Date date = dateFormat.parse(times.get(i));
                formattedDates.add(date);

            } catch (Exception e) {
                // unparsable times are skipped
            }

        }

        Date maxDate = Collections.max(formattedDates);
        return dateFormat.format(maxDate);
    }

    /**
     * Get valid date for OTP category
     *
     * @param msgText        Text of the SMS
     * @param createdTimeStamp Received time of the SMS
     * @return List of valid dates
     */
    private static List<String> getOtpDate(final String msgText, final Long createdTimeStamp) {

        // Returned as an empty list when the text contains none of the four keywords.
        List<String> expiryDates = new ArrayList<>();
        String lowerCaseText = msgText.toLowerCase(Locale.getDefault());

        // The keywords are tried in the fixed order valid, expire, expiry, within, wherever each
        // appears. Parsing starts at the first occurrence of the winning keyword, so text before
        // it cannot yield a date.
        int indexOfValid = lowerCaseText.indexOf("valid");
        int indexOfExpire = lowerCaseText.indexOf("expire");
        int indexOfWithin = lowerCaseText.indexOf("within");
        int indexOfExpiry = lowerCaseText.indexOf("expiry");

        if (indexOfValid != -1) {

            expiryDates = DateParser.getValidityDate(lowerCaseText.substring(indexOfValid),
                    "otp", createdTimeStamp, DateParser.DATE_TYPE);

        } else if (indexOfExpire != -1) {

            expiryDates = DateParser.getValidityDate(lowerCaseText.substring(indexOfExpire),
                    "otp", createdTimeStamp, DateParser.DATE_TYPE);

        } else if (indexOfExpiry != -1) {

            expiryDates = DateParser.getValidityDate(lowerCaseText.substring(indexOfExpiry),
                    "otp", createdTimeStamp, DateParser.DATE_TYPE);

        } else if (indexOfWithin != -1) {

            // Extract only the part after within
            String updatedText = lowerCaseText.substring(indexOfWithin);

            // Extract text till the first sentence
            int index = 0;
            // Only the clause up to the first period is parsed, so "within 10 min. call us" leaves
            // "within 10 min". With no period, the whole rest of the text is kept.
            while (index < updatedText.length() && updatedText.charAt(index) != '.') {
                index++;
            }

            expiryDates = DateParser.getValidityDate(updatedText.substring(0, index),
                    "otp", createdTimeStamp, DateParser.DATE_TYPE);
        }

        return expiryDates;
    }

    /**
     * Normalises offer wording, removes coupon codes and picks a validity clause before asking
     * DateParser for dates. Further dates come from "last date", "this week/month/year" and
     * "today" phrases. The list may hold several entries, and extractDate keeps the latest.
     */
    private static List<String> getOfferDate(final String msgText, final Long createdTimeStamp) {

        String modifiedText;

        // Data-pack phrases such as "1GB/day for 28 days" are removed so their duration is not
        // read as a validity date.
        modifiedText = msgText.replaceAll("(?i)(now|T&C|TCA|TNC|T&CA|TNCA|(\\s&\\smore))", " ")
                .replaceAll("(?i)Ends in few hours", "ends Today")
                .replaceAll("(?i)Ends in a few hours", "ends Today")
                .replaceAll("(?i)few hours", "ends Today")
                .replaceAll("(?i)few days", "")
                .replaceAll("(?i)validity", "validity in")
                .replaceAll("(?i)last week ", "ends this weekend ")
                .replaceAll("(?i)only for ", "only ")
                .replaceAll("(?i)((Sunday|Monday|Tuesday|Wednesday|Thursday|Friday|Saturday)"
                                + "\\sCashback)",
                        "")
                .replaceAll(
                        "(?i:((GB|MB|TB|KB)\\s*\\/\\s*(day|week|month)\\s+(for)\\s+\\d{1,3}\\s*("
                                + "day|week|month|year)"
                                + "s?))"
                        , "")
                .replaceAll("(?i:((begin|open)s?\\s+today))", "");

        // Coupons are read from the unmodified text but removed from the normalised one, so their
        // digits are not parsed as dates.
        List<String> couponCodes = CouponParser.parseCoupon(msgText);

        if (couponCodes != null && !couponCodes.isEmpty()) {

            for (String code : couponCodes) {
                modifiedText = modifiedText.replace(code, "");
            }
        }

        Matcher matcher = Pattern.compile("(only|just)\\s+\\d{1,2}\\s+((hour|hr)s?)\\b",
                Pattern.CASE_INSENSITIVE).matcher(modifiedText);

        if (matcher.find()) {

            String onlyJust = matcher.group(1);
            modifiedText = modifiedText.replace(onlyJust, onlyJust + " next");
        }

        LogEngine.d(TAG, "Modified Message " + modifiedText);
        String extractText;

        int indexOfValidity = -1;

        // A keyword such as valid, expiry or offer must follow a space or period, and start() + 1
        // skips that separator. The extract then runs from the keyword to the first period
        // followed by whitespace, so "Sale. Offer valid till 30th. Shop" yields "Offer valid till
        // 30th".
        Pattern pattern = Pattern.compile(
                "(\\s|\\.)(valid|expire|avail|expiry|validity|offer|get)[\\s]*(\\s|\\.|:|-)",
                Pattern.CASE_INSENSITIVE);

        matcher = pattern.matcher(modifiedText);

        if (matcher.find()) {
            indexOfValidity = matcher.start() + 1;
        }

        if (indexOfValidity != -1) {
            extractText = modifiedText.substring(indexOfValidity);

            pattern = Pattern.compile("\\.\\s", Pattern.CASE_INSENSITIVE);
            matcher = pattern.matcher(extractText);

            if (matcher.find()) {
                extractText = extractText.substring(0, matcher.start());
            }
        } else {
            extractText = modifiedText;
        }

        List<String> expiryDates =
                DateParser.getValidityDate(extractText, "offer",
                        createdTimeStamp
                        , DateParser.DATE_TYPE);

        // Guards against a null result so the adds below can run.
        if (expiryDates == null) {
            expiryDates = new ArrayList<>();
        }

        // Used only when nothing was found. If "last date" is followed by whitespace, a single
        // digit that does not lead into a percentage, and a line break, the SMS's own date is
        // added.
        if (modifiedText.toLowerCase(Locale.getDefault()).contains("last date")
                && expiryDates.isEmpty()) {

            pattern = Pattern.compile("(last\\sdate)\\s+\\d(?!\\d*%)\n",
                    Pattern.CASE_INSENSITIVE);

            matcher = pattern.matcher(modifiedText);

            if (matcher.find()) {

                String todayDate = DATE_FORMAT.format(new Date(createdTimeStamp));
                expiryDates.add(todayDate);
            }
        }

        // Only the first "this week", "this weekend", "this month" or "this year" phrase counts.
        // Its date is added even when dates were already found.
        pattern = Pattern.compile("\\b(this)\\s(week(end)?|month|year)\\b",
                Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(modifiedText);

        if (matcher.find()) {

            Calendar calendar = Calendar.getInstance();
            String msgDate;

            if (matcher.group(2).equalsIgnoreCase("week") ||
                    matcher.group(2).equalsIgnoreCase("weekend")) {

                // The calendar moves to Saturday of the current week, as the locale's first
                // weekday defines it, then one day on. With a Sunday-first locale, a Wednesday
                // message gets the following Sunday.
                calendar.setTime(new Date(createdTimeStamp));
                int last = calendar.getActualMaximum(Calendar.DAY_OF_WEEK);
                calendar.set(Calendar.DAY_OF_WEEK, last);
                calendar.add(Calendar.DATE, 1);
                msgDate = DATE_FORMAT.format(calendar.getTime());
                expiryDates.add(msgDate);

            } else if (matcher.group(2).equalsIgnoreCase("month")) {

                // Uses the last day of the creation month, so a February message in a leap year
                // gets day 29.
                calendar.setTime(new Date(createdTimeStamp));
                int last = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                calendar.set(Calendar.DAY_OF_MONTH, last);
                msgDate = DATE_FORMAT.format(calendar.getTime());
                expiryDates.add(msgDate);

            } else if (matcher.group(2).equalsIgnoreCase("year")) {

                // Uses the last day of the creation year, day 365 or 366.
                calendar.setTime(new Date(createdTimeStamp));
                int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
                calendar.set(Calendar.DAY_OF_YEAR, maxDay);
                msgDate = DATE_FORMAT.format(calendar.getTime());
                expiryDates.add(msgDate);
            }
        }

        // If there are still no dates, the whole normalised text is parsed, not just the extract.
        if (expiryDates.isEmpty()) {
            expiryDates = DateParser.getValidityDate(modifiedText, "offer",
                    createdTimeStamp
                    , DateParser.DATE_TYPE);
        }

        String msgTextToLowerCase = modifiedText.toLowerCase(Locale.getDefault());

        final String[] todayPhrases =
                {"last day", "today only",
                        "only today"};

        // Any of these phrases adds the creation date, even alongside other dates. Running the
        // check in parallel does not change the boolean result.
        if (Arrays.stream(todayPhrases)
                .parallel()
                .anyMatch(msgTextToLowerCase::contains)) {
            expiryDates.add(DATE_FORMAT.format(new Date(createdTimeStamp)));
        }

        return expiryDates;
    }
}
