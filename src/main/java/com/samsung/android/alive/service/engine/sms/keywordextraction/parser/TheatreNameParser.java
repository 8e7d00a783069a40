/*
 * Extracts candidate theatre or venue names from an SMS body by trying five regular expressions in
 * a fixed order. Each pass runs only while the result list is still empty, so the first pass that
 * yields any match supplies every returned name and the later, looser passes are skipped. The list
 * is logged and returned, and it is empty when no pass matches.
 */
package com.samsung.android.alive.service.engine.sms.keywordextraction.parser;

import com.samsung.android.alive.service.engine.sms.keywordextraction.log.LogEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TheatreNameParser {
    private static final String TAG = "TheatreNameParser";
    private static final String PATTERN_HYPHEN = "(?:venue|cinema)[\\s]*(?:\\-|\\:|\\=)[\\s]*((\\w\\s*)+)";
    private static final String PATTERN_TBA = "((Venue)[\\s]*(\\-|\\:)?)(to[\\s]*be[\\s]*announced)";
    private static final String PATTERN_COMMA = "(?:at)[\\s]+([A-Z]([\\w\\.\\(\\/\\)]\\s*)+)\\s*(\\,|\\:)";
    private static final String PATTERN_PVR = "((?i:pvr|inox)(\\s*:\\s*([A-Z](\\w|\\s|,)+))?)";
    private static final String PATTERN_AT = "[\\s]+(?:at)\\s+(([A-Z]\\w+\\s*((of\\s*)?))+)";

    /**
     * Words that end a venue name in the first pass; each token is lower-cased before the lookup,
     * so the check ignores case.
     */
    private static final String[] STOP_WORDS = {"movie", "show", "cinema", "screen", "seat", "date"};
    private static final int PATTERN_TBA_GROUP = 4;
    private static final int PATTERN_ALL_GROUP = 1;

    public static List<String> parseTheatreName(String messageBody) {
        List<String> cinemaName = new ArrayList<>();
        if (cinemaName.isEmpty()) {
            Pattern pattern = Pattern.compile(PATTERN_HYPHEN, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(messageBody);
            while (matcher.find()) {
                // The group holds only word characters and whitespace, so among the split
                // separators below only whitespace actually occurs in it.
                String cinema = matcher.group(PATTERN_ALL_GROUP).trim();
                String stopWordRegex = "(\\s|\\-|\\:|\\,)";
                String cinemaWords[] = cinema.split(stopWordRegex);
                // Tracks the character offset where the current token starts; runs of spaces yield
                // empty tokens whose length 0 plus 1 keeps the offset in step.
                int start = 0;
                for (String word : cinemaWords) {
                    if (Arrays.asList(STOP_WORDS).contains(word.toLowerCase(Locale.getDefault()))) {
                        // Cuts just before the separator that precedes the stop word: for "PVR
                        // Phoenix Screen 3", "Screen" starts at 12 and substring(0, 11) gives "PVR
                        // Phoenix"; if the first token is a stop word, start is 0 and an empty
                        // string is added.
                        cinema = cinema.substring(0, Math.max(0, start - 1));
                        break;
                    }
                    start += word.length() + 1;
                }
                cinemaName.add(cinema);
            }
        }
        if (cinemaName.isEmpty()) {
            Pattern pattern = Pattern.compile(PATTERN_TBA, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(messageBody);
            while (matcher.find()) {
                // Group 4 is the "to be announced" phrase itself, so the value added is that
                // phrase as written in the message, not a venue.
                String cinema = matcher.group(PATTERN_TBA_GROUP).trim();
                cinemaName.add(cinema);
            }
        }
        if (cinemaName.isEmpty()) {
            // Case-sensitive: it needs lowercase "at" and a capital first letter, and it stops
            // before a comma or colon, which is left out of the group.
            Pattern pattern = Pattern.compile(PATTERN_COMMA);
            Matcher matcher = pattern.matcher(messageBody);
            while (matcher.find()) {
                String cinema = matcher.group(PATTERN_ALL_GROUP).trim();
                cinemaName.add(cinema);
            }
        }
        if (cinemaName.isEmpty()) {
            Pattern pattern = Pattern.compile(PATTERN_PVR);
            Matcher matcher = pattern.matcher(messageBody);
            while (matcher.find()) {
                // Takes the whole match, so the "PVR" or "INOX" prefix and any ": Name" tail stay
                // in the value.
                String cinema = matcher.group();
                cinemaName.add(cinema);
            }
        }
        if (cinemaName.isEmpty()) {
            Pattern pattern = Pattern.compile(PATTERN_AT);
            Matcher matcher = pattern.matcher(messageBody);
            while (matcher.find()) {
                String cinema = matcher.group(PATTERN_ALL_GROUP).trim();
                // Capitalised words may be joined by "of", so a trailing one is dropped: " at City
                // Centre of town" captures "City Centre of", which becomes "City Centre".
                if (cinema.endsWith(" of")) {
                    cinema = cinema.substring(0, cinema.length() - 3);
                }
                cinema = cinema.trim();
                cinemaName.add(cinema);
            }
        }
        LogEngine.i(TAG, "found values of " + TAG);
        LogEngine.d(TAG, "Values found : " + String.join(",", cinemaName));
        return cinemaName;
    }
}
