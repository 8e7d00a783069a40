/*
 * Drives the image provider's upscale session through resolver calls. createSession returns shared
 * memory regions for reading and writing. performUpscale with scale -1 reports a scene type, and
 * with a positive scale it writes the enlarged tile into the write memory. Other tests cover a
 * tile too big for the session and a call made after endSession.
 */
package com.samsung.android.alive.service.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.os.SharedMemory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class ImageProviderTest {

    private static final String AUTHORITY = "com.samsung.android.alive.service.image";
    private static final Uri URI = Uri.parse("content://" + AUTHORITY);
    /**
     * Each colour is one RGBA pixel of four bytes.
     */
    private static final byte[] RED = {(byte) 255, 0, 0, (byte) 255};
    private static final byte[] BLUE = {0, 0, (byte) 255, (byte) 255};
    private static final byte[] GREY = {(byte) 128, (byte) 128, (byte) 128, (byte) 255};

    private ContentResolver mResolver;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(ImageProvider.class, AUTHORITY);
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void upscaleSessionRepeatsTheTileWithoutItsPadding() throws Exception {
        Bundle session = createSession(64);
        ByteBuffer read = session.getParcelable("readMemory", SharedMemory.class).mapReadWrite();
        // Lays out a 3 by 1 tile in the read memory as grey, red, blue, then unmaps it before the
        // provider is called.
        read.put(GREY).put(RED).put(BLUE);
        SharedMemory.unmap(read);

        // Scale -1 asks for the scene type instead of an upscale.
        Bundle scene = performUpscale(tile(3, 1, -1, new int[4]));
        assertTrue(scene.containsKey("sceneType"));

        // A padding of 1 removes the grey pixel, so the two remaining pixels at scale 2 give a
        // width of 2*2 = 4 and a height of 1*2 = 2.
        Bundle result = performUpscale(tile(3, 1, 2, new int[]{0, 0, 0, 1}));
        assertEquals(4, result.getInt("imageWidth"));
        assertEquals(2, result.getInt("imageHeight"));
        ByteBuffer written = session.getParcelable("writeMemory", SharedMemory.class).mapReadOnly();
        // 4 by 2 pixels at 4 bytes each make 32 bytes.
        byte[] pixels = new byte[32];
        written.get(pixels);
        SharedMemory.unmap(written);
        ByteBuffer row = ByteBuffer.allocate(32);
        // Each source pixel becomes a 2 by 2 block, so both rows read red, red, blue, blue.
        row.put(RED).put(RED).put(BLUE).put(BLUE).put(RED).put(RED).put(BLUE).put(BLUE);
        assertArrayEquals(row.array(), pixels);

        assertTrue(mResolver.call(URI, "upscaleImage", "endSession", new Bundle()) != null);
    }

    @Test
    public void tileLargerThanTheSessionMemoryGivesAnEmptyBundle() {
        createSession(16);
        // A 4 by 4 tile needs 64 bytes, more than the 16-byte session holds, so the provider must
        // answer with an empty bundle.
        assertTrue(performUpscale(tile(4, 4, 2, new int[4])).isEmpty());
        mResolver.call(URI, "upscaleImage", "endSession", new Bundle());
    }

    @Test
    public void performUpscaleAfterTheSessionEndedDoesNothing() {
        createSession(16);
        mResolver.call(URI, "upscaleImage", "endSession", new Bundle());
        Bundle result = performUpscale(tile(2, 2, -1, new int[4]));
        // After endSession the call may return null or a bundle; in either case there must be no
        // scene type.
        assertFalse(result != null && result.containsKey("sceneType"));
    }

    private Bundle createSession(int capacity) {
        Bundle input = new Bundle();
        input.putInt("capacity", capacity);
        return mResolver.call(URI, "upscaleImage", "createSession", input);
    }

    private Bundle performUpscale(Bundle tile) {
        return mResolver.call(URI, "upscaleImage", "performUpscale", tile);
    }

    private static Bundle tile(int width, int height, int scale, int[] padding) {
        Bundle tile = new Bundle();
        tile.putInt("imageWidth", width);
        tile.putInt("imageHeight", height);
        // The byte count at 4 bytes per pixel, which the oversized-tile test makes larger than the
        // session capacity.
        tile.putInt("imageSize", width * height * 4);
        tile.putInt("scaleFactor", scale);
        tile.putIntArray("imagePadding", padding);
        return tile;
    }
}
