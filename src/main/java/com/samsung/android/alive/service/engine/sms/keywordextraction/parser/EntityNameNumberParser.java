/*
 * Extracts flight, train or bus codes from a message, choosing one extractor by an entity-type
 * string; any other type, or null, yields an empty list. Each extractor tries its patterns in a
 * fixed order and moves to the next only while its list is still empty, so an earlier, narrower
 * pattern wins. Patterns are compiled on every call and matched against the raw message, and no
 * state is shared between calls.
 */
package com.samsung.android.alive.service.engine.sms.keywordextraction.parser;

import com.samsung.android.alive.service.engine.sms.keywordextraction.log.LogEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class to parse out name and code for flight , train and bus
 */
public class EntityNameNumberParser {

    private static final String TAG = EntityNameNumberParser.class.getSimpleName();

    /**
     * Matches two numbers that share the 6E prefix, e.g. "6E-234/235". Group 1 is the prefix,
     * group 2 the whole separator including spaces, group 3 the bare hyphen, and groups 4 and 5
     * the two numbers.
     */
    private static final String PATTERN_INDIGO_RETURN = "\\b(6E)(\\s*(\\-)?\\s*)(\\d{2,4})\\/(\\d{2,4})\\b";

    private static final int PATTERN_INDIGO_RETURN_GROUP1 = 1;

    private static final int PATTERN_INDIGO_RETURN_GROUP2 = 2;

    private static final int PATTERN_INDIGO_RETURN_GROUP4 = 4;

    private static final int PATTERN_INDIGO_RETURN_GROUP5 = 5;

    /**
     * A two-character designator (two capitals, capital then digit, or digit then capital), an
     * optional hyphen, then 2 to 4 digits as a whole word. It is case-sensitive, and group 3 keeps
     * only the last digit, so callers use the whole match.
     */
    private static final String PATTERN_FLIGHT = "\\b([A-Z]{2}|[A-Z][0-9]|[0-9][A-Z])\\s*(\\-)?\\s*(\\d){2,4}\\b";

    private static final String TRAIN_KEYWORD = "(?i:(train|trn|ticket))";

    private static final String NUMBER_KEYWORD = "(?i:(?:No\\.?|Number))";

    /**
     * The keyword and "No"/"Number" parts ignore case, but the final run of four or more
     * characters is case-sensitive: only capitals and digits. getTrainEntity's back-walk relies on
     * that set.
     */
    private static final String PATTERN_CODE_TRAIN =
            "("+TRAIN_KEYWORD+")[\\s]*("+NUMBER_KEYWORD+")?(\\.|\\:)?[\\s]*(?i:is)?[\\s]*(:|-)?[\\s]*[A-Z0-9]{4,}";

    /**
     * A number of four or more digits inside parentheses, with spaces allowed inside the brackets.
     */
    private static final String PATTERN_TRAIN_SUBS = "(\\()[\\s]*[0-9]{4,}[\\s]*(\\))";

    private static final String PATTERN_BUS_NO =
            "("+NUMBER_KEYWORD+")(\\.|\\:)?[\\s]*(?i:is)[\\s]*(:|-)?[\\s]*[A-Z0-9]{4,}";

    /**
     * "Bus" and "Service" are case-sensitive. The number keyword does not capture, so group 1 is
     * the code, which may contain hyphens.
     */
    private static final String PATTERN_BUS_HYPHEN =
            "(?:Bus|Service)\\s*(?:"+NUMBER_KEYWORD+")[\\s]*(?::|-)[\\s]*([A-Z0-9\\-]{4,})";

    private static final int PATTERN_BUS_HYPHEN_GROUP = 1;

    /**
     * Allows whitespace inside the code before a final run of two or more digits, e.g. "Bus No:
     * KA1 23" gives "KA1 23". PATTERN_BUS_HYPHEN misses this because "KA1" is shorter than four
     * characters.
     */
    private static final String PATTERN_BUS_2 =
            "(?:Bus)\\s*(?:"+NUMBER_KEYWORD+")[\\s]*(?::|-)[\\s]*([A-Z0-9\\-]{3,}\\s*\\d{2,})";

    /**
     * Parse out the Numbers for Flight , Train , Bus
     *
     * @param message message to parse
     *
     * @param entityType type of entity for which the search has to be done
     *
     * @return entity's code stored in a list
     */
    public static List<String> parseEntityNumber(String message, String entityType){

        ArrayList<String> entityCodes = new ArrayList<>();

        // Calling equals on the literal means a null entityType falls through to the empty list
        // instead of throwing.
        if("reminder_flight".equals(entityType)){
            return getFlightEntity(message);

        } else if("reminder_train".equals(entityType)){
            return getTrainEntity(message);

        } else if("reminder_bus".equals(entityType)){
            return getBusEntity(message);
        }

        return entityCodes;
    }

