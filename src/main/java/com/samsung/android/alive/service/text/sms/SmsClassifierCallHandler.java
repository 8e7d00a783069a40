/*
 * Classifies the message text given in arg by asking the shared SmsClassificationManager instance
 * for a category, and returns the outcome in a Bundle. Every path puts an int result_code: 300
 * when the text is null or empty, 1 together with a category string when the classifier returns a
 * non-empty type, and -1 otherwise.
 */
package com.samsung.android.alive.service.text.sms;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.samsung.android.alive.service.engine.sms.classification.SmsClassificationManager;
import com.samsung.android.alive.service.text.CallHandler;
import com.samsung.android.alive.service.text.utils.LogSvc;

public class SmsClassifierCallHandler implements CallHandler {

    private static final String TAG = "SmsClassifierCallHandler";

    @Override
    public Bundle call(Context context, String arg, Bundle extras) {
        LogSvc.i(TAG, "Handling call method");
        String type;
        Bundle bundle = new Bundle();

        // Returns early, so the classifier is never called on null or empty text.
        if (TextUtils.isEmpty(arg)) {
            LogSvc.i(TAG, "Missing message text");
            bundle.putInt("result_code", 300);
            return bundle;
        }
        String language = null;
        if (extras != null) {
            language = extras.getString("language");
        }

        SmsClassificationManager smsClassificationManager = SmsClassificationManager.getInstance(context);
        type = smsClassificationManager.classify(arg);

        // A null or empty type counts as failure, and in that case no category key is added.
        if (!TextUtils.isEmpty(type)) {
            bundle.putString("category", type);
            bundle.putInt("result_code", 1);
        } else {
            bundle.putInt("result_code", -1);
        }
        LogSvc.i(TAG, "type :" + type);
        return bundle;
    }
}
