/*
 * Extracts a hospital, clinic, lab or passport-office name from a message by trying strategies in
 * order and returning once one yields a name. modifyMessage first removes dots inside letter runs
 * and after "No". The token walks also strip the dots from "Dr." and "Dt.", and they take
 * capitalised words up to the first word that is not capitalised or that ends in a comma or dot.
 * The regex fallbacks run on the normalised message and add to the shared result list. Each
 * reports success by whether that list is non-empty, and the list can come back empty.
 */
package com.samsung.android.alive.service.engine.sms.keywordextraction.parser;

import com.samsung.android.alive.service.engine.sms.keywordextraction.log.LogEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class to parse out the hospital names
 */
public class HospitalNameParser {

    private static final String TAG = HospitalNameParser.class.getSimpleName();

    /**
     * Inside the square brackets, the parentheses and bars are literal members of one character
     * class. The only capturing groups are 1 (at/in), 2 (the keyword) and 3 (the closing word or
     * dot), which updateHospitalTwo reads.
     */
    private static final String PATTERN_HOSPITAL_TWO =
            "[\\s|\\,|\\.](at|in)[\\s]+[[A-Z]+[\\s]*(\\-|\\&|\\')?[\\s]*]+(hospital|clinic|solution|solutions)[\\s]*[[A-Z0-9]+[\\s]*(\\-|\\&)?[\\s]*]+[\\s]*(with|on|at|in|\\.)[\\s]";

    /**
     * The code compiles this pattern case-insensitively, so the class matches letters of any case.
     * Group 1 covers the name plus the keyword: " at City Care Hospital." gives "City Care
     * Hospital".
     */
    private static final String PATTERN_HOSPITAL =
            "[\\s|\\,|\\.](?:at|in)[\\s]+(([[A-Z]+[\\s]*(\\-|\\&)?[\\s]*]+)(?i:hospital|clinic|solutions?|Labs?)\\b)";

    private static final int PATTERN_HOSPITAL_GROUP = 1;

    /**
     * Group 4 is the run of words after a label such as "Hospital Address: ". Groups 1 to 3 are
     * the label, the keyword and the colon or hyphen.
     */
    private static final String PATTERN_DIRECT = "((?i)(Hospital|Clinic|Center|Lab)(?:\\s*Address)?[\\s]*(\\:|\\-)[\\s]*)(([A-Z]\\w+[\\s]*)+)";

    private static final int PATTERN_DIRECT_GROUP = 4;

    /**
     * One to four capitalised words between "in"/"at" and "at"/"on". updateOther cuts the
     * two-letter ends off the match.
     */
    private static final String PATTERN_OTHER =
            "(in|at)[\\s]+([A-Z][\\w]*[\\s]*(\\-|\\&|\\.)?[\\s]*){1,4}[\\s]+(at|on)";

    /**
     * In the " at " walk, a token containing any of these strings ends the name.
     */
    private static final String[] EXCEPTIONS_TO_STOP_PARSING = new String[]{"BATCH"};

    /**
     * Group 1 is the office name up to the ". Batch" that follows it: "Passport Office Pune.
     * Batch" gives "Passport Office Pune".
     */
    private static final String PATTERN_PASSPORT =
            "((Post|Passport)[\\s]*(Office)[\\s]*([A-Za-z0-9-][\\s]*)+)(\\s*\\.\\s*Batch)";

    private static final int PATTERN_PASSPORT_GROUP = 1;

    /**
     * Only the lead-in ignores case. Group 2 is one to six words of a capital followed by
     * lower-case letters and keeps its trailing whitespace.
     */
    private static final String PATTERN_APPOINTMENT_WITH =
            "(?i:(\\byour\\s+appointment\\s+with\\s+))(([A-Z][a-z]+\\s*){1,6})";

    private static final int PATTERN_APPOINTMENT_WITH_GROUP = 2;

