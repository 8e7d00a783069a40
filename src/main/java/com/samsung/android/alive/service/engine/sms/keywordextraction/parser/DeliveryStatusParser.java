/*
 * Reports the delivery or bill status phrase of an SMS as the text found in the message. Bill
 * reminders that contain "overdue" return just that word. Otherwise every "arriving/dispatched
 * today/early" phrase is collected, and the general dispatch and delivery phrases are tried only
 * if none was found.
 */
package com.samsung.android.alive.service.engine.sms.keywordextraction.parser;

import com.samsung.android.alive.service.engine.sms.keywordextraction.log.LogEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeliveryStatusParser {
    private static final String TAG = "DeliveryStatusParser";
    private static final String PATTERN_DISPATCH = "(dispatched|Out\\sfor\\sdelivery|Out\\sfor\\sexchange|Out\\sfor\\spickup|On\\sthe\\sway|undelivered|shipment\\sdelay)";

    private static final String PATTERN_OVERDUE = "(?i:Overdue)";
    private static final String PATTERN_ARRIVING = "(Arriving|dispatched)\\s(today|early)";


    public static List<String> parseDeliveryStatus(String messageBody, String type) {
        List<String> extractedValue = new ArrayList<>();

        // Takes only the first "overdue" and returns at once, skipping the delivery patterns.
        if("reminder_bill".equals(type)){
            Matcher matchPatternOverdue = Pattern.compile(PATTERN_OVERDUE, Pattern.CASE_INSENSITIVE).matcher(messageBody);
            if(matchPatternOverdue.find()){
                String overdue = matchPatternOverdue.group();
                extractedValue.add(overdue);
                return extractedValue;
            }
        }

        // Tried before PATTERN_DISPATCH, so "dispatched today" is reported as that two-word phrase
        // rather than as plain "dispatched".
        Matcher matchPatternArriving = Pattern.compile(PATTERN_ARRIVING, Pattern.CASE_INSENSITIVE).matcher(messageBody);
        while (matchPatternArriving.find()) {
            // group() keeps the message's own casing, e.g. "ARRIVING TODAY".
            String status = matchPatternArriving.group();
            extractedValue.add(status);
        }

        if (extractedValue.isEmpty()) {
            Matcher matchPatternDispatch = Pattern.compile(PATTERN_DISPATCH, Pattern.CASE_INSENSITIVE).matcher(messageBody);
            while (matchPatternDispatch.find()) {
                String status = matchPatternDispatch.group();
                extractedValue.add(status);
            }
        }

        LogEngine.i(TAG, "found values of " + TAG + " ");

        LogEngine.d(TAG, "Values found : " + String.join(",", extractedValue));
        return extractedValue;
    }
}
