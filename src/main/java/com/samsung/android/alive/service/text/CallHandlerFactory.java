/*
 * Maps a call method name to a handler, making a new instance on each lookup. It returns null for
 * unknown names, and TextProvider turns that null into result code -4.
 */
package com.samsung.android.alive.service.text;

import com.samsung.android.alive.service.sdk.common.text.AsTextProviderContract;
import com.samsung.android.alive.service.text.sms.SmsClassifierCallHandler;
import com.samsung.android.alive.service.text.sms.SmsKeywordExtractorCallHandler;

public class CallHandlerFactory {

    public static CallHandler getHandler(String method) {
        // A switch on a String throws NullPointerException when method is null, before any case is
        // tried.
        switch (method) {
            case AsTextProviderContract.Methods.SMS_KEYWORD_EXTRACTION:
                return new SmsKeywordExtractorCallHandler();

            case AsTextProviderContract.Methods.SMS_CLASSIFICATION:
                return new SmsClassifierCallHandler();

            default:
                // Null here is what makes TextProvider log an error and answer with -4 instead of
                // delegating.
                return null;
        }
    }
}
