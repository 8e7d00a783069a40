package com.samsung.android.alive.service.engine.sms.keywordextraction.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the hotel name from sms.
 * It uses 2 regex patterns to identify the hotel name :
 *  1. to find the portion of string following "at ", "for " and "property"
 *  2. to find the portion of string following "hotel name:"
 */
public class HotelNameParser extends ParserTemplate {

    private static String TAG = HotelNameParser.class.getSimpleName();
    public HotelNameParser() {
        super();
    }

    @Override
    public List<RegexUtil> setRegexUtils() {
        // Patterns are returned in this order. The integer is the group that holds the name.
        List<RegexUtil> allPatterns = new ArrayList<>();

        /**
         * <p>"(?i:at|for(\s(property|hotel\sname))?)" : a group of "at" with flag i ,"for", "for
         * property", or "for hotel name".
         * <p>"(-)?\s* : matches one hyphen(-) or zero, followed by zero or more spaces.
         * <p>"([A-Z0-9\\&\\-][\w]*(\s|\.|\,))+" : matches upper case or numeric or Sign "&" or
         * Sign "-" followed by any number of Words followed by space (or) dot character (or) comma
         */
        allPatterns.add(new RegexUtil("\\b(?i:at|for(\\s(property|hotel\\sname))?)\\s(-)?\\s*"
            + "(([A-Z0-9\\&\\-][\\w]*(\\s|\\.|\\,))+)", 4, false));
        // Group 1 is the run of words after "Hotel name:".
        allPatterns.add(new RegexUtil("(?i:Hotel\\sname:)\\s*(([A-Z0-9\\&][\\w]*(\\s|\\.|\\,))+)", 1, false));

        return allPatterns;
    }

    @Override
    public String validate(String entityName, int index) {
        // Removes every dot and comma, not only trailing ones, and then trims. "Grand Palace, "
        // becomes "Grand Palace".
        String regexString = "(\\.|\\,)";
        String processedName = entityName.replaceAll(regexString, "");
        processedName = processedName.trim();
        return processedName;
    }
}