    /**
     * Parse hospital name from the passed message
     *
     * @param message for parsing
     */
    public static List<String> parseHospitalName(String message) {

        // Remove dots between letters of the same case
        String modifiedMsg = modifyMessage(message);

        // The dots go only in msg, because a trailing dot ends a token walk. Later regex steps use
        // modifiedMsg, where these dots remain.
        String msg = modifiedMsg.replace("Dr.", "Dr").replace("Dt.", "Dt");

        List<String> hospitalName = new ArrayList<>();
        // The check is case-sensitive. The 9 skips the length of "Hospital:", and an empty walk
        // falls through to the next strategy.
        if (msg.contains("Hospital:")) {
            int index = msg.indexOf("Hospital:");
            int hospitalNameStart = index + 9;
            String[] tokens = msg.substring(hospitalNameStart).split(" ");
            String hospName = makeHospName(tokens, false);
            if (!hospName.isEmpty()) {
                hospitalName.add(hospName.trim());
                return hospitalName;
            }
        }
        // Only the first " at " is used, and isAt turns on the stop at tokens containing the
        // exception strings.
        if (msg.contains(" at ")) {
            int index = msg.indexOf(" at ");
            int hospitalNameStart = index + 4;
            String[] tokens = msg.substring(hospitalNameStart).split(" ");
            String hospName = makeHospName(tokens, true);
            if (!hospName.isEmpty()) {
                hospitalName.add(hospName.trim());
                return hospitalName;
            }
        }
        int position = checkHospitalNameKeys(msg);
        if (position != -1) {
            String endName = msg.substring(position);
            // The keyword keeps its spelling from the message. If it ends in a comma or dot, that
            // character is removed.
            String hospitalKeyword = endName.split(" ")[0];
            // Hospital found cross-check if last letter is a . or , then remove
            if (hospitalKeyword.endsWith(",") || hospitalKeyword.endsWith(".")) {
                hospitalKeyword = hospitalKeyword.substring(0, hospitalKeyword.length() - 1);
            }
            String startName = msg.substring(0, position);
            String[] startNameTokens = startName.split(" ");
            boolean isFound = true;
            String totalHosp = "";
            // This walks backwards from the keyword, collecting capitalised words and skipping
            // empty tokens from double spaces. For "visit Apollo City Hospital, today" it collects
            // "City" and "Apollo", stops at "visit", and yields "Apollo City Hospital".
            for (int index = startNameTokens.length - 1; index >= 0 && isFound; --index) {
                String token = startNameTokens[index].trim();

                if (!token.isEmpty()) {
                    char firstChar = token.charAt(0);
                    char lastChar = token.charAt(token.length() - 1);
                    if ((firstChar >= 'A' && firstChar <= 'Z') && (!(lastChar == ',' || lastChar == '.'))) {
                        //correct word
                        totalHosp = token + " " + totalHosp;
                    } else {
                        isFound = false;
                    }
                }
            }

            if (!totalHosp.isEmpty()) {
                hospitalName.add(totalHosp.trim() + " " + hospitalKeyword);
                return hospitalName;
            }
        }
        LogEngine.d(TAG, "Extrated Hospital NamebEFORE .FIND() hospital loop 1");
        Matcher matchHospital =
                Pattern.compile(PATTERN_HOSPITAL, Pattern.CASE_INSENSITIVE).matcher(msg);
        // Only the first match is taken and there is no return here. The call at updateHospitalTwo
        // returns it, because that helper reports any non-empty list.
        if (matchHospital.find()) {
            hospitalName.add(matchHospital.group(PATTERN_HOSPITAL_GROUP));
        }

        // The labelled form is tried only when the previous pattern found nothing.
        if (hospitalName.isEmpty()) {
            matchHospital = Pattern.compile(PATTERN_DIRECT).matcher(modifiedMsg);
            if (matchHospital.find()) {
                hospitalName.add(matchHospital.group(PATTERN_DIRECT_GROUP).trim());
                return hospitalName;
            }
        }

        // Each helper adds its own match and returns true whenever the list is non-empty, so the
        // first helper that finds something ends the chain.
        if (updateHospitalTwo(modifiedMsg, hospitalName)) {
            return hospitalName;
        }
        if (updateOther(modifiedMsg, hospitalName)) {
            return hospitalName;
        }
        if (updatePassport(modifiedMsg, hospitalName)) {
            return hospitalName;
        }

        if (updateAppointmentAddr(modifiedMsg, hospitalName)) {
            return hospitalName;
        }

        LogEngine.i(TAG, "found values of HospitalNameParser");
        LogEngine.d(TAG, "Values found : " + String.join(",", hospitalName));

        return hospitalName;
    }

    /**
     * Appends capitalised tokens with a trailing space. A token ending in a comma or dot goes in
     * without that character and ends the name, and a token that is not capitalised ends it too.
     * ["City","Care","Hospital,","Pune"] gives "City Care Hospital".
     */
    private static String makeHospName(String[] tokens, Boolean isAt) {
        String hospName = "";
        for (String rawToken : tokens) {
            String token = rawToken.trim();
            if (!token.isEmpty()) {
                char firstChar = token.charAt(0);
                char lastChar = token.charAt(token.length() - 1);
                if ((firstChar >= 'A' && firstChar <= 'Z')
                        && !(isAt
                        && Arrays.stream(EXCEPTIONS_TO_STOP_PARSING)
                        .anyMatch(exception -> token.contains(exception)))) {
                    //correct word
                    if ((lastChar == ',' || lastChar == '.')) {
                        hospName += token.substring(0, token.length() - 1);
                        return hospName;
                    }
                    hospName += (token + " ");
                } else {
                    return hospName;
                }
            }
        }
        return hospName;
    }

