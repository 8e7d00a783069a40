/*
 * Pulls seat numbers out of a message body by trying five regular expressions in a fixed order,
 * each only when every earlier one found nothing, so the first pattern family that matches decides
 * the whole result. Each captured piece is cleaned by validateSeat before it is added, and the
 * list is logged and returned, empty when nothing matched.
 */
package com.samsung.android.alive.service.engine.sms.keywordextraction.parser;

import com.samsung.android.alive.service.engine.sms.keywordextraction.log.LogEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SeatParser {

    private static final String TAG = "SeatParser";
    private static final String REDBUS = "((seat)[\\s]*(number|numbers)[\\s]*[:][\\s]*)([0-9]{1,2}[A-Z]?[\\s]*(,)?){1,}";

    private static final String PATTERN_SEATS = "(seat|prime|classic|gold)\\.?((\\()?(s)(\\))?)?[\\s]*(number|numbers|num|no.|nos|nos.|num.|no)?" +
            "[\\s]*(\\:)?(\\-)?(\\=)?[\\s]*(((\\d{1,2}[A-Z](\\,)?[\\s]*)|([A-Z]\\d{1,2}(\\,)?[\\s]*))+)";

    /**
     * Capture index of the seat list in PATTERN_SEATS; groups 1 to 9 hold the label, the optional
     * "(s)", the number word and the ":", "-" and "=" separators.
     */
    private static final int PATTERN_SEATS_GROUP = 10;

    private static final String PATTERN_CODE =
            "(Seat)((\\()?(s)(\\))?)?[\\s]*(numbers?|num\\.?|nos?\\.?)?[\\s]*(\\:|\\-|\\=)?[\\s]*(([A-Za-z]{2,}(\\:|\\:\\.|\\-\\.|\\.|\\-)?[\\s]*)*[\\s]*(\\-)?[\\s]*(([A-Z](\\-?|\\:)?[0-9]{1,2}(,)?[\\s]*)|([0-9]{1,2}(\\-|\\:)?[A-Z](,)?[\\s]*) |([0-9]{1,2}(\\-?|\\:)?(,)?[\\s]*))+)";

    /**
     * Capture index in PATTERN_CODE of everything after the separator, which can include words of
     * two or more letters before the seat codes.
     */
    private static final int PATTERN_CODE_GROUP = 8;

    private static final String PATTERN_CODE_WOSEATS = "([A-Z]{1,3}[A-Z0-9]{1,2}[\\s][1-9]{1}[0-9]{0,1}[\\s]*(\\,|\\.)){1,}";

    private static final String PATTERN_INDIRECT = "(Seat)((\\()?(s)(\\))?)?[\\s]*(number|numbers|num|no.|nos|nos.|num.|no)?[\\s]*([\\-\\:\\.A-Za-z0-9\\s])*(is)(\\s)+[0-9]{1,2}[A-Z]";

    public static List<String> parseSeatNumber(String body) {

        List<String> values = new ArrayList<>();

        Pattern redbusPattern = Pattern.compile(REDBUS, Pattern.CASE_INSENSITIVE);
        Matcher redbusMatcher = redbusPattern.matcher(body);

        while (redbusMatcher.find()){
            // The seat list holds no colon, so the piece after the first ":" is the whole list:
            // "Seat Number: 12A, 14" gives " 12A, 14", trimmed to "12A, 14".
            String [] split = redbusMatcher.group().split(":");
            values.add(validateSeat(split[1]));
        }

        if(values.isEmpty()) {
            Pattern patternP2 = Pattern.compile(PATTERN_SEATS, Pattern.CASE_INSENSITIVE);
            Matcher matcherP2 = patternP2.matcher(body);

            while (matcherP2.find()) {
                // Only when "seat" occurs in the match is group 10 taken, leaving out the label.
                if (!matcherP2.group().matches("(?i)(.)*Seats?(.)*")) {
                    // A class name (prime, classic, gold) without "seat" ends the search at the first hit
                    values.add(validateSeat(matcherP2.group()));
                    return values;
                } else {
                    values.add(validateSeat(matcherP2.group(PATTERN_SEATS_GROUP)));
                }
            }
        }


        if(values.isEmpty()) {
            Pattern patternI = Pattern.compile(PATTERN_INDIRECT, Pattern.CASE_INSENSITIVE);
            Matcher matcher = patternI.matcher(body);
            while(matcher.find()) {
                String seatNumber = matcher.group();
                // Group 8 is the word "is", so end(8) minus start() is its end offset inside the
                // match text; "Seat no is 12A" leaves " 12A", trimmed to "12A".
                values.add(validateSeat(seatNumber.substring(matcher.end(8) - matcher.start()).trim()));
            }
        }

        if(values.isEmpty()) {
            Pattern pattern0 = Pattern.compile(PATTERN_CODE, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern0.matcher(body);
            while(matcher.find()) {
                values.add(validateSeat(matcher.group(PATTERN_CODE_GROUP)));
            }
        }
        if(values.size() == 0) {
            // No CASE_INSENSITIVE here, so only uppercase codes such as "B1 45," match; the
            // substring drops the closing "," or "." of the whole match.
            Pattern pattern1 = Pattern.compile(PATTERN_CODE_WOSEATS);
            Matcher matcher = pattern1.matcher(body);
            while(matcher.find()) {
                values.add(validateSeat(matcher.group().substring(0, matcher.group().length() - 1)));
            }

        }
        LogEngine.i(TAG, "found values of "+TAG);
        LogEngine.d(TAG, "Values found : " + String.join(",",values));
        return values;
    }

    private static String validateSeat(String seat){
        // Trims, then removes one trailing comma: "12A, 14B," becomes "12A, 14B", and inner commas
        // stay.
        seat = seat.trim();
        return seat.endsWith(",") ? seat.substring(0, seat.length() - 1) : seat;
    }

}
