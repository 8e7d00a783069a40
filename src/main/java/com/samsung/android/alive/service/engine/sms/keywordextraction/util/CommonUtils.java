/*
 * Runs one parser over the SMS text and keeps only its first result, so each caller gets a single
 * string or null.
 */
package com.samsung.android.alive.service.engine.sms.keywordextraction.util;

import com.samsung.android.alive.service.engine.sms.keywordextraction.parser.ContactNumParser;
import com.samsung.android.alive.service.engine.sms.keywordextraction.parser.CreditCardDueParser;

import java.util.List;

/**
 * Extractions that several category utils share; each gives the first match, or null.
 */
public class CommonUtils {

    public static String getContactNumber(String sms) {
        return first(ContactNumParser.parseContactNum(sms));
    }

    public static String getCardDueDetails(String sms, String type) {
        return first(CreditCardDueParser.parseCreditCardNumber(sms, type));
    }

    /**
     * Null and an empty list both give null, so a caller needs only one null check for "no match".
     */
    private static String first(List<String> values) {
        return values == null || values.isEmpty() ? null : values.get(0);
    }
}
