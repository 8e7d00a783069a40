/*
 * Gives the template one regex that captures the policy text after an "Online Cancellation Policy"
 * heading, and trims each extracted value.
 */
package com.samsung.android.alive.service.engine.sms.keywordextraction.parser;

import java.util.ArrayList;
import java.util.List;

public class OnlineCancellationPolicy extends ParserTemplate {
    private static String TAG = "OnlineCancellationPolicy";
    @Override
    public List<RegexUtil> setRegexUtils() {
        List<RegexUtil> regexUtil = new ArrayList<>();

        // The capture stops at the first period. For example, "Online Cancellation Policy: Free
        // till 2 hrs." captures " Free till 2 hrs" with its leading space.
        regexUtil.add(new RegexUtil("(?:Online\\sCancellation\\sPolicy(?:\\sfor\\syour\\sbooking)?)\\s*:?([\\w\\-\\s\\/\\,\\%\\:\\(\\)]+)\\.", 1, true));

        return regexUtil;
    }

    /**
     * Trims the extracted text.
     * @param value is extracted text from parser
     */
    @Override
    public String validate(String value, int index) {
        return value.trim();
    }
}
