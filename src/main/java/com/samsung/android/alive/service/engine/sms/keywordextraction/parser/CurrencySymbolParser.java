package com.samsung.android.alive.service.engine.sms.keywordextraction.parser;

import java.util.ArrayList;
import java.util.List;

public class CurrencySymbolParser extends  ParserTemplate{

    @Override
    protected List<RegexUtil> setRegexUtils() {
        List<RegexUtil> regexUtils = new ArrayList<>();
        regexUtils.add(new RegexUtil("((?:Rs.?|INR))\\s*[0-9]+((,)[0-9+]+)*((\\.)[0-9+]+)*", 1, true));
        return regexUtils;
    }

    @Override
    String validate(String extracted, int index) {
        // For pattern index 0 the extracted text is replaced by "INR". Any other index is returned
        // unchanged.
        if(index == 0){
            return "INR";
        }
        return extracted;
    }
}
