package com.samsung.android.alive.service.engine.imageupscale.controller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/**
 * Stands in for the device's upscale engine (the native libraries AI_ZoomNet and nativeZoomNet
 * behind ImageUpscaleController) under Robolectric: its static library load does nothing, and
 * its native methods are plain Java. Tiles are RGBA, 4 bytes a pixel, row after row; the
 * arguments come in the order ImageUpscale passes them.
 */
@Implements(value = ImageUpscaleController.class, isInAndroidSdk = false)
public class ShadowImageUpscaleController {

    private static final int SUCCESS = 0;
    private static final int INVALID_ARGUMENT = 3;
    /** Scene types: mean brightness of the tile in this many bands (0 darkest). */
    private static final int SCENE_BANDS = 4;

    private ByteBuffer mInput;
    private ByteBuffer mOutput;
    private String mModelDir;

    @Implementation
    protected static void __staticInitializer__() {
        // No library to load.
    }

    @Implementation
    protected int initialise(ByteBuffer inputBuffer, ByteBuffer outputBuffer, String modelDirPath) {
        mInput = inputBuffer;
        mOutput = outputBuffer;
        mModelDir = modelDirPath;
        return SUCCESS;
    }

    /** Called as detectScene(imageWidth, imageHeight). */
    @Implementation
    protected int detectScene(int width, int height) {
        int bytes = Math.min(width * height * 4, mInput.capacity());
        long sum = 0;
        for (int i = 0; i + 3 < bytes; i += 4) {
            sum += (mInput.get(i) & 0xff) + (mInput.get(i + 1) & 0xff) + (mInput.get(i + 2) & 0xff);
        }
        int pixels = bytes / 4;
        long mean = pixels == 0 ? 0 : sum / (3L * pixels);
        return (int) Math.min(SCENE_BANDS - 1, mean * SCENE_BANDS / 256);
    }

    /**
     * Called as upscaleImage(imageWidth, imageHeight, scaleFactor, paddingTop, paddingBottom,
     * paddingLeft, paddingRight, sceneType): drops the padding and repeats each pixel
     * scale x scale times into the output buffer.
     */
    @Implementation
    protected int upscaleImage(int width, int height, int scale, int top, int bottom, int left,
                               int right, int sceneType) {
        int inW = width - left - right;
        int inH = height - top - bottom;
        if ((long) inW * inH * scale * scale * 4 > mOutput.capacity()) {
            return INVALID_ARGUMENT;
        }
        int outW = inW * scale;
        for (int y = 0; y < inH * scale; y++) {
            for (int x = 0; x < outW; x++) {
                int from = ((top + y / scale) * width + left + x / scale) * 4;
                int to = (y * outW + x) * 4;
                for (int c = 0; c < 4; c++) {
                    mOutput.put(to + c, mInput.get(from + c));
                }
            }
        }
        return SUCCESS;
    }

    @Implementation
    protected int clean() {
        mInput = null;
        mOutput = null;
        mModelDir = null;
        return SUCCESS;
    }
}
