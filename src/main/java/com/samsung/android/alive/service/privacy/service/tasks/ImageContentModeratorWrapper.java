/*
 * Wraps an ImageContentModerator for callers that hold a Context: the constructor builds the
 * engine, init gives it the stored context, each of the three checks asks it one question about a
 * bitmap, and deInit releases it. The test-only setter swaps the engine, so it should run before
 * init, because init and deInit act on whichever engine is held at that moment.
 */
package com.samsung.android.alive.service.privacy.service.tasks;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.samsung.android.alive.service.engine.contentmoderation.ImageContentModerator;

/**
 * Wrapper class for ImageContentModerator
 */
public class ImageContentModeratorWrapper {

    public ImageContentModeratorWrapper(Context context) {
        mContext = context;
        mImageContentModerator = new ImageContentModerator();
    }

    private Context mContext;

    private ImageContentModerator mImageContentModerator;

    public void init() {
        mImageContentModerator.init(mContext);
    }

    public void deInit() {
        mImageContentModerator.deInit();
    }

    @RestrictTo(RestrictTo.Scope.TESTS)
    public void setImageContentModerator(ImageContentModerator imageContentModerator) {
        this.mImageContentModerator = imageContentModerator;
    }

    public boolean isSensitive(@NonNull Bitmap bitmap) {
        if(bitmap == null) {
            return false;
        }
        return mImageContentModerator.isPrivateImage(bitmap);
    }

    public boolean isSocial(@NonNull Bitmap bitmap) {
        if(bitmap == null) {
            return false;
        }
        return mImageContentModerator.isSocialImage(bitmap);
    }

    public boolean isCard(@NonNull Bitmap bitmap) {
        if(bitmap == null) {
            return false;
        }
        return mImageContentModerator.isCardImage(bitmap);
    }
}
