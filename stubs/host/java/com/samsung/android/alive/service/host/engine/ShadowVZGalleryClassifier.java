/*
 * Stand-in for the document classifier's device library (VZGalleryClassifier's static
 * System.loadLibrary and its native methods), as a Robolectric shadow. A picture is a document
 * (1) when it is mostly blue: its mean blue is over one half and over its mean red plus green.
 * The model version is the first line of the model bytes.
 */
package com.samsung.android.alive.service.host.engine;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import peltenor.atl.vzimageclassifier.VZGalleryClassifier;

@Implements(VZGalleryClassifier.class)
public class ShadowVZGalleryClassifier {

    private boolean mInit;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected String initJni(ByteBuffer buf, int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = buf.get(i);
        }
        mInit = true;
        return new String(bytes, StandardCharsets.UTF_8).split("\n")[0].trim();
    }

    @Implementation
    protected void deinitJni() {
        mInit = false;
    }

    @Implementation
    protected int getInitStatus() {
        return mInit ? 1 : 0;
    }

    /**
     * imgData holds the bytes of an ARGB_8888 bitmap's pixels: RGBA on a device; this host's
     * graphics may lay them out BGRA, so the red byte is found from a red pixel.
     */
    @Implementation
    protected int getTagsFromBufferJni(ByteBuffer imgData, int height, int width, int format) {
        ByteBuffer probe = ByteBuffer.allocate(4);
        Bitmap.createBitmap(new int[]{Color.RED}, 1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(probe);
        int redByte = probe.get(0) == (byte) 0xFF ? 0 : 2;
        double[] sums = new double[3];
        int pixels = imgData.capacity() / 4;
        for (int i = 0; i < pixels; i++) {
            for (int channel = 0; channel < 3; channel++) {
                sums[channel] += (imgData.get(4 * i + channel) & 0xFF) / 255.0;
            }
        }
        double red = sums[redByte] / pixels;
        double green = sums[1] / pixels;
        double blue = sums[2 - redByte] / pixels;
        return blue > 0.5 && blue > red + green ? 1 : 0;
    }
}
