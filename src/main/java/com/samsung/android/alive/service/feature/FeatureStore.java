/*
 * Keeps a fixed registry of supported features and their versions, built once when the class is
 * loaded, and answers availability queries as a Bundle.
 */
package com.samsung.android.alive.service.feature;

import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class FeatureStore {
    /**
     * Filled only in the static initializer and never changed afterwards, so later lookups only
     * read it.
     */
    private static final Map<String, Feature> mFeatureMap;
    private static final String TAG = "FeatureStore";

    static {
        mFeatureMap = new HashMap<>();

        Feature imageUpscale = new Feature("image_upscale",
                1.0f);
        mFeatureMap.put(imageUpscale.getFeatureName(), imageUpscale);

        Feature faceDetectionFeature = new Feature("privacy_suggestions_faces",
                1.0f);
        mFeatureMap.put(faceDetectionFeature.getFeatureName(), faceDetectionFeature);

        Feature ocrFeature = new Feature("privacy_suggestions_sensitive",
                2.0f);
        mFeatureMap.put(ocrFeature.getFeatureName(), ocrFeature);

        Feature smsDetectionFeature = new Feature("sms_classification",
                1.5f);
        mFeatureMap.put(smsDetectionFeature.getFeatureName(), smsDetectionFeature);

        Feature smsExtractionFeature = new Feature("sms_keyword_extraction",
                1.5f);
        mFeatureMap.put(smsExtractionFeature.getFeatureName(), smsExtractionFeature);
    }

    /**
     * The Bundle always carries feature_name and available, while version is set only for known
     * names. For example, sms_classification yields available true and version 1.5, and an unknown
     * or null name yields available false with no version.
     */
    public static Bundle getFeature(String featureName) {
        Bundle bundle = new Bundle();
        bundle.putString("feature_name", featureName);
        if (mFeatureMap.containsKey(featureName)) {
            bundle.putBoolean("available", true);
            bundle.putFloat("version", mFeatureMap.get(featureName).getVersion());
        } else {
            bundle.putBoolean("available", false);
        }
        // When version is absent, getFloat returns 0.0, so unknown features log a version of 0.0.
        Log.i(TAG, "Feature :" + bundle.getString("feature_name") +
                " Available :" + bundle.getBoolean("available") +
                " Version :" + bundle.getFloat("version"));
        return bundle;
    }
}
