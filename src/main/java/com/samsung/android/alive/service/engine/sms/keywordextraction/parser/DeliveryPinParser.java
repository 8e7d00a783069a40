/*
 * Collects every number of two or more digits that follows the word "pin" in an SMS body, allowing
 * an optional colon and hyphen between them, in the order they appear.
 */
package com.samsung.android.alive.service.engine.sms.keywordextraction.parser;

import com.samsung.android.alive.service.engine.sms.keywordextraction.log.LogEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeliveryPinParser {
    private static final String TAG = "DeliveryPinParser";
    /**
     * Matched case-insensitively, e.g. "PIN: 4821" captures "4821".
     */
    private static final String PATTERN_PIN = "(?:pin)[\\s]*(?:\\:)?[\\s]*(?:\\-)?[\\s]*([0-9]{2,})";
    private static final int PATTERN_PIN_GROUP = 1;

    /**
     * Returns an empty list when no pin is found.
     */
    public static List<String> parsePin(String messageBody) {
        List<String> extractedValue = new ArrayList<>();
        Matcher matchPatternPin = Pattern.compile(PATTERN_PIN, Pattern.CASE_INSENSITIVE).matcher(messageBody);
        while (matchPatternPin.find()) {
            String pin = matchPatternPin.group(PATTERN_PIN_GROUP).trim();
            extractedValue.add(pin);
        }
        LogEngine.i(TAG, "found values of " + TAG + " ");

        LogEngine.d(TAG, "Values found : " + String.join(",", extractedValue));
        return extractedValue;
    }
}