    private static List<String> getFlightEntity(String message) {

        List<String> codes = new ArrayList<>();
        if (codes.isEmpty()) {
            /* Try matching exceptions */
            // finding "6E 234/235" with Pattern PATTERN_INDIGO_RETURN
            Matcher matcherFlight = Pattern.compile(PATTERN_INDIGO_RETURN).matcher(message);
            // Only the first 6E pair is used. Both codes keep the prefix and the original
            // separator, so "6E-234/235" yields "6E-234" and "6E-235".
            if (matcherFlight.find()) {

                String flight1 =
                        matcherFlight.group(PATTERN_INDIGO_RETURN_GROUP1)
                                + matcherFlight.group(PATTERN_INDIGO_RETURN_GROUP2)
                                + matcherFlight.group(PATTERN_INDIGO_RETURN_GROUP4);

                String flight2 =
                        matcherFlight.group(PATTERN_INDIGO_RETURN_GROUP1)
                                + matcherFlight.group(PATTERN_INDIGO_RETURN_GROUP2)
                                + matcherFlight.group(PATTERN_INDIGO_RETURN_GROUP5);

                LogEngine.d(TAG, "Flight number 1 " + flight1);
                LogEngine.d(TAG, "Flight number 2 " + flight2);

                codes.add(flight1);
                codes.add(flight2);
            }
        }
        // This runs only when no 6E pair was found. It collects every match with its spacing or
        // hyphen, e.g. "AI 101 and UK-955" gives "AI 101" and "UK-955".
        if (codes.isEmpty()) {
            Matcher matcherFlight = Pattern.compile(PATTERN_FLIGHT).matcher(message);
            while (matcherFlight.find()) {
                codes.add(matcherFlight.group());
            }
        }

        LogEngine.i(TAG, "found values of EntityNameNumberParser Flight ");
        LogEngine.d(TAG, "Values found for Flight : " + String.join(",", codes));

        return codes;
    }

    private static List<String> getTrainEntity(String message) {

        List<String> codes = new ArrayList<>();

        if (codes.isEmpty()) {
            /* Some trains have ids with () parenthesis
            * So try matching it for exceptions
             */
            Matcher matcherTrain = Pattern.compile(PATTERN_TRAIN_SUBS).matcher(message);
            // Dropping the first and last characters removes only the brackets, so inner spaces
            // remain: "( 12345 )" gives " 12345 ".
            while (matcherTrain.find()) {
                String trainCode = matcherTrain.group();
                //Exclude the pranthesis in storing
                codes.add(trainCode.substring(1, trainCode.length() - 1));
            }
        }

        // The keyword scan runs only when no bracketed code was found.
        if (codes.isEmpty()) {

            Matcher matchEntity = Pattern.compile(PATTERN_CODE_TRAIN).matcher(message);

            while (matchEntity.find()) {

                String msgEntStrng = message.substring(matchEntity.start(), matchEntity.end());

                // Walks back from the end over uppercase ASCII letters and digits, the code's
                // characters, to find where the trailing code starts. It stops at index 0, so it
                // never reads past the start. For "Train No: 12345" this gives "12345".
                int offset = msgEntStrng.length() - 1;

                while (offset > 0
                        && ((msgEntStrng.charAt(offset) >= '0' && msgEntStrng.charAt(offset) <= '9')
                        || (msgEntStrng.charAt(offset) >= 'A'
                        && msgEntStrng.charAt(offset) <= 'Z'))) {
                    offset--;
                }
                // The walk stops on the first non-code character, so stepping forward by one puts
                // the start on the code itself.
                offset = offset + 1;

                codes.add(msgEntStrng.substring(offset));
            }
        }
        LogEngine.i(TAG, "found values of EntityNameNumberParser Train");
        LogEngine.d(TAG, "Values found for Train : " + String.join(",", codes));
        return codes;
    }

    private static List<String> getBusEntity(String message) {

        List<String> codes = new ArrayList<>();


        // This pattern requires "is", e.g. "No. is 4521". The same back-walk as for trains cuts
        // the trailing code out of each match.
        Matcher matchBusEntity = Pattern.compile(PATTERN_BUS_NO).matcher(message);

        while (matchBusEntity.find()) {
            String msgEntStrng = message.substring(matchBusEntity.start(), matchBusEntity.end());
            int leftCode = 0;
            int offset = msgEntStrng.length() - 1;
            while (offset > leftCode
                    && ((msgEntStrng.charAt(offset) >= '0' && msgEntStrng.charAt(offset) <= '9')
                    || (msgEntStrng.charAt(offset) >= 'A' && msgEntStrng.charAt(offset) <= 'Z'))) {
                offset = offset - 1;
            }
            offset = offset + 1;
            codes.add(msgEntStrng.substring(offset));
        }

        // Hyphens are kept inside the code: "Bus No: KA-01-1234" gives "KA-01-1234".
        if (codes.isEmpty()) {
            Matcher busHyphenMatcher = Pattern.compile(PATTERN_BUS_HYPHEN).matcher(message);
            while (busHyphenMatcher.find()) {
                String busCode = busHyphenMatcher.group(PATTERN_BUS_HYPHEN_GROUP);
                codes.add(busCode);
            }
        }

        if (codes.isEmpty()) {
            Matcher busHyphenMatcher = Pattern.compile(PATTERN_BUS_2).matcher(message);
            while (busHyphenMatcher.find()) {
                String busCode = busHyphenMatcher.group(1);
                codes.add(busCode);
            }
        }

        LogEngine.i(TAG, "found values of EntityNameNumberParser Bus ");
        LogEngine.d(TAG, "Values found for Bus : " + String.join(",", codes));

        return codes;
    }

}
