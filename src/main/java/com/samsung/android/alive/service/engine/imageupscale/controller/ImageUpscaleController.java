/*
 * Declares native entry points for an image upscaling engine; each call returns an int status, and
 * both shared libraries are loaded once when the class initialises.
 */
package com.samsung.android.alive.service.engine.imageupscale.controller;

import androidx.annotation.Keep;

import java.nio.ByteBuffer;

@Keep
public class ImageUpscaleController {

    public ImageUpscaleController() {
    }

    public native int detectScene(int imageWidth, int imageHeight);

    public native int upscaleImage(int imageWidth, int imageHeight, int scaleFactor, int paddingTop, int paddingBottom,
                                   int paddingLeft, int paddingRight, int sceneType);

    /**
     * Takes the input and output buffers and a model directory path; no other method here receives
     * buffers.
     */
    public native int initialise(ByteBuffer inputBuffer, ByteBuffer outputBuffer, String modelDirPath);

    public native int clean();

    @Keep
    public enum ENGINE_RESPONSE_CODE {
        /**
         * The enum declares these names in this order, so their ordinals run 0 to 7.
         */
        SUCCESS,                 // 0
        OUT_OF_MEMORY,           // 1
        INVALID_STATE,           // 2
        INVALID_ARGUMENT,        // 3
        UNKNOWN_ERROR,           // 4
        UNSUPPORTED_FORMAT,      // 5
        UNSUPPORTED_TYPE,        // 6
        SYSTEM_ERROR;            // 7

        ENGINE_RESPONSE_CODE() {
        }
    }

    static {
        // The libraries load in this order before any native method links; a missing library makes
        // loadLibrary throw UnsatisfiedLinkError.
        System.loadLibrary("AI_ZoomNet");
        System.loadLibrary("nativeZoomNet");
    }
}
