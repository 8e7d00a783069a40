/*
 * Puts calls into SensitiveContentDetection behind an init flag and a null check, returning false
 * for a null bitmap or before init. init creates and initializes the detector, deInit releases it
 * once, and each isXImage method forwards to the matching detector method.
 */
package com.samsung.android.alive.service.engine.contentmoderation;

import android.content.Context;
import android.graphics.Bitmap;

public class ImageContentModerator {
    private static final String TAG = "ImageContentModerator";

    private SensitiveContentDetection mSensitiveContentDetection;

    private boolean mIsInit = false;

    public void init(Context context) {
        // The flag is set before the detector's own init runs, so it records only that init was
        // called.
        mIsInit = true;
        mSensitiveContentDetection = new SensitiveContentDetection();
        mSensitiveContentDetection.init(context);
    }

    public void deInit() {
        // A repeated deInit, or one called before init, returns without touching the detector.
        if (!mIsInit)
            return;

        mSensitiveContentDetection.deInit();
        mIsInit = false;
    }

    public boolean isPrivateImage(Bitmap bitmap) {
        LogEngine.i(TAG, "isPrivateImage");
        if (bitmap == null || !mIsInit) {
            LogEngine.i(TAG, "Invalid Bitmap or Init not done");
            return false;
        }

        return mSensitiveContentDetection.isPrivateImage(bitmap, true);
    }

    public boolean isSocialImage(Bitmap bitmap) {
        LogEngine.i(TAG, "isSocialImage");
        if (bitmap == null || !mIsInit) {
            LogEngine.i(TAG, "Invalid Bitmap or Init not done");
            return false;
        }

        return mSensitiveContentDetection.isSocialImage(bitmap);
    }

    public boolean isCardImage(Bitmap bitmap) {
        LogEngine.i(TAG, "isCardImage");
        if (bitmap == null || !mIsInit) {
            LogEngine.i(TAG, "Invalid Bitmap or Init not done");
            return false;
        }

        return mSensitiveContentDetection.isCardImage(bitmap);
    }
}
