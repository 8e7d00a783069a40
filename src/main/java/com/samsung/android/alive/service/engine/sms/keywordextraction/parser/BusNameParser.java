/*
 * Pulls bus operator or travel company names out of a message body. It tries four regex stages in
 * a fixed order and stops at the first stage that yields anything. Within a stage every match is
 * collected, so several names can come back.
 */
package com.samsung.android.alive.service.engine.sms.keywordextraction.parser;

import com.samsung.android.alive.service.engine.sms.keywordextraction.log.LogEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BusNameParser {
    private static final String PATTERN_BUS_NAME = "(class(es)?|travel(s)?)\\s*(\\:|\\-)\\s*(([A-Z]+\\s*)+)(\\s|\\,|\\.)";
    private static final int PATTERN_BUS_NAME_GROUP = 5;

    private static final String PATTERN_OPERATOR = "(bus\\s*operator|operator\\s*name)\\s*(\\:)\\s*(([A-Z]+[\\s]*)+)(\\s|\\,|\\.)";
    private static final int PATTERN_OPERATOR_GROUP = 3;
    private static final String PATTERN_PROVIDER_NAMES = "\\b(KSRTC|TSRTC|APSRTC)\\b";
    private static final String PATTERN_ENDSWITH = "([A-Z]\\w*\\s*){1,3}(Travels)";

    private static final String TAG = "BusNameParser";

    public static List<String> parseBusName(String body) {
        List<String> busName = new ArrayList<>();

        // Stage one looks for the upper-case provider codes as whole words. It has no
        // case-insensitive flag, so lower-case spellings fall through to later stages.
        Matcher m = Pattern.compile(PATTERN_PROVIDER_NAMES).matcher(body);
        while(m.find()) {
            busName.add(m.group());
        }

        if(busName.isEmpty()) {
            // With CASE_INSENSITIVE the [A-Z] class also takes lower-case letters, so group 5 runs
            // across every following word up to a space, comma or period. It is not trimmed:
            // "Travels: ABC ," gives "ABC ".
            m = Pattern.compile(PATTERN_BUS_NAME, Pattern.CASE_INSENSITIVE).matcher(body);
            while (m.find()) {
                busName.add(m.group(PATTERN_BUS_NAME_GROUP));
            }
        }

        if(busName.isEmpty()) {
            m = Pattern.compile(PATTERN_OPERATOR, Pattern.CASE_INSENSITIVE).matcher(body);
            while (m.find()) {
                busName.add(m.group(PATTERN_OPERATOR_GROUP));
            }
        }

        if (busName.isEmpty()) {
            // The last stage is case-sensitive: one to three capitalised words directly before
            // "Travels". For example, "by Sri Ram Travels" yields "Sri Ram Travels".
            m = Pattern.compile(PATTERN_ENDSWITH).matcher(body);
            while(m.find()) {
                busName.add(m.group().trim());
            }
        }

        LogEngine.i(TAG, "found values of BusNameParser ");
        LogEngine.d(TAG, "Values found : " + String.join(",", busName));

        return busName;
    }
}
