/*
 * Extracts coach-and-seat text and booking status codes from a train SMS and returns a two-element
 * list. Index 0 holds the seats, or failing that whole status phrases, or null. Index 1 holds the
 * status codes joined by commas, or "CNF" when none appear. Both patterns are case-sensitive.
 */
package com.samsung.android.alive.service.engine.sms.keywordextraction.parser;

import com.samsung.android.alive.service.engine.sms.keywordextraction.log.LogEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrainCoachSeatParser {
    private static final String TAG = "TrainCoachSeatParser";
    /**
     * A coach code such as "S4" or "B1A", then separators and a seat number, e.g. "S4,32".
     */
    private static final String COACH_SEATNO = "([A-Z]{1,2}[0-9]{1,2}[A-Z]?[\\s|,|/]+[0-9]{1,2})+";
    private static final String TRAIN_STATUS = "((RAC|WL|CNF|TQWL)(([\\s|,|\\/]+[A-Z]?[0-9]{1,3})+))+";
    private static final int TRAIN_STATUS_GROUP = 2;

    public static List<String> parseCoachSeatNumber(String messageBody) {
        List<String> coachSeatParser = new ArrayList<>(2);
        String actualSeatNumber = "";
        String actualWaitlist = "";
        LogEngine.d(TAG, " Printing MSgbody for TrainCoachSeat extracter " + messageBody + " ");

        Pattern pattern = Pattern.compile(COACH_SEATNO);
        Matcher matcher = pattern.matcher(messageBody);

        while (matcher.find()) {
            // Commas and slashes become spaces and each match ends with a comma, so "S4,32 and
            // B1/45" builds "S4 32,B1 45,". The trailing comma is cut below.
            actualSeatNumber += matcher.group().substring(0, matcher.end() - matcher.start()).replaceAll("\\,|\\/", " ") + ",";
        }
        LogEngine.d(TAG, "Actual Extracted SeatNumber " + actualSeatNumber);


        if (actualSeatNumber.equals("")) {
            //If seat not found initially, checking for alternate cases
            pattern = Pattern.compile(TRAIN_STATUS);
            matcher = pattern.matcher(messageBody);

            while (matcher.find()) {
                String str = matcher.group().trim();
                if (str.charAt(0) == ',' || str.charAt(0) == '/') {
                    str = str.substring(1);
                }
                actualSeatNumber += str + ",";
            }
        }

        if (!actualSeatNumber.equals("")) {
            LogEngine.d(TAG, "Actual Extracted SeatNumber " + actualSeatNumber.substring(0, actualSeatNumber.length() - 1));
            coachSeatParser.add(0, actualSeatNumber.substring(0, actualSeatNumber.length() - 1));
        } else {
            coachSeatParser.add(0, null);
        }

        pattern = Pattern.compile(TRAIN_STATUS);
        matcher = pattern.matcher(messageBody);

        while (matcher.find()) {
            // Group 2 is the status code alone, so "WL 12" contributes "WL".
            actualWaitlist += matcher.group(TRAIN_STATUS_GROUP) + ",";
        }
        LogEngine.d(TAG, "Actual Extracted Waitlist " + actualWaitlist);
        if (!actualWaitlist.equals("")) {
            LogEngine.d(TAG, "Actual Extracted Waitlist " + actualWaitlist.substring(0, actualWaitlist.length() - 1));
            coachSeatParser.add(1, actualWaitlist.substring(0, actualWaitlist.length() - 1));
        } else {
            // The list has one element here, so this appends at index 1, the same position the
            // branch above inserts at.
            coachSeatParser.add("CNF");
        }

        LogEngine.i(TAG, "found " + "values" + " of " + TAG);
        String values = String.join(",", coachSeatParser);
        LogEngine.d(TAG, "Values found : " + values);

        return coachSeatParser;
    }
}
