/*
 * Extracts keywords from message text, using a received time and a category taken from extras, and
 * returns them in a Bundle under keywords with result_code 1. When the text or the category is
 * missing, the Bundle holds only result_code 300. The Context entry point builds a new
 * SmsKeywordExtractionManager on each call and passes it to the public overload, which also
 * accepts a manager supplied by the caller.
 */
package com.samsung.android.alive.service.text.sms;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.samsung.android.alive.service.engine.sms.keywordextraction.SmsKeywordExtractionManager;
import com.samsung.android.alive.service.text.CallHandler;
import com.samsung.android.alive.service.text.utils.LogSvc;

import java.util.HashMap;

public class SmsKeywordExtractorCallHandler implements CallHandler {

    private static final String TAG = "SmsKeywordExtractorCallHandler";

    @Override
    public Bundle call(Context context, String arg, Bundle extras) {
        LogSvc.i(TAG, "Handling call method");

        SmsKeywordExtractionManager smsKeywordExtractionManager =
                new SmsKeywordExtractionManager(context);

        return call(arg, extras, smsKeywordExtractionManager);
    }

    public Bundle call(String msgText, Bundle extras, SmsKeywordExtractionManager smsKeywordExtractionManager) {
        Bundle bundle = new Bundle();

        // Missing extras are handled like missing mandatory fields
        if (extras == null) {
            // With Bundle.EMPTY the reads below fall back to defaults: 0 for the time and null for
            // the category, so the check that follows returns 300.
            extras = Bundle.EMPTY;
        }
        long received = extras.getLong("msg_received_time");
        String msgCategory = extras.getString("category");

        if (TextUtils.isEmpty(msgText) || TextUtils.isEmpty(msgCategory)) {
            LogSvc.i(TAG, "Missing mandatory fields text");
            bundle.putInt("result_code", 300);
            return bundle;
        }

        // The map is stored with putSerializable, which works because HashMap is Serializable; the
        // size() call below needs a non-null map from the manager.
        HashMap msgKeywords = smsKeywordExtractionManager.extractMessageKeywords(msgText, received, msgCategory);
        bundle.putSerializable("keywords", msgKeywords);
        bundle.putInt("result_code", 1);
        LogSvc.i(TAG, "Keywords count :" + msgKeywords.size());
        return bundle;
    }
}
