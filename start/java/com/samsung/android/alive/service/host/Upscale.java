/*
 * Runs the calling side of the image provider's upscale protocol for one PNG. It opens a session
 * sized for the output and copies the picture into the session's read memory as RGBA bytes. It
 * then calls performUpscale twice: once with scale -1, reading back the scene type, and once with
 * the real scale and that scene type. It reads the result from write memory into a PNG. The whole
 * picture is a single tile with zero padding.
 */
package com.samsung.android.alive.service.host;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.SharedMemory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The start's `upscale IN.png SCALE OUT.png`: the calling app's side of the upscale protocol of
 * ImageProvider (createSession, performUpscale for the scene type, then for the tile, endSession),
 * the whole picture being one tile of RGBA bytes.
 */
final class Upscale {

    private static final Uri IMAGE = Start.authority("com.samsung.android.alive.service.image");

    private Upscale() {
    }

    static void run(Context context, List<String> w) throws Exception {
        BufferedImage in = ImageIO.read(new File(w.get(1)));
        int scale = Integer.parseInt(w.get(2));
        int width = in.getWidth();
        int height = in.getHeight();
        ContentResolver resolver = context.getContentResolver();

        Bundle create = new Bundle();
        // The capacity covers the scaled output: a 100x50 picture at scale 2 asks for 100*50*4*2*2
        // = 80000 bytes.
        create.putInt("capacity", width * height * 4 * scale * scale);
        Bundle session = resolver.call(IMAGE, "upscaleImage", "createSession", create);
        if (session == null) {
            Start.OUT.println("createSession failed");
            return;
        }
        SharedMemory readMemory = session.getParcelable("readMemory", SharedMemory.class);
        SharedMemory writeMemory = session.getParcelable("writeMemory", SharedMemory.class);
        // Once a session exists, endSession runs in finally, even after a failed upscale. A failed
        // createSession returns above and never calls it.
        try {
            ByteBuffer read = readMemory.mapReadWrite();
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int argb = in.getRGB(x, y);
                    // Reorders the packed ARGB int into R, G, B, A bytes; each cast keeps the low
                    // eight bits of its shift.
                    read.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb)
                            .put((byte) (argb >>> 24));
                }
            }
            SharedMemory.unmap(read);

            // This first call passes scale -1 and reads back only sceneType, which the second call
            // passes on.
            Bundle scene = resolver.call(IMAGE, "upscaleImage", "performUpscale",
                    tile(width, height, -1, 0));
            int sceneType = scene.getInt("sceneType");
            Start.OUT.println("sceneType=" + sceneType);

            Bundle result = resolver.call(IMAGE, "upscaleImage", "performUpscale",
                    tile(width, height, scale, sceneType));
            if (result == null || result.isEmpty()) {
                Start.OUT.println("upscale failed");
                return;
            }
            int outWidth = result.getInt("imageWidth");
            int outHeight = result.getInt("imageHeight");
            ByteBuffer written = writeMemory.mapReadOnly();
            BufferedImage out = new BufferedImage(outWidth, outHeight, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < outHeight; y++) {
                for (int x = 0; x < outWidth; x++) {
                    // Reverses the packing above, masking each byte with 0xff so sign extension
                    // does not spill into the other channels.
                    out.setRGB(x, y, (written.get() & 0xff) << 16 | (written.get() & 0xff) << 8
                            | (written.get() & 0xff) | (written.get() & 0xff) << 24);
                }
            }
            SharedMemory.unmap(written);
            ImageIO.write(out, "png", new File(w.get(3)));
            Start.OUT.println("wrote " + w.get(3) + " " + outWidth + "x" + outHeight);
        } finally {
            resolver.call(IMAGE, "upscaleImage", "endSession", new Bundle());
            Start.OUT.println("session ended");
        }
    }

    private static Bundle tile(int width, int height, int scale, int sceneType) {
        Bundle tile = new Bundle();
        tile.putInt("imageWidth", width);
        tile.putInt("imageHeight", height);
        // imageSize is the unscaled byte count at 4 bytes a pixel.
        tile.putInt("imageSize", width * height * 4);
        tile.putInt("scaleFactor", scale);
        tile.putIntArray("imagePadding", new int[4]);
        tile.putInt("sceneType", sceneType);
        return tile;
    }
}
