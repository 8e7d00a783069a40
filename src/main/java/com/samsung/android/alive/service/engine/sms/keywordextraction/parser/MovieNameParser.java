package com.samsung.android.alive.service.engine.sms.keywordextraction.parser;

import com.samsung.android.alive.service.engine.sms.keywordextraction.log.LogEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tries four patterns in a fixed order. Each later pattern runs only when all earlier ones found
 * nothing, so the first pattern with any match decides the whole result.
 */
public class MovieNameParser {
    private static final String TAG = "MovieNameParser";

    /**
     * the pattern for movie names following details, movie or show
     */
    private static final String PATTERN_CODE_TWO = "(?:details|movie|show)[\\s]*(?:\\:|\\-|\\=)([\\w+\\s*]+[\\s]*((\\()[\\s]*"
            + "[[\\d]?\\w{1,}[\\d]?\\s*]*[\\s]*(\\)))?[\\s]*((\\(?)*[\\s]*(U?|U/A|A)*"
            + "[\\s]*(\\)))?)[\\s]+(are|on|is)";
    /**
     * the pattern for movie names following "for"
     */
    private static final String PATTERN_CODE = "(?i:(?:for))[\\s]+([A-Z][\\w+(\\-\\.)?\\w+(\\:)?\\s*]+?[\\s]*"
            + "((\\()[\\s]*[[\\d]?\\w+[\\d]?\\s*]*[\\s]*(\\)))?[\\s]*((\\(?)*[\\s]*(U?|U/A|A)*"
            + "[\\s]*(\\)))?)[\\s]+(?i:under\\sCancellation\\sProtect|are|on|is)[\\-|\\:|\\s]";

    /**
     * the pattern for capitalized words following "movie"
     */
    private static final String PATTERN_CODE_SPACE = "(?i:(?:movie))[\\s]*(?:\\:|\\-|\\=)[\\s]*((([A-Z][A-Za-z0-9]*)+(\\s|\\-|\\,|\\:))+)";

    /**
     * the pattern for text following a voucher or code
     */
    private static final String PATTERN_TICKET_NEW = "(?i:(?:voucher|secretCode|Code))[\\s]*[A-Z]+[\\s]*((\\w\\s*)+[\\s]*)";

    // Static String Array containing stop words highly unlikely to be parts of a movie name.
    private static final Set<String> mStopWords = new HashSet<>(Arrays.asList("movie",
            "show", "cinema", "screen", "seat", "date"));

    // Group 1 of a match contains the actual information.
    private static final int PATTERN_ALL_GROUP = 1;

    /**
     * Method to parse movie names.
     *
     * @param text is input text
     * @return list of movie names found
     */
    public static List<String> parseMovieName(final String text) {

        List<String> movieName = new ArrayList<>();

        // PATTERN: details/movie/show-
        Pattern pattern = Pattern.compile(PATTERN_CODE_TWO, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);

        while (matcher.find()) {
            movieName.add(matcher.group(PATTERN_ALL_GROUP));
        }

        // PATTERN: for-(.*)
        if (movieName.isEmpty()) {
            // No flags here: "for" and the closing words ignore case inline, but [A-Z] still
            // requires the name to start with an uppercase letter.
            pattern = Pattern.compile(PATTERN_CODE);
            matcher = pattern.matcher(text);

            while (matcher.find()) {
                movieName.add(matcher.group(PATTERN_ALL_GROUP));
            }
        }

        // PATTERN: 'movie my name'
        if (movieName.isEmpty()) {
            // Also flag-free, so only "movie" ignores case and every collected word must start
            // with an uppercase letter.
            pattern = Pattern.compile(PATTERN_CODE_SPACE);
            matcher = pattern.matcher(text);

            while (matcher.find()) {
                String temp = matcher.group(PATTERN_ALL_GROUP);
                // Splits on the same separators the pattern accepts between words.
                String[] tempWords = temp.split("(\\s|\\-|\\:|\\,)");
                int wordStart = 0;
                for (String tempWord : tempWords) {
                    // Example: "movie: Big Day Screen 2" captures "Big Day Screen ". "Screen" is a
                    // stop word found at index 8, so the name becomes the first 7 characters, "Big
                    // Day".
                    if (mStopWords.contains(tempWord.toLowerCase(Locale.getDefault()))) {
                        // cut the name before the stop word; a leading stop word leaves nothing
                        temp = temp.substring(0, Math.max(0, wordStart - 1));
                        break;
                    }
                    wordStart += tempWord.length() + 1;
                }
                // An empty name is still added, and the non-empty list then skips the voucher
                // pattern below.
                movieName.add(temp);
            }
        }

        // PATTERN: 'voucher my ticket'
        if (movieName.isEmpty()) {
            pattern = Pattern.compile(PATTERN_TICKET_NEW);
            matcher = pattern.matcher(text);
            while (matcher.find()) {
                // Drops a trailing space and a single U or A, e.g. "1234 U" becomes "1234".
                movieName.add(matcher.group(PATTERN_ALL_GROUP).replaceAll("\\s\\(?\\s*(u|U|a|A)$", ""));
            }
        }
        LogEngine.i(TAG, "found values of MovieNameParser");
        LogEngine.d(TAG, "Values found : " + String.join(",", movieName));
        return movieName;
    }
}
