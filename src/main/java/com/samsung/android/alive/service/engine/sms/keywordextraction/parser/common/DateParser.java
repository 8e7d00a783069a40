/*
 * Extracts dates from free SMS text with the natty Parser and returns them as formatted strings.
 * getValidityDate first rewrites the message in preprocessForDate into forms the parser reads more
 * reliably. It then parses the text relative to currentTime and drops groups that are too far
 * ahead, badly formatted or start-only. It sorts the remaining groups by their syntax tree into
 * explicit-with-year, explicit-without-year, time, relative and other buckets, and addToDateList
 * picks and adjusts buckets by message type before parseDatesForReturn formats them. The only
 * mutable shared state is the static mParser, which each call replaces before parsing.
 */
package com.samsung.android.alive.service.engine.sms.keywordextraction.parser.common;

import com.joestelmach.natty.DateGroup;
import com.joestelmach.natty.Parser;
import com.samsung.android.alive.service.engine.sms.keywordextraction.log.LogEngine;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateParser {
    /**
     * Joined with "|" into regex alternations by several preprocessing steps, so every entry must
     * stay a valid regex fragment.
     */
    private static final String[] MONTH_NAMES = {"Jan", "January", "Feb", "February", "Mar", "March", "Apr", "April", "May",
            "Jun", "June", "Jul", "July", "Aug", "August", "Sep", "Sept", "September",
            "Oct", "October", "Nov", "November", "Dec", "December"};

    private static final String[] DAY_NAMES = {"Sun", "Sunday", "Mon", "Monday", "Tue", "Tuesday",
            "Wed", "Wednesday", "Thu", "Thursday", "Fri", "Friday", "Sat", "Saturday"};

    /**
     * Joined into one case-insensitive alternation and deleted from the message, so plain entries
     * match literally and the last three act as real regex patterns. Deleting them keeps the day
     * and month words inside them, such as "Sun" or "Friday", from reaching the parser.
     */
    private static final String[] EXCEPTION_KEYWORDS = {"Morning Star", "Vodafone", "Sun Direct", "BODY WORKS Suns", "Sun Life",
            "Sun Protection Lotion", "Red Haute Saturday", "Black Friday", "Cyber Monday", "TGI Friday",
            "Pink Friday", "Super Weekend", "(?i:start\\s(\\d){4})\\b", "\\bfine\\smorning\\b", "\\b(?i:Ladies\\sNight)\\b"};

    /**
     * Words after which a leading "this " is deleted, together with every month name.
     */
    private static final String[] THIS_EXCLUSION_KEYWORDS = {"week"};

    /**
     * Runs a fixed sequence of regex rewrites, and later steps depend on the earlier ones; for
     * example, the "this" removal relies on the whitespace collapse done first.
     */
    private static String preprocessForDate(String m) {
        // Collapsing runs of whitespace to one space here lets later steps assume exactly one
        // space between words.
        m = m.trim().replaceAll("\\s{2,}", " ");

        // insert a space after a dot that sits between letters and/or digits
        String spaceStr = "([0-9](\\.)[a-zA-Z])|([a-zA-Z](\\.)[0-9])|([a-zA-Z](\\.)[a-zA-Z])";
        Pattern SpacePatt = Pattern.compile(spaceStr);
        Matcher SpaceMatch = SpacePatt.matcher(m);
        // The matcher scans the original text while m changes, so each hit is located again with
        // indexOf; the dot at index+1 becomes ". ", turning "12.Jan" into "12. Jan".
        while(SpaceMatch.find())
        {
            int index = m.indexOf(SpaceMatch.group());
            m = m.substring(0, index + 1) + ". " + m.substring(index + 2);
        }

        // Deleting these phrases can leave double spaces, which the final replaceAll collapses.
        m = m.replaceAll("(?i:(" + String.join("|", EXCEPTION_KEYWORDS) + "))", "");

        // The standalone word "now" is dropped in any case, so it never yields a date.
        m = m.replaceAll("(?i:\\bnow\\b)", "");

        String monthPart = String.join("|", MONTH_NAMES);
        String thisPart = "\\b(this[\\s]+)(" +
                monthPart + "|" +
                String.join("|", THIS_EXCLUSION_KEYWORDS) + ")";

        Pattern thisPattern = Pattern.compile(thisPart, Pattern.CASE_INSENSITIVE);
        Matcher thisMatch = thisPattern.matcher(m);
        // match positions refer to the original string, so shift them by what was already removed
        int removed = 0;
        // Only "this " is cut, and the month or "week" stays, so "this June" becomes "June".
        while(thisMatch.find())
        {
            int index = thisMatch.start() - removed;
            // Cutting "this".length()+1 characters removes exactly "this" plus one space, which is
            // correct only because whitespace was collapsed first.
            m = m.substring(0, index) + m.substring(index + ("this".length() + 1));
            removed += "this".length() + 1;
        }

        String rangeString = "(\\d{1,2})-(\\d{1,2})\\s*(am|pm|" + monthPart + ")";
        Pattern rangedDatePattern = Pattern.compile(rangeString, Pattern.CASE_INSENSITIVE);


        Matcher rangedDateMatch = rangedDatePattern.matcher(m);

        // Spaces a compact range so each number is parsed on its own: "10-12 Jan" becomes "10 - 12
        // Jan" and "5-7pm" becomes "5 - 7 pm". String.replace rewrites every copy of the matched
        // text.
        while (rangedDateMatch.find()) {
            m = m.replace(rangedDateMatch.group(), rangedDateMatch.group(1) + " - " + rangedDateMatch.group(2) + " " + rangedDateMatch.group(3));
        }

        String monthYearString = "\\b\\d{1,2}(th|st|rd|nd)?\\s+(" + monthPart + ")\\s*'(\\d{2}|\\d{4})\\b";
        Pattern monthYearRangePattern = Pattern.compile(monthYearString, Pattern.CASE_INSENSITIVE);

        Matcher monthYearRangeMatch = monthYearRangePattern.matcher(m);

        while(monthYearRangeMatch.find()) {
            String dateMatch = monthYearRangeMatch.group();
            // Example: "5th Jan '24" becomes "5th Jan  2024"; a four-digit year only loses the
            // apostrophe. The extra space is collapsed on return.
            m = m.replace(dateMatch, dateMatch.replace("'", monthYearRangeMatch.group(3).length() == 2 ? " 20" : " "));
        }

        // Turns a comma before digits into a space, so "Jan 5,2024 " becomes "Jan 5 2024 ". The
        // trailing [^,.] needs one more character, so a number at the very end of the message is
        // left alone.
        String commaStr = ",[\\s]*[0-9]+[^,\\.]";
        Pattern commaPatt = Pattern.compile(commaStr);
        Matcher commaMatch = commaPatt.matcher(m);
        while(commaMatch.find())
        {
            String value = commaMatch.group();
            m = m.replace(value, " " + value.substring(1));
        }



        String validTillStr = "valid[\\s]+till[\\s]+[0-9]+[\\s]*(minutes?|mins?)";
        Pattern validTillPatt = Pattern.compile(validTillStr, Pattern.CASE_INSENSITIVE);
        Matcher validTillMatch = validTillPatt.matcher(m);
        int ind = -1;
        // Only the start of the last "valid till N min" match is kept.
        while(validTillMatch.find()){
            ind = validTillMatch.start();
        }
        // Everything before that match is discarded and lowercase "till" becomes "for" in the
        // rest; "OTP 1234 valid till 10 mins" becomes "valid for 10 mins". "Till" with a capital T
        // stays unchanged.
        if(ind != -1) {
            String validTillS = m.substring(ind);
            validTillS = validTillS.replace("till", "for");
            m = validTillS;
        }


        String rangedDayNameString = "\\b(" + String.join("|", DAY_NAMES) + ")\\s*(-|to)\\s*(" + String.join("|", DAY_NAMES) + ")\\b";
        Pattern rangedDayNamePattern = Pattern.compile(rangedDayNameString, Pattern.CASE_INSENSITIVE);

        Matcher rangedDayNameMatch = rangedDayNamePattern.matcher(m);
        // A day range keeps only its last day: "Mon - Fri" becomes "Fri".
        while(rangedDayNameMatch.find()) {
            m = m.replace(rangedDayNameMatch.group(), rangedDayNameMatch.group(3));
        }

        String endsOnRemovalPattern = "(ends\\son\\s(?:" + String.join("|", DAY_NAMES) + "))(\\.\\.\\.)";

        Pattern elpPattern = Pattern.compile(endsOnRemovalPattern, Pattern.CASE_INSENSITIVE);
        Matcher elpMatch = elpPattern.matcher(m);

        // String.replace swaps every "..." in the message for a space, not only the one after
        // "ends on <day>".
        while (elpMatch.find()) {
            m = m.replace(elpMatch.group(2), " ");
        }

        String amToPmFormatting = "\\b(\\d{1,2})\\s*(am|pm)\\s*(-)\\s*(\\d{1,2})\\s*(am|pm)\\b";
        Pattern amToPmFormattingPattern = Pattern.compile(amToPmFormatting, Pattern.CASE_INSENSITIVE);
        Matcher amToPmFormattingMatch = amToPmFormattingPattern.matcher(m);
        // Splits a compact hour range into five spaced tokens: "10am-6pm" becomes "10 am - 6 pm".
        while(amToPmFormattingMatch.find()) {
            String toBeReplaced = amToPmFormattingMatch.group();
            int[] listOfGroups = {1, 2, 3, 4, 5};
            List<String> groups = new ArrayList<>();

            for(int i = 0; i < listOfGroups.length; i++) {
                groups.add(amToPmFormattingMatch.group(listOfGroups[i]));
            }
            m = m.replace(toBeReplaced, String.join(" ", groups));
        }

        //"0 280th Jan" type cases is not being used for date parsing forefully adding a parsing system
        String wrongDateCase = "\\b(0)\\d{1,2}(th)\\s+(Jan|July)\\b";
        Pattern wrongDatePattern = Pattern.compile(wrongDateCase, Pattern.CASE_INSENSITIVE);
        Matcher wrongDateMatch = wrongDatePattern.matcher(m);
        // Drops "th" from a zero-led day number before Jan or July: "05th Jan" becomes "05 Jan".
        while(wrongDateMatch.find()) {
            String wrongDate = wrongDateMatch.group();
            String dateString = wrongDate.replace("th", "");
            m = m.replace(wrongDate, dateString);
        }

        //"DD, MM YYYY" ==> "DD MM YYYY"
        String commaDateCase = "\\b(\\d{1,2})\\s*,\\s*(" + monthPart + ")\\s*(\\d{4}|\\d{2})\\b";
        Pattern commaDatePattern = Pattern.compile(commaDateCase, Pattern.CASE_INSENSITIVE);
        Matcher commaDateMatch = commaDatePattern.matcher(m);
        // Removes the comma between day and month: "5, Jan 2024" becomes "5 Jan 2024". The earlier
        // comma step does not touch this case, because a letter follows the comma.
        while(commaDateMatch.find()) {
            String correctDate = commaDateMatch.group(1) + " " + commaDateMatch.group(2) + " " + commaDateMatch.group(3);
            m = m.replace(commaDateMatch.group(), correctDate);
        }

        // The class [-||\s] accepts a hyphen, a pipe or whitespace, so "check-in", "check in" and
        // "checkin" all become the placeholder token <CHECKIN>.
        String checkIn = "(check[-||\\s]*in)";
        Pattern checkInPattern = Pattern.compile(checkIn, Pattern.CASE_INSENSITIVE);
        Matcher checkInMatcher = checkInPattern.matcher(m);
        while(checkInMatcher.find())
        {
            m = m.replace(checkInMatcher.group(1), "<CHECKIN>");
        }


        // Deadline phrases such as "end of the day", "tonight" or "due date: immediate" are
        // rewritten to "today" so they yield today's date.
        m = m.replaceAll("(?i)((end of the day)|(due date\\s*(:|i\\.?e\\.?|is)?\\s*immediate)|(tonight))", "today");

        return m.replaceAll("\\s{2,}", " ");
    }

    /**
     * Appends the year-less explicit dates to dates. A year is added only when every date is
     * already before now; in that case each one is moved forward a whole year at a time until it
     * is no longer before now. If even one date is on or after now, all are added as parsed.
     * Example: now 10/03/2024 and only 05/01/2024 gives 05/01/2025.
     */
    private static void addYearToExpiredDate(Date now, List<Date> nowDates, List<Date> dates) {
        Date latestDate = new Date(0);

        for (Date date : nowDates) {
            if (date.after(latestDate)) {
                latestDate = date;
            }
        }

        // latestDate starts at the epoch, so for an empty list the loop below adds nothing.
        if (now.after(latestDate)) {
            for (Date nowDate : nowDates) {
                Calendar instance = Calendar.getInstance();
                instance.setTime(nowDate);
                while (now.after(instance.getTime())) {
                    // Removes by equality any copy of the original date already in dates; the loop
                    // then adds the shifted value.
                    dates.remove(nowDate);
                    instance.add(Calendar.YEAR, 1);
                }
                dates.add(instance.getTime());
            }
        } else {
            dates.addAll(nowDates);
        }
    }

    /**
     * Precondition: nowDates is not empty, and its first element is removed from it. The first
     * date is anchored to a window starting 2 days before now. Later dates that fall before it are
     * moved forward by whole years until they are no longer before it, and the others are kept.
     * Example: now 01/01/2025 gives a reference of 30/12/2024; a parsed 31/12/2025 drops to
     * 31/12/2024 and stays there.
     */
    private static void addDatesForDepArrival(Date now, List<Date> nowDates, List<Date> dates) {
        // the first date may lie up to 2 days before now
        Calendar nowTwoDaysBefore = Calendar.getInstance();
        nowTwoDaysBefore.setTime(now);
        nowTwoDaysBefore.add(Calendar.DATE, -1 * REMINDER_FLIGHT_DAY_THRESHOLD);

        Date newDate = nowDates.get(0);
        Calendar instance = Calendar.getInstance();
        instance.setTime(newDate);
        // Only calendar years are compared, so the date moves back at most one year before the
        // check below.
        if (nowTwoDaysBefore.get(Calendar.YEAR) < instance.get(Calendar.YEAR)) {
            // year is later than the reference year, move it back by one
            instance.add(Calendar.YEAR, -1);
            newDate = instance.getTime();
        }
        if (newDate.before(nowTwoDaysBefore.getTime())) {
            // date lies before the reference date, move it forward by one year
            instance.add(Calendar.YEAR, 1);
            newDate = instance.getTime();
        }
        nowDates.remove(0);
        dates.add(newDate);

        Calendar calendar = Calendar.getInstance();
        for (Date date : nowDates) {
            if (newDate.after(date)) { // dates before the first date are moved forward by whole years
                calendar.setTime(date);
                while (newDate.after(calendar.getTime())) {
                    calendar.add(Calendar.YEAR, 1);
                }
                dates.add(calendar.getTime());
            } else {    // dates on or after the first date are kept as parsed
                dates.add(date);
            }
        }
    }

    /**
     * Returns the dates found in message as "dd/MM/yyyy" strings, or with "HH:mm:ss" when
     * returnTimeStamp is not DATE_TYPE, and an empty list when nothing survives. type chooses
     * bucket rules: "otp", "reminder_bill", "reminder_flight" and the other reminder travel types,
     * or any value beginning with "offer". currentTime in epoch milliseconds is the parser's
     * reference date.
     */
    public static List<String> getValidityDate(String message,String type, Long currentTime, int returnTimeStamp) {
        try {
            LogEngine.i("DateParser", "Message to get Date: " + message);

            // A fresh Parser is stored in the shared static field on every call, so concurrent
            // calls overwrite each other's reference.
            mParser = new Parser();
            ArrayList<Date> dates = new ArrayList<>();
            List<Date> yearDates = new ArrayList<>();
            List<Date> noYearDates = new ArrayList<>();
            List<Date> timesDates = new ArrayList<>();

            ArrayList<Date> relDates = new ArrayList<>();
            ArrayList<Date> tomOrDayAfterTomDates = new ArrayList<>();

            message = preprocessForDate(message);
            // Tokens are used only to find the single word that contains a group's text, for the
            // format check.
            String[] tokens = message.split("[\\s,:\\(\\)]");
            String value = "";

            List<DateGroup> groups = null;
            try {
                groups = mParser.parse(message, new Date(currentTime));
                LogEngine.d("DateParser", "Number of dates extracted are: " + groups.size());
            } catch (NullPointerException | NumberFormatException e) {
                LogEngine.e("DateParser", e.getMessage());
            }

            if (groups != null) {

                // For bills, a group sitting right after a due keyword wins outright, and only its
                // first date is returned; that group skips the range, format and start-only checks
                // below.
                if("reminder_bill".equals(type)) {
                    DateGroup g = processForReminderBill(message, groups);
                    if(g != null) {
                        return parseDatesForReturn(g, returnTimeStamp);
                    }
                }

                for (DateGroup g : groups) {

                    String str = g.getText();
                    List<Date> dGroup = g.getDates();

                    // A group is dropped as soon as any of its dates lies 5 or more calendar years
                    // ahead.
                    if (isDateOutsideRange(currentTime, dGroup)) {
                        continue;
                    }
                    value = "";
                    // value ends as the last token containing the group text. Text spanning
                    // several words, such as "5 Jan 2024", is in no single token, so value stays
                    // "" and the format check passes.
                    for (String token : tokens) {
                        if (token.contains(str))
                            value = token;
                    }
                    if (!validDateFormat(value) || dGroup.isEmpty() || !checkForNoEndDate(dGroup, str, message)) {
                        continue;
                    }
                    String output = g.getSyntaxTree().toStringTree();

                    // The syntax tree string decides the bucket: explicit dates with or without a
                    // year, relative dates, and everything else.
                    if (output.contains("EXPLICIT_DATE")) {
                        if (!output.contains("YEAR_OF")) {
                            // A two-date range without a year whose start is after its end, such
                            // as "20 Dec - 5 Jan", gets its end pushed one year forward.
                            if (dGroup.size() == 2 && dGroup.get(0).after(dGroup.get(1))) {
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(dGroup.get(1));
                                cal.add(Calendar.YEAR, 1);
                                dGroup.remove(1);
                                dGroup.add(cal.getTime());
                            }

                            noYearDates.addAll(dGroup);
                        } else if (validateExplicitDate(message,str)){
                            yearDates.addAll(dGroup);
                        }
                        // Explicit dates that also carry a time are copied into timesDates, which
                        // addToDateList uses instead of yearDates for time output.
                        if (output.contains("EXPLICIT_TIME")){
                            timesDates.addAll(dGroup);
                        }
                    } else if (output.contains("RELATIVE_DATE")){
                        addRelativeDates(message, type, currentTime, returnTimeStamp, g, relDates);
                    } else {
                        addTimeTypeDates(message, type, currentTime, returnTimeStamp, g, tomOrDayAfterTomDates);
                    }
                }
            }
            addToDateList(type, currentTime, returnTimeStamp, dates, yearDates, timesDates, noYearDates, relDates, tomOrDayAfterTomDates);

            return parseDatesForReturn(dates, returnTimeStamp);
        } catch (ExceptionInInitializerError execErr) {
            LogEngine.i("DateParser", "ExceptionInInitializerError: ");
            if(mParser != null){
                mParser = null;
            }
            return new ArrayList<>();
        }
    }

    /**
     * Adds the group's dates to relDates. Duration text such as "3 days", "two days", "Month" or
     * "Weeks" loses one day, so a parsed 13/01 is stored as 12/01, unless the text contains "in",
     * "next" or "this". The "in" check also covers "within" and "with in". Weekend text moves the
     * date to the next day only inside the same month. Offer types go through addOfferDate unless
     * returnTimeStamp is TIME_TYPE.
     */
    private static void addRelativeDates(String message, String type, long currentTime, int returnTimeStamp, DateGroup g, List<Date> relDates) {
        List<Date> dGroup;
        String str;
        dGroup = g.getDates();
        str = g.getText();
        String numDigitPart = "((([0-9]{1,3})|(" + String.join("|", new String[]{"two", "three", "four", "five"}) + "))\\s*Days?)";
        String relDatePart = "(^|\\s+)(" + numDigitPart + "|Month|Weeks?)(\\s+|\\.|,|!|$)";

        Pattern rDPattern = Pattern.compile(relDatePart, Pattern.CASE_INSENSITIVE);
        Matcher rDMatcher = rDPattern.matcher(str);
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        if (rDMatcher.find() && !str.toLowerCase(Locale.getDefault()).contains("within")
                && !str.toLowerCase(Locale.getDefault()).contains("with in")
                && !str.toLowerCase(Locale.getDefault()).contains("in")
                && !str.toLowerCase(Locale.getDefault()).contains("next")
                && !str.toLowerCase(Locale.getDefault()).contains("this")
        ) {
            for (Date date : dGroup) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                cal.add(Calendar.DATE, -1);
                relDates.add(cal.getTime());
            }
        } else if (str.toLowerCase(Locale.getDefault()).contains("weekend")) {
            for (Date date : dGroup) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                cal.add(Calendar.DATE, 1);
                String month = sdf.format(date);
                String tomorrowMonth = sdf.format(cal.getTime());
                // Months are compared through the "MM" field of dd/MM/yyyy: Saturday 30/03 becomes
                // 31/03, but Saturday 31/08 stays, since 01/09 is in another month.
                if (tomorrowMonth.split("\\/")[1].equals(month.split("\\/")[1])) {
                    relDates.add(cal.getTime());
                } else
                    relDates.add(date);
            }
        } else if (type.startsWith("offer")) {
            if (returnTimeStamp == TIME_TYPE) {
                relDates.addAll(dGroup);
            } else {
                addOfferDate(dGroup, str, message, currentTime, relDates);
            }
        } else {
            relDates.addAll(dGroup);
        }
    }

    /**
     * Handles groups that are neither explicit nor relative, and applies the same offer rule as
     * addRelativeDates.
     */
    private static void addTimeTypeDates(String message, String type, long currentTime, int returnTimeStamp, DateGroup g, List<Date> dates) {
        List<Date> dGroup;
        String str;
        dGroup = g.getDates();
        str = g.getText();
        if (type.startsWith("offer")) {
            if (returnTimeStamp == TIME_TYPE) {
                dates.addAll(dGroup);
            } else {
                addOfferDate(dGroup, str, message, currentTime, dates);
            }
        } else {
            dates.addAll(dGroup);
        }
    }

    /**
     * Fills dates from the buckets in priority order: explicit dates with a year first, then
     * year-less explicit dates with year adjustment, and relative dates only when neither exists.
     * otp and reminder_bill messages also get relative dates up front. Other-type dates are
     * appended last, except for travel and hotel reminders asking for DATE_TYPE.
     */
    private static void addToDateList(String type, long currentTime, int returnTimeStamp, List<Date> dates, List<Date> yearDates, List<Date> timesDates, List<Date> noYearDates, List<Date> relDates, List<Date> tomOrDayAfterTomDates) {
        if ("otp".equals(type) || "reminder_bill".equals(type)) {
            dates.addAll(relDates);
        }

        if (!yearDates.isEmpty()) {
            // DATE_TYPE takes the dated values; any other return type takes only the explicit
            // dates that include a time.
            if (returnTimeStamp == DATE_TYPE) {
                dates.addAll(yearDates);
            } else {
                dates.addAll(timesDates);
            }
        } else if (!noYearDates.isEmpty()) {
            // now is currentTime cut to midnight, so a year-less date falling on today counts as
            // not expired.
            Date now = getDateWithoutTimeUsingFormat(new Date(currentTime));
            if ("reminder_flight".equals(type)) {
                addDatesForDepArrival(now, noYearDates, dates);
            } else {
                addYearToExpiredDate(now, noYearDates, dates);
            }
        } else {
            dates.addAll(relDates);
        }

        List<String> depArrivalTypes = new ArrayList<>();
        depArrivalTypes.add("reminder_flight");
        depArrivalTypes.add("reminder_train");
        depArrivalTypes.add("reminder_bus");
        depArrivalTypes.add("reminder_hotel");

        // Travel and hotel reminders in date mode skip the remaining times such as "tomorrow" or
        // an hour, keeping only the explicit dates.
        if (!depArrivalTypes.contains(type) || returnTimeStamp != DATE_TYPE) {
            dates.addAll(tomOrDayAfterTomDates);
        }
    }

    /**
     * Picks the offer's end date for offerOfDay. For an hour range, an overnight range such as
     * "10pm - 2am" adds the end moved one day later, while a same-day range adds currentTime
     * itself. A lone "Nam" time adds the next day's occurrence, and only once that hour has
     * passed. All other text is kept only when validateOfferDate accepts its context.
     */
    private static void addOfferDate(List<Date> dGroup, String str, String message, long currentTime, List<Date> offerOfDay) {
        if (dGroup.size() > 1) {
            if (str.matches("(?i:((from\\s+)?(\\d{1,2})\\s*(am|pm)\\s*(-|to)\\s*(\\d{1,2})\\s*(am|pm)))")) {
                if (dGroup.get(0).after(dGroup.get(1))) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(dGroup.get(1));
                    cal.add(Calendar.DATE, 1);

                    offerOfDay.add(cal.getTime());
                } else {
                    offerOfDay.add(new Date(currentTime));
                }
            } else if (validateOfferDate(message, str)) {
                offerOfDay.addAll(dGroup);
            }
        } else if (str.matches("(?i:(\\d{1,2}\\s*(am)))")) {
            if (validateOfferDate(message, str)) {
                // If the morning hour is still ahead of currentTime, nothing is added for this
                // group.
                if (new Date(currentTime).after(dGroup.get(0))) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(dGroup.get(0));
                    cal.add(Calendar.DATE, 1);
                    offerOfDay.add(cal.getTime());
                }
            }
        } else if (validateOfferDate(message, str)) {
            offerOfDay.addAll(dGroup);
        }
    }

    /**
     * True when the group text contains "last" or "left", or when the message places it in an
     * expiry context. Such contexts include a preceding "ends", "expires", "till", "valid for",
     * "sale", or a digit and dash, or an "offer" or "sale" word up to four words after it.
     * Patterns built on "order"/"book" or on a literal <offer> token refuse spans holding
     * "begins", "starts" and similar start words. The text is quoted, so its regex characters
     * match literally.
     */
    private static boolean validateOfferDate(String message, String str) {
        boolean validDate = true;
        String[] words = new String[]{"guaranteed delivery", "travel before", "begins", "starts"};
        String joinOfWords = String.join("|", words);
        String quotedStr = Pattern.quote(str);

        if (str.toLowerCase(Locale.getDefault()).contains("last") || str.toLowerCase(Locale.getDefault()).contains("left")
                || message.matches(".*(?i:(\\d\\s*-\\s*))" + quotedStr + ".*")
                || message.matches(".*(?i:(((ends|expires|expiry|coming\\s+up|till|just|on)\\s+(at|in(\\s+a)?|@)?)\\s*))" + quotedStr + ".*")
                || message.matches(".*(?i:(expiring|ending)\\s+)" + quotedStr + ".*")
                || message.matches(".*(?i:((valid|sale|before)(\\s+(only\\s+)?(for|till)?(\\s+only)?)|last|validity)\\s*)" + quotedStr + ".*")
                || message.matches(".*(?i:valid\\s+((\\w|,|@|&|\\+|\\/|#|'|\")+\\s+){0,4}for\\s+((\\w|,|@|&|\\+|\\/|#|'|\")+\\s+){0,4})" + quotedStr + ".*")
                || message.matches(".*" + quotedStr + "\\s((\\w|,|@|&|\\+|/|#|'|\")+\\s+){0,4}(?i:(\\s*(offer|sale|left|<offer>))).*")
                || message.matches(".*(?i:((order|book)\\s+((?!" + joinOfWords + ")(\\w|,|@|&|\\+ |/|#|'|\")+\\s+){0,6}))" + quotedStr + ".*")
                || message.matches(".*<offer>(?i:(\\s+till))?\\s*((?!" + joinOfWords + ")(\\w|,|@|&|\\+|/|#|'|\")+\\s+){0,6}" + quotedStr + ".*")
                || message.matches(".*<offer>\\s+on\\s+((\\w|,|@|&|\\+|/|#|'|\")+\\s+){0,4}\\s*at\\s+((\\w|,|@|&|\\+|/|#|'|\")+\\s+){0,4}" + quotedStr + ".*")) {

            validDate = true;
        } else {
            validDate = false;
        }
        return validDate;
    }

    /**
     * False only when the text directly follows one of the start or delivery phrases, matched
     * case-sensitively.
     */
    private static boolean validateExplicitDate(String message, String str) {
        boolean validDate = true;
        String[] words = new String[]{"guaranteed delivery", "travel before", "begins", "starts"};
        String joinOfWords = String.join("|", words);

        if (message.matches(".*("+ joinOfWords +")\\s+"+ Pattern.quote(str) +".*")) {
            validDate = false;
        }
        return validDate;
    }

    /**
     * Checks the word that holds a date. Words with "+" or "%" are rejected. Words split by "-",
     * "." or "/" into more than three parts are rejected, and year-first words must look like
     * yyyy-MM-dd or yyyy-Mon-dd. Words without separators are always accepted.
     */
    private static boolean validDateFormat(String value) {
        if (value.matches(".*([+%]).*"))
            return false;

        if (value.matches(".*([/.-]).*")) {
            if (value.split("-|\\.|\\/").length > 1) {
                String[] arr = value.split("-|\\.|\\/");
                if(arr.length > 3) {
                    return false;
                }
                List<Integer> arrLen = new ArrayList<>();
                for (String a : arr) {
                    arrLen.add(a.length());
                }

                // "2024-01-15" passes these checks; "2024-01" fails, since it has only two parts.
                if (!arr[0].matches("[a-zA-Z]*$") && arrLen.get(0) == 4) {
                    if (arrLen.size() != 3)
                        return false;
                    if (arrLen.get(1) > 3 || arrLen.get(2) > 2)
                        return false;
                } else if (arrLen.size() == 3) {
                    return validDateFormatForLen3(arr, arrLen);
                } else {
                    return validDateFormatForLenLessThan3(arr, arrLen);
                }
            }
        }
        return true;
    }

    /**
     * For three parts, a month written in letters needs at least 3 letters, so "15-Jan-2024"
     * passes and "15-Ja-2024" fails. A numeric form needs day and month of at most 2 characters, a
     * year of at most 4, and no capitals in the outer parts: "15/01/2024" passes, "123/01/2024"
     * fails.
     */
    private static boolean validDateFormatForLen3(String[] arr, List<Integer> arrLen) {
        if (arr[1].matches("[a-zA-Z]*$")) {
            if(arrLen.get(1) < 3) {
                return false;
            }
        } else if (arrLen.get(0) > 2 || arrLen.get(1) > 2 || arrLen.get(2) > 4 ||
                arr[0].matches("(.*)[A-Z]+(.*)") || arr[2].matches("(.*)[A-Z]+(.*)")) {
            return false;
        }
        return true;
    }

    /**
     * For two parts, letter parts shorter than 3 fail, and a numeric second part longer than 4
     * fails. A mix of letters and digits, such as "Jan-2024", passes. Two numbers pass only when
     * both have exactly 2 digits: "15/01" passes, while "3.5" and "5/1" fail.
     */
    private static boolean validDateFormatForLenLessThan3(String[] arr, List<Integer> arrLen) {
        if (arr[0].matches("[a-zA-Z]*$") && arrLen.get(0) < 3) {
            return false;
        }

        if (arr[1].matches("[a-zA-Z]*$") && arrLen.get(1) < 3) {
            return false;
        }

        if (arr[1].matches("[0-9]*$") && arrLen.get(1) > 4) {
            return false;
        }

        if (!arr[0].matches("[0-9]*$") || !arr[1].matches("[0-9]*$")) {
            return true;
        }

        if (arrLen.get(0) == 2 && arrLen.get(1) == 2) {
            return true;
        } else {
            return false;
        }
    }

    // a date 5 or more years ahead of currentTime is ignored
    private static boolean isDateOutsideRange(Long currentTime, List<Date> dGroup) {
        // The year difference uses calendar years only: with a current year of 2024, 31/12/2028 is
        // kept and 01/01/2029 is dropped.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(currentTime));
        int currYear = cal.get(Calendar.YEAR);

        Calendar dateCal = Calendar.getInstance();
        for (Date d : dGroup) {
            dateCal.setTime(d);
            int dateYear = dateCal.get(Calendar.YEAR);
            if (dateYear - currYear >= REMINDER_BILL_SEARCH_THRESHOLD) {
                return true;
            }
        }
        return false;
    }

    /**
     * Number of days before now at which the first flight date's window begins.
     */
    private static final int REMINDER_FLIGHT_DAY_THRESHOLD = 2;
    /**
     * Serves both as the year limit in isDateOutsideRange and as the character distance allowed
     * between a bill keyword and its date.
     */
    private static final int REMINDER_BILL_SEARCH_THRESHOLD = 5;
    /**
     * The order matters: "due on" is searched before its substring "due", so the more specific
     * keyword wins.
     */
    private static final String[] REMINDER_BILL_PRIORITY = new String[] {"due on", "pay by", "due date", "due"};
    /**
     * Returns the first group whose text starts within 4 characters of the end of the first bill
     * keyword found, or null. Example: in "Bill due on 15 Jan 2024", "due on" ends at index 11 and
     * the date starts at 12, giving a distance of 1, so that group is chosen.
     */
    private static DateGroup processForReminderBill(String message, List<DateGroup> groups) {
        int i = 0;
        int res = -1;
        int n = REMINDER_BILL_PRIORITY.length;
        // Stops at the first keyword that is present; i then points one past it, which is why i -
        // 1 is used below.
        while (res == -1 && i < n) {
            res = message.toLowerCase(Locale.getDefault()).indexOf(REMINDER_BILL_PRIORITY[i++]);
        }
        if(res != -1) {
            int endOfKeyword = res + REMINDER_BILL_PRIORITY[i - 1].length();
            for (DateGroup g : groups) {
                String str = g.getText();
                // indexOf is case-sensitive and gives the first occurrence only.
                int pos = message.indexOf(str);
                if (Math.abs(pos - endOfKeyword) < REMINDER_BILL_SEARCH_THRESHOLD) {
                    return g;
                }
            }
        }
        return null;
    }

    /**
     * Returns false for a single-date group preceded by "start(s/ing)" or "begin(s/ning)",
     * optionally followed by "from", such as "starts from 5 Jan". Groups with two or more dates
     * are kept.
     */
    private static boolean checkForNoEndDate(List<Date> dGroup, String str, String message) {
        boolean startDate = true;
        String  startPat = "((start(s|ing)?)|(begin(s|ning)?))\\s*(from\\s*)?"+ Pattern.quote(str);

        Pattern strPattern = Pattern.compile(startPat, Pattern.CASE_INSENSITIVE);
        Matcher strMatcher = strPattern.matcher(message);

        if (strMatcher.find() && dGroup.size() <= 1) {
            startDate = false;
        }
        return startDate;
    }

    private static Date getDateWithoutTimeUsingFormat(Date date) {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            // Formatting and parsing back through dd/MM/yyyy yields midnight of that day in the
            // default time zone; on failure the original time is kept.
            return formatter.parse(formatter.format(date));
        } catch (ParseException e) {
            LogEngine.e("DateParser", "unable to parse date", e);
        }
        return date;
    }

    /**
     * Formats each date with the pattern chosen by returnTimeStamp; a null or empty list gives an
     * empty result.
     */
    private static ArrayList<String> parseDatesForReturn(List<Date> dates, int returnTimeStamp) {

        ArrayList<String> returnDate = new ArrayList<>();
        DateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        DateFormat formatWithTime =
                new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());

        DateFormat formatNew = format;
        if (returnTimeStamp != DATE_TYPE) {
            formatWithTime.setTimeZone(TimeZone.getDefault());
            formatNew = formatWithTime;
        }
        if (dates != null && !dates.isEmpty()) {
            for (Date timeStampDate : dates) {
                String date = formatNew.format(timeStampDate);
                returnDate.add(date);
            }
        }
        return returnDate;
    }

    private static ArrayList<String> parseDatesForReturn(DateGroup group, int returnTimeStamp) {
        ArrayList<String> returnDate = new ArrayList<>();
        DateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        DateFormat formatWithTime =
                new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());

        DateFormat formatNew = format;
        if (returnTimeStamp != DATE_TYPE) {
            formatWithTime.setTimeZone(TimeZone.getDefault());
            formatNew = formatWithTime;
        }
        if (group != null) {
            // Only the group's first date is formatted.
            returnDate.add(formatNew.format(group.getDates().get(0)));
        }
        return returnDate;
    }

    /**
     * Shared across calls and replaced on each getValidityDate call.
     */
    private static Parser mParser;
    /**
     * Any returnTimeStamp other than DATE_TYPE selects the "dd/MM/yyyy HH:mm:ss" output format.
     */
    public static final int DATE_TYPE = 1;
    public static final int TIME_TYPE = 2;
    private static final String TAG = "DateParser";

}
