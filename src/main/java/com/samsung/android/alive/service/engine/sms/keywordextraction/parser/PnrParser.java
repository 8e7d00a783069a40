package com.samsung.android.alive.service.engine.sms.keywordextraction.parser;

import com.samsung.android.alive.service.engine.sms.keywordextraction.log.LogEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @brief Class to extract PNR from message text.
 *
 */
public class PnrParser {

    private static final String TAG = "PnrParser";

    // EX: "pnr no. LW513650 is confirmed for WL/2/BOG on 04-Nov-2017 for AKOLA-BHUSAVAL from NANDED JN on Train 12620, S11, 04".
    private static final int PATTERN_ALL_GROUP = 1;

    /**
     * The R is optional, so "PN" alone also starts a match. A colon is required here, and group 1
     * takes four or more word characters.
     */
    private static final String PATTERN_PNR_COLON = "(?:PNR?|pnr)[\\s]*(?:No?|No.|number|number.)*[\\s]*:[\\s]*([\\w]{4,})";
    private static final String PATTERN_PNR =
            "(?:PNR?|pnr)[\\s]*(?:number|number.|No?|No.)*[\\s]*(?:is?|-|:)*[\\s]*([\\w]{4,})";
    /**
     * Group 1 takes one to twelve letters or digits after "is" and its spaces.
     */
    private static final String PATTERN_INDIRECT =
            "(?:pnr)[\\s]*(?:number|numbers|num|no.|nos|nos.|num.|no)?[\\s]*(?:[\\,\\@\\-\\:\\.\\(\\)A-Za-z0-9\\s])*" +
                    "(?:is)(?:\\s)+([0-9A-Z]{1,12})";

    /**
     * @brief API to parse PNR number.
     *
     * @param msg Complete message body (as a string) from which PNR needs to be extracted.
     * @return Extracted list of PNRs (as strings) from the message body.
     */
    public static List<String> parsePnr(String msg) {

        // Three patterns in priority order. A later one runs only when the earlier ones found
        // nothing, and every match of the first pattern that finds any is kept.
        List<String> pnrFromMessage = new ArrayList<>();

        //PNR_COLON PNR keyword followed by a ':' then alphanumeric
        Pattern pattern = Pattern.compile(PATTERN_PNR_COLON, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(msg);

        while (matcher.find())           //Can match multiple times. Use group instead of group(0).
            pnrFromMessage.add(matcher.group(PATTERN_ALL_GROUP));

        if(pnrFromMessage.isEmpty()){   // PNR_NO pnr keyword followed by a number or alphabet of length >=4

            pattern = Pattern.compile(PATTERN_PNR, Pattern.CASE_INSENSITIVE);
            matcher = pattern.matcher(msg);

            while (matcher.find()) {          //Can match multiple times. Use group instead of group(0).
                pnrFromMessage.add(matcher.group(PATTERN_ALL_GROUP));
            }
        }
        if(pnrFromMessage.isEmpty()){   // PATTERN_INDIRECT pnr keyword followed by some tokens, then 'is' and the number or alphabet

            pattern = Pattern.compile(PATTERN_INDIRECT, Pattern.CASE_INSENSITIVE);
            matcher = pattern.matcher(msg);

            while (matcher.find())           //Can match multiple times. Use group instead of group(0).
                pnrFromMessage.add(matcher.group(PATTERN_ALL_GROUP));
        }
        LogEngine.i(TAG, "found values of PNRParser");
        // Unlike OtpParser, this writes the extracted values themselves to the debug log.
        LogEngine.d(TAG, "Values found : " + String.join(",",pnrFromMessage));

        return pnrFromMessage;
    }
}
