/*
 * Holds a VideoContentModerator built in the constructor and passes calls through: init gives it
 * the stored context, deInit releases it, and evaluateVideo forwards the path, frame rate and
 * media URI unchanged and returns the engine's result.
 */
package com.samsung.android.alive.service.privacy.service.tasks;

import android.content.Context;
import android.net.Uri;

import com.samsung.android.alive.service.engine.contentmoderation.ContentModerationResult;
import com.samsung.android.alive.service.engine.contentmoderation.VideoContentModerator;

/**
 * Wrapper class for VideoContentModerator
 */
public class VideoContentModeratorWrapper {

    public VideoContentModeratorWrapper(Context context) {
        mContext = context;
        mVideoContentModerator = new VideoContentModerator();
    }

    private Context mContext;

    private VideoContentModerator mVideoContentModerator;

    public void init() {
        mVideoContentModerator.init(mContext);
    }

    public void deInit() {
        mVideoContentModerator.deInit();
    }

    public ContentModerationResult evaluateVideo(String path, int frameRate, Uri fileMediaUri) {
        return mVideoContentModerator.evaluateVideo(path, frameRate, fileMediaUri);
    }
}
