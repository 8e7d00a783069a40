/*
 * Holds four independent boolean flags, sensitive and vice, for an image and for a video, each
 * starting false and changed only through its own setter. No method links the image flags to the
 * video flags, so a caller must set and read each of the four separately.
 */
package com.samsung.android.alive.service.engine.contentmoderation;

public class ContentModerationResult {
    private boolean mImageSensitive = false;
    private boolean mImageVice = false;

    private boolean mVideoSensitive = false;
    private boolean mVideoVice = false;

    public void setImageSensitive(boolean isImageSensitive) {
        mImageSensitive = isImageSensitive;
    }

    public void setImageVice(boolean isImageVice) {
        mImageVice = isImageVice;
    }

    public boolean getImageSensitive() {
        return mImageSensitive;
    }

    public boolean getImageVice() {
        return mImageVice;
    }

    public void setVideoSensitive(boolean isVideoSensitive) {
        mVideoSensitive = isVideoSensitive;
    }

    public void setVideoVice(boolean isVideoVice) {
        mVideoVice = isVideoVice;
    }

    public boolean getVideoSensitive() {
        return mVideoSensitive;
    }

    public boolean getVideoVice() {
        return mVideoVice;
    }
}
