/*
 * Extracts origin and destination pairs from travel reminder SMS bodies; parseTicketCity picks the
 * train, bus or flight routine from a category string. Each routine tries its regular expressions
 * in a fixed order and runs a pass only while its result list is still empty, so the first pass
 * that yields a value accepted by validateCity decides the output. validateCity rejects strings
 * shorter than three characters or containing exclusion phrases such as one-stop or check-in.
 * Every pattern and group index is a static final constant.
 */
package com.samsung.android.alive.service.engine.sms.keywordextraction.parser;

import com.samsung.android.alive.service.engine.sms.keywordextraction.log.LogEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TicketCityParser {

    private static final String TAG = "TicketCityParser";

    private static final String PATTERN_CODE = "\\b[A-Z]{3,4}[\\s]*(?i:(-|to))[\\s]*[A-Z]{3,4}\\b";
    private static final String PATTERN_HYPHEN_INITIALCAPS = "(for)?\\s*\\b((([A-Z][A-Za-z]+(?![A-Z])[\\s]*)+(to|->?)([\\s]*[A-Z][A-Za-z]+)+))";
    private static final int PATTERN_HYPHEN_INICAPS_GROUP = 2;
    private static final String PATTERN_BUS = "\\b[\\s]*(([A-Z][A-Za-z]{2,}\\s*){1,2})[\\s]*(?i:(to|\\-))[\\s]*(([A-Z][A-Za-z]{2,}\\s*){1,2})";
    private static final String PATTERN_ROUTE = "((Route)[\\s]*)?(\\:|\\-)\\s*(([a-zA-Z]{3,}[\\s]*){1,4}[\\(]?[a-zA-Z]{3,}[\\)]?[\\s]*(to|\\-)[\\s]*([a-zA-Z]+[\\s]*){1,4}[\\(]?[a-zA-Z]{3,}[\\)]?)";
    /**
     * Up to three upper-case tokens, each optionally in parentheses, then "to" or "-" in any case,
     * then up to three more, ending at a comma; the lookahead stops a token from starting with TO
     * or FROM in any case.
     */
    private static final String PATTERN_TRAIN = "\\b(((\\()?(?!(?i:(to|from)))[A-Z]+[\\s]*(\\))?){1,3}[\\s]*(?i:(to|\\-))[\\s]*((\\()?[A-Z]+[\\s]*(\\))?){1,3})(\\,)";
    private static final String PATTERN_TRAIN_BOARDING = "(Boarding)[\\s]*(Stn|Station)?[\\s]*(\\:|\\-)[\\s]*(([a-zA-Z]{3,})([\\s]*[\\(][A-Z]{3,}[\\)])?)";
    private static final String PATTERN_RESERVED_UPTO = "(Reserved)[\\s]*(Upto)?[\\s]*(\\:|\\-)[\\s]*(([a-zA-Z]{3,})([\\s]*[\\(][A-Z]{3,}[\\)])?)";
    private static final String PATTERN_GENERIC = "(from)[\\s]*(\\:)?[\\s]*(([A-Za-z]{3,})\\s*(\\([A-Z]+\\))?)[\\s]+(to)[\\s]*(\\:)?[\\s]*(([A-Za-z]{3,})\\s*(\\([A-Z]+\\))?)";
    private static final String PATTERN_TRAIN_DELAYED = "(?i:from[\\s]*\\:?[\\s]*)(([A-Z]+(\\s*\\|)?\\s*\\b){1,4})(?i:to[\\s]*\\:?[\\s]+)(([A-Z]+(\\s*\\|)?\\s*\\b){1,4})";

    /**
     * Two alternatives split by whitespace: in the first only the destination must carry a
     * terminal suffix such as (T2), in the second only the origin, so a match fills the groups of
     * just one alternative.
     */
    private static final String PATTERN_TERMINAL_ONE = "(([A-Z]{3}((\\(T)[0-9](\\)))?)\\s+([A-Z]{3}((\\(T)[0-9](\\))))|([A-Z]{3}((\\(T)[0-9](\\))))\\s+([A-Z]{3}((\\(T)[0-9](\\)))?))";
    private static final String PATTERN_TERMINAL_HYPHEN = "([A-Z]{3}((\\(T)[0-9](\\)))?)(\\s*\\->?\\s*)([A-Z]{3}((\\(T)[0-9](\\)))?)";
    private static final String PATTERN_TERMINAL = "([A-Z]{3}(\\(T)[0-9](\\)))(\\s*)?([A-Z]{3}(\\(T)[0-9](\\)))";
    /**
     * Six capitals between two whitespace characters, later read as two joined three-letter codes.
     */
    private static final String PATTERN_CONTCITY = "[\\s][A-Z]{6}[\\s]";
    private static final String PATTERN_BUS_ORG = "(?:org|Boarding)[\\s]*(?:\\:|\\\"|\\-)[\\s]*(([A-Za-z]{3,}\\s*){1,2})";
    private static final String PATTERN_BUS_DES = "(?:desn|Alight)[\\s]*(?:\\:|\\\"|\\-)[\\s]*(([A-Za-z]{3,}\\s*){1,2})";

    /**
     * The inline (?i) makes these exclusion phrases match in any case.
     */
    private static final String PATTERN_EXCLUSION_KEYWORDS = "(?i)(one\\s*\\-\\s*stop|hand\\s*\\-\\s*baggage|check\\s*\\-\\s*in|travels?\\s*-|yours?\\s*-|-\\s*yours?)";
    private static final int PATTERN_TRAIN_GROUP = 1;
    private static final int PATTERN_TRAIN_RESERVED_GROUP = 4;

    private static final int PATTERN_CONTCITY_ENDINDEX = 3;
    private static final int PATTERN_ROUTE_GROUP = 4;
    private static final int PATTERN_GENERIC_FROM_GROUP = 3;
    private static final int PATTERN_GENERIC_TO_GROUP = 8;

    /**
     * Origin and destination group numbers for the first and second alternatives of
     * PATTERN_TERMINAL_ONE; only the pair from the alternative that matched is non-null.
     */
    private static final int[] PATTERN_TERMINAL_ONE_ORIG_GROUP = {2, 10};
    private static final int[] PATTERN_TERMINAL_ONE_DEST_GROUP = {6, 14};
    private static final int PATTERN_TRAIN_DELAYED_FROM_GROUP = 1;
    private static final int PATTERN_TRAIN_DELAYED_TO_GROUP = 4;
    private static final int PATTERN_BUS_ORIG_GROUP = 1;
    private static final int PATTERN_BUS_DEST_GROUP = 4;
    private static final int PATTERN_BUS_ORG_GROUP = 1;
    private static final int PATTERN_BUS_DES_GROUP = 1;

    private static final int PATTERN_TERMINAL_ORIG_GROUP = 1;
    private static final int PATTERN_TERMINAL_DEST_GROUP = 5;
    private static final int PATTERN_TERMINAL_HYPHEN_ORIG_GROUP = 1;
    private static final int PATTERN_TERMINAL_HYPHEN_DEST_GROUP = 6;

    public static List<String> parseTicketCity(String messageBody, String msgCategory) {
        List<String> ticketCity = new ArrayList<>();
        // Calling equals on the constant means a null or unknown category falls through to the
        // empty list.
        if ("reminder_train".equals(msgCategory)) {
            return getTrainCities(messageBody);
        } else if ("reminder_bus".equals(msgCategory)) {
            return getBusCities(messageBody);
        } else if ("reminder_flight".equals(msgCategory)) {
            return getFlightCities(messageBody);
        }
        return ticketCity;
    }

    private static List<String> getTrainCities(String messageBody) {
        List<String> ticketCity = new ArrayList<>();
        //identify capitalised cities, optionally in brackets, followed by a comma
        LogEngine.d(TAG, "inside ticket city  before if");

        if (ticketCity.isEmpty()) {
            Pattern pattern = Pattern.compile(PATTERN_TRAIN);
            Matcher matcher = pattern.matcher(messageBody);
            // Uses if rather than while, so only the first match in the body is considered.
            if (matcher.find()) {
                String cityName = matcher.group(PATTERN_TRAIN_GROUP);
                LogEngine.d(TAG, "inside ticket city " + cityName);
                if (validateCity(cityName)) {
                    ticketCity.add(cityName);

                }
            }

        }

        if (ticketCity.isEmpty()) {
            String cityName = "";
            // The case-insensitive flag also lets the [A-Z] classes match lower-case letters, so
            // whole words are captured.
            Pattern pattern = Pattern.compile(PATTERN_TRAIN_DELAYED, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(messageBody);
            while (matcher.find()) {
                String from = matcher.group(PATTERN_TRAIN_DELAYED_FROM_GROUP);
                // Keeps the text before the first pipe, so "NDLS | NEW DELHI" becomes "NDLS"; the
                // pair is then joined as "NDLS-BCT".
                from = from.split("\\|")[0].trim();
                String to = matcher.group(PATTERN_TRAIN_DELAYED_TO_GROUP);
                to = to.split("\\|")[0].trim();
                cityName = from + "-" + to;
                if (validateCity(cityName)) {
                    ticketCity.add(cityName);
                }
            }
        }

        if (ticketCity.isEmpty()) {
            String cityName = "";
            Pattern pattern = Pattern.compile(PATTERN_ROUTE, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(messageBody);
            while (matcher.find()) {
                // Group 4 is the text after the ':' or '-', covering both sides and the "to" or
                // "-" between them.
                cityName = matcher.group(PATTERN_ROUTE_GROUP);
                if (validateCity(cityName)) {
                    ticketCity.add(cityName);

                }
            }
        }

        if (ticketCity.isEmpty()) {
            String from = "";
            String to = "";
            Pattern pattern = Pattern.compile(PATTERN_TRAIN_BOARDING, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(messageBody);
            // Each loop keeps the last match, so with several boarding or reserved-upto lines the
            // final one wins.
            while (matcher.find()) {
                from = matcher.group(PATTERN_TRAIN_RESERVED_GROUP);
            }
            pattern = Pattern.compile(PATTERN_RESERVED_UPTO, Pattern.CASE_INSENSITIVE);
            matcher = pattern.matcher(messageBody);
            while (matcher.find()) {
                to = matcher.group(PATTERN_TRAIN_RESERVED_GROUP);

            }

            // If neither pattern matched, "-" fails the three-character check; if only one
            // matched, that side of the dash stays empty.
            String cityName = from + "-" + to;
            LogEngine.d(TAG, "Actual Extracted City " + cityName);
            if (validateCity(cityName)) {
                ticketCity.add(cityName);
            }
        }

        if (ticketCity.isEmpty()) {
            String cityName = "";
            Pattern pattern = Pattern.compile(PATTERN_GENERIC, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(messageBody);
            while (matcher.find()) {
                // Group 3 takes a city with an optional bracketed code: "from Pune (PNQ) to Goa"
                // yields "Pune (PNQ) to Goa".
                cityName = matcher.group(PATTERN_GENERIC_FROM_GROUP) + " to " + matcher.group(PATTERN_GENERIC_TO_GROUP);
                if (validateCity(cityName)) {
                    ticketCity.add(cityName);
                }
            }

        }

        LogEngine.i(TAG, "found values of " + TAG + " Train");
        LogEngine.d(TAG, "Values found for Train : " + String.join(",", ticketCity));
        return ticketCity;
    }

    private static List<String> getBusCities(String messageBody) {
        List<String> ticketCity = new ArrayList<>();

        if (ticketCity.isEmpty()) {
            String cityName = "";
            // Bus messages try the from/to form first, with the same groups as the train routine.
            Pattern pattern = Pattern.compile(PATTERN_GENERIC, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(messageBody);
            while (matcher.find()) {
                cityName = matcher.group(PATTERN_GENERIC_FROM_GROUP) + " to " + matcher.group(PATTERN_GENERIC_TO_GROUP);
                if (validateCity(cityName)) {
                    ticketCity.add(cityName);

                }
            }

        }


        if (ticketCity.isEmpty()) {
            Pattern originPattern = Pattern.compile(PATTERN_BUS_ORG, Pattern.CASE_INSENSITIVE);
            Matcher originMatcher = originPattern.matcher(messageBody);
            Pattern destPattern = Pattern.compile(PATTERN_BUS_DES, Pattern.CASE_INSENSITIVE);
            Matcher destMatcher = destPattern.matcher(messageBody);
            // pair each boarding point with the alighting point in the same order
            while (originMatcher.find() && destMatcher.find()) {
                String cityName = originMatcher.group(PATTERN_BUS_ORG_GROUP) + " to " + destMatcher.group(PATTERN_BUS_DES_GROUP);
                if (validateCity(cityName)) {
                    ticketCity.add(cityName);
                }
            }
        }

        if (ticketCity.isEmpty()) {
            String cityName = "";
            Pattern pattern = Pattern.compile(PATTERN_BUS);
            Matcher matcher = pattern.matcher(messageBody);
            while (matcher.find()) {
                // Groups 1 and 4 each hold one or two capitalised words of three or more letters,
                // including any trailing spaces.
                cityName = matcher.group(PATTERN_BUS_ORIG_GROUP) + " - " + matcher.group(PATTERN_BUS_DEST_GROUP);
                // Filler words become spaces and nothing is trimmed: "Ticket Pune to Mumbai" gives
                // "Ticket Pune  - Mumbai" and then "  Pune  - Mumbai".
                cityName = cityName.replaceAll("(?i)(\\b(Ticket|PNR|MMT|Service)\\b)", " ");
                if (validateCity(cityName)) {
                    ticketCity.add(cityName);
                }

            }
        }

        LogEngine.i(TAG, "found values of " + TAG + " Bus");
        LogEngine.d(TAG, "Values found for Bus: " + String.join(",", ticketCity));
        return ticketCity;
    }

    private static List<String> getFlightCities(String messageBody) {
        List<String> flightCities = new ArrayList<>();
        String cityName;
        if (flightCities.isEmpty()) {
            cityName = "";
            String origin = "";
            String dest = "";
            // Codes joined by "-" or "->" with optional terminals: "BLR(T1)->DEL" becomes "BLR(T1)
            // - DEL".
            Pattern pattern = Pattern.compile(PATTERN_TERMINAL_HYPHEN);
            Matcher matcher = pattern.matcher(messageBody);
            while (matcher.find()) {
                origin = matcher.group(PATTERN_TERMINAL_HYPHEN_ORIG_GROUP);
                dest = matcher.group(PATTERN_TERMINAL_HYPHEN_DEST_GROUP);
                cityName = origin + " - " + dest;
                if (validateCity(cityName)) {
                    flightCities.add(cityName);
                }
            }
        }
        if (flightCities.isEmpty()) {
            cityName = "";
            Pattern pattern = Pattern.compile(PATTERN_CODE);
            Matcher matcher = pattern.matcher(messageBody);
            while (matcher.find()) {
                // Keeps the match as written, such as "BLR to DEL", rather than reformatting it
                // with " - ".
                cityName = matcher.group();
                if (validateCity(cityName)) {
                    flightCities.add(cityName);

                }
            }

        }

        if (flightCities.isEmpty()) {
            String origin = "";
            String dest = "";
            cityName = "";
            Pattern pattern = Pattern.compile(PATTERN_TERMINAL_ONE);
            Matcher matcher = pattern.matcher(messageBody);
            while (matcher.find()) {
                // Takes the first non-null group, which belongs to the alternative that matched:
                // "BOM DEL(T3)" gives origin "BOM" and destination "DEL(T3)".
                for (int group : PATTERN_TERMINAL_ONE_ORIG_GROUP) {
                    if (matcher.group(group) != null) {
                        origin = matcher.group(group);
                        break;
                    }
                }
                for (int group : PATTERN_TERMINAL_ONE_DEST_GROUP) {
                    if (matcher.group(group) != null) {
                        dest = matcher.group(group);
                        break;
                    }
                }
                cityName = origin + " - " + dest;
                if (validateCity(cityName)) {
                    flightCities.add(cityName);
                }
            }
        }

        if (flightCities.isEmpty()) {
            cityName = "";
            // Covers both codes with terminals and no space between them, such as
            // "BOM(T2)DEL(T3)", which the earlier pattern misses because it needs whitespace.
            Pattern pattern = Pattern.compile(PATTERN_TERMINAL);
            Matcher matcher = pattern.matcher(messageBody);
            while (matcher.find()) {
                cityName = matcher.group(PATTERN_TERMINAL_ORIG_GROUP) + " - " + matcher.group(PATTERN_TERMINAL_DEST_GROUP);
                if (validateCity(cityName)) {
                    flightCities.add(cityName);
                }
            }
        }

        if (flightCities.isEmpty()) {
            cityName = "";
            Pattern pattern = Pattern.compile(PATTERN_HYPHEN_INITIALCAPS);
            Matcher matcher = pattern.matcher(messageBody);
            while (matcher.find()) {
                cityName = matcher.group(PATTERN_HYPHEN_INICAPS_GROUP);
                // Group 2 holds the capitalised words around "to", "-" or "->"; Ticket, PNR and
                // Dep are blanked to spaces and left untrimmed.
                cityName = cityName.replaceAll("(?i)(\\b(Ticket|PNR|Dep)\\b)", " ");
                if (validateCity(cityName)) {
                    flightCities.add(cityName);

                }
            }
        }

        if (flightCities.isEmpty()) {
            cityName = "";
            Pattern pattern = Pattern.compile(PATTERN_CONTCITY);
            Matcher matcher = pattern.matcher(messageBody);
            while (matcher.find()) {
                cityName = matcher.group();
                // Drops the surrounding whitespace and splits the six letters in half: " BLRDEL "
                // becomes "BLR-DEL".
                cityName = cityName.substring(1, cityName.length() - 1);
                cityName = cityName.substring(0, 3) + "-" + cityName.substring(3);
                if (validateCity(cityName)) {
                    flightCities.add(cityName);
                }
            }
        }
        LogEngine.i(TAG, "found values of " + TAG + " Flight");
        LogEngine.d(TAG, "Values found for flight : " + String.join(",", flightCities));
        return flightCities;
    }

    private static boolean validateCity(String cityName) {
//        Reminder Entity at least contain 3 character
        if (cityName.length() < 3) {
            return false;
        }
//        Reminder includes exclusion keywords like one-stop,hand-baggage,etc
        Pattern pattern = Pattern.compile(PATTERN_EXCLUSION_KEYWORDS);
        // Any exclusion phrase anywhere in the string rejects it, so "One-stop to Delhi" is
        // dropped.
        Matcher matcher = pattern.matcher(cityName);
        return !matcher.find();
    }
}
