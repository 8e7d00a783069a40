/*
 * Handles the upscale sub-commands createSession, performUpscale and endSession for the content
 * provider. It keeps the one session obtained from the process-wide ImageUpscale, so later
 * commands in the same process reach it. createSession must come first; the other two do nothing
 * and return null until a session is stored.
 */
package com.samsung.android.alive.service.image.imageupscale;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.SharedMemory;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

/**
 * Provider for ImageUpscale
 */
public class ImageUpscaleProvider {
    private static final String TAG = "ImageUpscaleProvider [UPSCALE]";
    private static volatile ImageUpscaleProvider sInstance;
    private ImageUpscale.ImageUpscaleSession mUpscaleSession = null;

    private ImageUpscaleProvider() {
    }

    /**
     * Gets instance.
     *
     * @return the instance
     */
    public static ImageUpscaleProvider getInstance() {
        if (sInstance == null) {
            synchronized (ImageUpscaleProvider.class) {
                if (sInstance == null) {
                    sInstance = new ImageUpscaleProvider();
                }
            }
        }
        return sInstance;
    }

    /**
     * Handle call bundle.
     *
     * @param context  the context
     * @param arg      the arg
     * @param argument the argument
     * @return the bundle
     */
    @SuppressLint("NewApi")
    @Nullable
    public Bundle handleCall(@NonNull Context context, @Nullable String arg,
                             @Nullable Bundle argument) {

        Log.d(TAG, "handleCall : " + arg);

        Bundle result = null;

        // A null arg is mapped to the empty string so the switch does not throw; it falls to
        // default and returns null.
        switch (arg == null ? "" : arg) {
            case "createSession":
                try {
                    mUpscaleSession = getImageUpscaleSession(context);
                    // When engine setup fails, createSession returns null, so indexing it throws,
                    // the exception is caught, and the caller gets null. Only the read and write
                    // memories are returned, not the metadata one.
                    SharedMemory[] sharedMemories = mUpscaleSession.createSession(argument);
                    result = new Bundle();
                    result.putParcelable("readMemory", sharedMemories[0]);
                    result.putParcelable("writeMemory", sharedMemories[1]);
                } catch (Exception e) {
                    Log.e(TAG, "handleCall: createSession :: Exception ", e);
                    result = null;
                }
                break;
            case "performUpscale":
                try {
                    if (mUpscaleSession != null) {
                        mUpscaleSession.sendSignal(argument);
                        // sendSignal updates the argument in place, and it is returned as the
                        // result: with upscaled sizes, with the scene type, or emptied on failure.
                        result = argument;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "handleCall: sendSignal :: Exception ", e);
                }
                break;
            case "endSession":
                try {
                    if (mUpscaleSession != null) {
                        mUpscaleSession.endSession();
                        // The field keeps the ended session; a later createSession replaces it
                        // with the session of a newly built ImageUpscale.
                        result = argument;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "handleCall: endSession :: Exception ", e);
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Gets session.
     *
     * @param context the context
     * @return the upscale session
     */
    @SuppressLint("NewApi")
    public ImageUpscale.ImageUpscaleSession getImageUpscaleSession(@NonNull Context context) {

        Log.d(TAG, "getImageUpscaleSession : ");

        // getDir creates the private directory if needed; its path takes effect only when
        // ImageUpscale has no live instance.
        File upScaleDirectory = context.getDir(ImageUpscale.DIR_NAME, Context.MODE_PRIVATE);

        ImageUpscale upscale = ImageUpscale.getInstance(upScaleDirectory.getAbsolutePath());
        return upscale.getSession();
    }
}