    /**
     * "hospital" is checked before "clinic", and the result is the first occurrence's index in the
     * lower-cased copy.
     */
    private static int checkHospitalNameKeys(String userInput) {
        final String[] conditions = new String[] {"hospital", "clinic"};
        String lowerCaseInput = userInput.toLowerCase(Locale.getDefault());
        for (String condition : conditions) {
            if (lowerCaseInput.contains(condition)) {
                return lowerCaseInput.indexOf(condition);
            }
        }
        return -1;
    }

    private static String modifyMessage(String message) {
        // Remove the dot between two capital letters
        Matcher singleAlphabetMatcher = Pattern.compile("[A-Z](\\.)[A-Z]").matcher(message);
        // The matcher scans the original text while replacements go into message. Each hit
        // replaces every occurrence of that three-character text, so "M.G Road" becomes "MG Road".
        while (singleAlphabetMatcher.find()) {
            String capitalAlphabetString =
                    singleAlphabetMatcher.group().replace(".", ""); // Remove all . within
            message = message.replace(singleAlphabetMatcher.group(), capitalAlphabetString);
        }

        LogEngine.d(TAG, "Modified msg " + message);

        // Remove the dot between two lower case letters
        Matcher singleAlphabetMatcherLower =
                Pattern.compile("[a-z](\\.)[a-z]").matcher(message);
        while (singleAlphabetMatcherLower.find()) {
            String lowerCaseAlphabetString =
                    singleAlphabetMatcherLower.group().replace(".", ""); // Remove all . within
            message = message.replace(singleAlphabetMatcherLower.group(), lowerCaseAlphabetString);
        }

        LogEngine.d(TAG, "Modified msg " + message);

        // Drop the dot after "No"
        message = message.replace("No.", "No").replace("no.", "no").replace("NO.", "NO");

        return message;
    }

    private static boolean updateHospitalTwo(String msg, List<String> hospitalName) {
        Matcher matchHospital =
                Pattern.compile(PATTERN_HOSPITAL_TWO, Pattern.CASE_INSENSITIVE).matcher(msg);
        LogEngine.d(TAG, "Extrated Hospital NamebEFORE .FIND() hospital loop 1");
        if (matchHospital.find()) {
            String fullString = matchHospital.group();
            int lastCharacter;
            // lastCharacter is 1 after a closing dot. Otherwise it is the closing word's length
            // plus the whitespace after it, e.g. 3 for "on ".
            if (matchHospital.group(3).equals(".")) {
                lastCharacter = 1;
            } else {
                lastCharacter = matchHospital.group(3).length() + 1;
            }
            // The first three characters are the separator and "at"/"in". With a closing dot,
            // only the final whitespace is cut. Otherwise the closing word and the whitespace
            // after it are cut, e.g. a trailing "with " or "on ".
            String temp = fullString.substring(3, fullString.length() - lastCharacter);

            LogEngine.d(TAG, "Extrated Hospital Name " + temp);

            // The text after at/in can start with several spaces, because the pattern allows one
            // or more, so leading spaces are stripped here.
            int i = 0;
            int tempLen = temp.length();
            while (i < tempLen && temp.charAt(i) == ' ') {
                i++;
            }
            temp = temp.substring(i);
            hospitalName.add(temp);
        }
        return !hospitalName.isEmpty();
    }

    private static boolean updateOther(String msg, List<String> hospitalName) {
        Matcher matchHospital = Pattern.compile(PATTERN_OTHER).matcher(msg);
        if (matchHospital.find()) {
            LogEngine.d(TAG, "inside other if");
            String temp = matchHospital.group();
            // Cutting 2 from the front and 3 from the end removes "in"/"at" and the space plus
            // closing word: "in City Clinic at" gives "City Clinic" after trimming.
            temp = temp.substring(2, temp.length() - 3);
            hospitalName.add(temp.trim());
        }

        return !hospitalName.isEmpty();
    }

    private static boolean updatePassport(String msg, List<String> hospitalName) {
        Matcher matchHospital =
                Pattern.compile(PATTERN_PASSPORT, Pattern.CASE_INSENSITIVE).matcher(msg);

        if (matchHospital.find()) {

            // Group 1 stops before the ". Batch" part, so that part is not stored.
            String officeName = matchHospital.group(PATTERN_PASSPORT_GROUP);

            LogEngine.d(TAG, "Extracted Passport Office Name: " + officeName);

            hospitalName.add(officeName);
        }

        return !hospitalName.isEmpty();
    }

    private static boolean updateAppointmentAddr(String msg, List<String> hospitalName){
        Matcher matchHospital = Pattern.compile(PATTERN_APPOINTMENT_WITH).matcher(msg);

        if (matchHospital.find()) {
            // The name is stored untrimmed, so a trailing space from the pattern may remain.
            String address = matchHospital.group(PATTERN_APPOINTMENT_WITH_GROUP);
            LogEngine.d(TAG, "Extracted Address : " + address);
            hospitalName.add(address);
        }

        return !hospitalName.isEmpty();
    }
}
