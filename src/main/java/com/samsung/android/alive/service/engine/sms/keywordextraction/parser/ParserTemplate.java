package com.samsung.android.alive.service.engine.sms.keywordextraction.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @brief Abstract Class (Parser Template) for filtering data from given sms body.
 *
 */
public abstract class ParserTemplate {

    /**
     * @brief Abstract method providing the regex patterns, in order of priority, used for filtering data from sms body.
     * To make a parser for any new information, this method needs to be overridden.
     *
     * @return list of regex patterns with their group number and case sensitivity
     */
    protected abstract List<RegexUtil> setRegexUtils();

    /**
     * @brief validation method of the extracted field from sms body.
     *
     * @param extractedField the field block extracted from the input msg according to their regex pattern.
     * @param index index of the regexUtil from which the given extractedField was extracted.
     * @return the extracted field itself or after necessary modification
     */
    abstract String validate(String extractedField, int index);

    /**
     * @brief main extraction method to be used in java program to extract the text fields from given sms body.
     * To implement it for new data types, setRegexUtils and validate need to be overridden
     *
     * @param msg text message from where the data to be filtered
     * @return list of all filtered and valid information from msg
     */
    public List<String> parse(String msg) {
        // Patterns are tried in list order, and scanning stops at the first match that validate
        // accepts, so the result holds at most one value. A null from validate rejects only that
        // match, and the search goes on.
        List<String> listTokens = new ArrayList<>();
        // Called on every parse, and each pattern is compiled again on each call.
        List<RegexUtil> regexList = setRegexUtils();
        int i = 0;
        while (listTokens.isEmpty() && i < regexList.size()) {
            Matcher matcher;
            if(regexList.get(i).caseInsensitive)
                matcher = Pattern.compile(regexList.get(i).regexString, Pattern.CASE_INSENSITIVE).matcher(msg);
            else
                matcher = Pattern.compile(regexList.get(i).regexString).matcher(msg);
            while (matcher.find() && listTokens.isEmpty()) {
                // groupNum must exist in the pattern, or group throws IndexOutOfBoundsException.
                // An optional group that took no part yields null, which is passed on to validate.
                String tempField = matcher.group(regexList.get(i).groupNum);
                tempField = validate(tempField, i);
                if (tempField != null)
                    listTokens.add(tempField);
            }
            i++;
        }
        return listTokens;
    }
}
