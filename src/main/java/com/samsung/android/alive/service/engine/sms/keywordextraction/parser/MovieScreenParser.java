/*
 * Finds screen or auditorium labels in a message body. Every case-insensitive match of the
 * label-plus-number regex is collected whole, and a bare gold mention is used only when no
 * numbered label was found.
 */
package com.samsung.android.alive.service.engine.sms.keywordextraction.parser;

import com.samsung.android.alive.service.engine.sms.keywordextraction.log.LogEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MovieScreenParser {

    private static final String TAG = "MovieScreenParser";
    private static final String PATTERN_SCREENNUM = "(AUDI?|SCREEN|GOLD)[\\s]*(\\:)?(\\-)?[\\s]*[0-9]{1,2}";

    /**
     * Method to extract movie screen numbers.
     *
     * @param body is input text
     * @return list of screen numbers found
     */
    public static List<String> parseScreenNum(final String body) {
        List<String> movieScreen = new ArrayList<>();
        LogEngine.d(TAG, " Printing Msgbody for AppointmentIdParser extracter " + body + " ");

        // PATTERN: Screen number
        Pattern pattern = Pattern.compile(PATTERN_SCREENNUM, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(body);
        // Each match keeps its label and separator, so "Screen: 4" is added as "Screen: 4", not
        // "4"; at most two digits are taken after the label.
        while (matcher.find()) {
            movieScreen.add(matcher.group());
        }

        // The regex needs digits after GOLD, so text like "Gold class" matches nothing above; in
        // that case this fallback adds the fixed value "Gold" instead.
        if(movieScreen.isEmpty() && (body.contains("GOLD") || body.contains("Gold") || body.contains("gold"))){
            movieScreen.add("Gold");
        }

        LogEngine.i(TAG, "found values of MovieScreenParser");
        LogEngine.d(TAG, "Values found : " + String.join(",", movieScreen));

        return movieScreen;
    }
}
