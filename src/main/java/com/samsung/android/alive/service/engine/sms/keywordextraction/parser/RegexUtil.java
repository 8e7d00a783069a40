/*
 * Holds one regex, the capture group to return from each match and a case flag, which
 * ParserTemplate.parse reads directly.
 */
package com.samsung.android.alive.service.engine.sms.keywordextraction.parser;

public class RegexUtil {
    String regexString;
    Integer groupNum;
    boolean caseInsensitive;

    public RegexUtil(String regexString, int groupNum, boolean caseInsensitive){
        this.regexString = regexString;
        // The int is boxed into the Integer field, and parse unboxes it again when calling
        // Matcher.group.
        this.groupNum = groupNum;
        this.caseInsensitive = caseInsensitive;
    }
}
