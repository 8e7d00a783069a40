package com.samsung.android.alive.service.engine.contentmoderation;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

/**
 * Evaluates a video from frames taken across its duration: the filtering model picks the frames
 * worth a look, and those are checked for sensitive and social (vice) content. stopRefresh() ends
 * an evaluation in progress, or the next one before init, which then returns what it found so far.
 */
public class VideoContentModerator {
    private static final String TAG = "VideoContentModerator";

    /** One frame is taken for each second of the video. */
    private static final long FRAME_INTERVAL_US = 1_000_000L;

    private static volatile boolean sStopRequested = false;

    private FilterFrames mFilterFrames;
    private SensitiveContentDetection mSensitiveContentDetection;
    private Context mContext;
    private boolean mIsInit = false;

    public static void stopRefresh() {
        LogEngine.i(TAG, "stopRefresh");
        sStopRequested = true;
    }

    public void init(Context context) {
        mContext = context;
        mFilterFrames = new FilterFrames();
        mFilterFrames.init(context);
        mSensitiveContentDetection = new SensitiveContentDetection();
        mSensitiveContentDetection.init(context);
        sStopRequested = false;
        mIsInit = true;
    }

    public void deInit() {
        if (!mIsInit)
            return;

        mFilterFrames.deInit();
        mSensitiveContentDetection.deInit();
        mIsInit = false;
    }

    /**
     * @param path            the video's file path, used when the uri is null
     * @param durationSeconds the video's duration in seconds
     * @param uri             the video's MediaStore uri
     */
    public ContentModerationResult evaluateVideo(String path, int durationSeconds, Uri uri) {
        ContentModerationResult result = new ContentModerationResult();
        result.setVideoSensitive(false);
        result.setVideoVice(false);
        if (!mIsInit) {
            LogEngine.i(TAG, "Init not done");
            return result;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri != null) {
                retriever.setDataSource(mContext, uri);
            } else {
                retriever.setDataSource(path);
            }
            for (int second = 0; second <= durationSeconds && !sStopRequested; second++) {
                Bitmap frame = retriever.getFrameAtTime(second * FRAME_INTERVAL_US,
                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (frame == null || !mFilterFrames.isFramePrivate(frame)) {
                    continue;
                }
                if (!result.getVideoSensitive() && mSensitiveContentDetection.isPrivateImage(frame, true)) {
                    result.setVideoSensitive(true);
                }
                if (!result.getVideoVice() && mSensitiveContentDetection.isSocialImage(frame)) {
                    result.setVideoVice(true);
                }
                if (result.getVideoSensitive() && result.getVideoVice()) {
                    break;
                }
            }
        } catch (Exception e) {
            LogEngine.e(TAG, "evaluateVideo failed: " + e.getMessage());
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                LogEngine.e(TAG, "release failed: " + e.getMessage());
            }
        }
        return result;
    }
}
