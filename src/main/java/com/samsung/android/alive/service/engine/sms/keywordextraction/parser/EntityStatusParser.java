package com.samsung.android.alive.service.engine.sms.keywordextraction.parser;

import com.samsung.android.alive.service.engine.sms.keywordextraction.log.LogEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class to parse out status for bus , train or flight ticket
 */
public class EntityStatusParser {

    private static final String TAG = EntityStatusParser.class.getSimpleName();

    /**
     * Matched case-insensitively, so each result keeps the casing used in the message.
     */
    private static final String PATTERN_CODE = "(revised|rescheduled|delayed|confirmed|cancelled)";

    /**
     * Parse status of ticket
     *
     * @param message for parsing
     */
    public static List<String> parseTicketStatus(String message){
        List<String> statusList = new ArrayList<>();

        Matcher matchCode = Pattern.compile(PATTERN_CODE ,Pattern.CASE_INSENSITIVE).matcher(message);

        while (matchCode.find()) {
            String status = matchCode.group();
            // "rescheduled" is reported as "delayed". The other words are returned as written in
            // the message.
            if ("rescheduled".equalsIgnoreCase(status)) {
                status = "delayed";
            }
            statusList.add(status);
        }

        // If nothing is found Consider it on Time.
        if(statusList.size() == 0){
            // The list is never empty: with no status word it holds only "On Time".
            statusList.add("On Time");
        }

        LogEngine.i(TAG, "found values of EntityStatusParser");
        LogEngine.d(TAG, "Values found : " + String.join(",", statusList));

        return statusList;
    }

}
