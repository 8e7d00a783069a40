/*
 * Runs tile-by-tile image upscaling through shared memory, using one process-wide instance that
 * owns an engine controller and a single session. The expected order is createSession, then one
 * sendSignal with scaleFactor -1 to get a scene type, then one sendSignal per tile, then
 * endSession. endSession frees the memory, cleans the engine and drops the instance, so the next
 * getInstance builds a fresh one. Results go back by rewriting the caller's Bundle, and a failure
 * clears that Bundle.
 */
package com.samsung.android.alive.service.image.imageupscale;

import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SharedMemory;

import androidx.annotation.RequiresApi;
import androidx.annotation.RestrictTo;

import com.samsung.android.alive.service.engine.imageupscale.controller.ImageUpscaleController;
import com.samsung.android.alive.service.engine.imageupscale.utils.LogEngine;
import com.samsung.android.alive.service.sdk.common.AsResponse;

import java.nio.ByteBuffer;

@RequiresApi(api = Build.VERSION_CODES.O_MR1)
public class ImageUpscale extends AsResponse {
    /**
     * The constant DIR_NAME.
     */
    public static final String DIR_NAME = "upscale";
    /**
     * Size in bytes of the third shared memory, which is created here but not mapped by this
     * class.
     */
    private static final int META_SIZE = 1024;
    private static final String TAG = "ImageUpscale [UPSCALE]";
    private static volatile ImageUpscale sImageUpscale = null;
    /**
     * Engine directory passed to the controller on initialise. It is set only when the instance is
     * first built, so a different path on later getInstance calls has no effect until endSession
     * clears the instance.
     */
    private static String DIR_PATH;
    private ImageUpscaleSession mSession;
    private ImageUpscaleController mController;

    /**
     * Any failure building the controller or session is logged and swallowed, leaving a field
     * null; with a null controller, initEngineAndSham skips engine initialisation.
     */
    private ImageUpscale() {
        try {
            mController = new ImageUpscaleController();
            mSession = new ImageUpscaleSession();

            LogEngine.d(TAG, " mController instance created, 23-04");
        } catch (Exception e) {
            LogEngine.e(TAG, "Error creating SharedMemory", e);
        }

    }

    /**
     * Gets the shared instance; the path is only used when the instance is first created.
     *
     * @param path directory used by the engine
     * @return ImageUpscale instance
     */
    public static ImageUpscale getInstance(String path) {
        if (sImageUpscale == null) {
            synchronized (ImageUpscale.class) {
                if (sImageUpscale == null) {
                    sImageUpscale = new ImageUpscale();
                    DIR_PATH = path;
                }
            }
        }

        return sImageUpscale;
    }

    /**
     * Test Purpose
     *
     * @param controller mocked object
     */
    @RestrictTo(RestrictTo.Scope.TESTS)
    public void setController(ImageUpscaleController controller) {
        this.mController = controller;
    }

    public ImageUpscaleSession getSession() {
        return mSession;
    }

    /**
     * Clearing the static reference makes the next getInstance create a new object and record its
     * path again.
     */
    private void releaseInstances() {
        mSession = null;
        mController = null;
        sImageUpscale = null;
    }


    /**
     * Image upscale session local.
     */
    class ImageUpscaleSession {

        /**
         * Views over the read and write memories. They are mapped whenever mSharedMemories is
         * non-null, which is what lets sendSignal clear them after its null check.
         */
        private ByteBuffer mReadBuffer;
        private ByteBuffer mWriteBuffer;

        private SharedMemory[] mSharedMemories;

        /**
         * The capacity from the input Bundle sizes both the read and the write memory, and a
         * missing key gives 0. The stored array is null when initialisation fails, and any earlier
         * memories are released first.
         */
        public synchronized SharedMemory[] createSession(Bundle input) {
            mSharedMemories = initEngineAndSham(input.getInt("capacity"));
            return mSharedMemories;
        }

        public synchronized void sendSignal(Bundle input) throws RemoteException {
            try {
                LogEngine.d(TAG, "sendSignal");

                // Before a successful createSession, or after endSession or a failed
                // initialisation, the call returns at once and leaves the Bundle as it came in.
                if (mSharedMemories == null) {
                    LogEngine.d(TAG, "mSharedMemories is null");
                    return;
                }
                //clear the buffer for reusing for the next set of tiles
                clearAllBuffers();

                int imageWidth = input.getInt("imageWidth");
                int imageHeight = input.getInt("imageHeight");
                int imageSize = input.getInt("imageSize");
                int scaleFactor = input.getInt("scaleFactor");

                //This signifies the first run where we are getting the scene type from the engine
                if (scaleFactor == -1) {
                    clearAllBuffers();
                    int sceneType = mController.detectScene(imageWidth, imageHeight);
                    input.putInt("sceneType", sceneType);
                } else {

                    //Extract data from bundle
                    int[] paddings = input.getIntArray("imagePadding");
                    // The padding array is read in the order top, bottom, right, left.
                    int paddingTop = paddings[0];
                    int paddingBottom = paddings[1];
                    int paddingRight = paddings[2];
                    int paddingLeft = paddings[3];
                    int sceneType = input.getInt("sceneType");

                    int responseCD;
                    LogEngine.d(TAG,
                            "Tile size W X H : " + imageWidth + " X " + imageHeight);
                    // The tile's byte size is checked against the write memory at index 1; a
                    // larger tile clears the Bundle without calling the engine.
                    if (imageSize <= mSharedMemories[1].getSize()) {
                        long start = System.currentTimeMillis();
                        responseCD = mController
                                .upscaleImage(imageWidth, imageHeight, scaleFactor, paddingTop,
                                        paddingBottom, paddingLeft, paddingRight, sceneType);

                        LogEngine.d(TAG,
                                "ENGINE TIME TAKEN " + (System.currentTimeMillis() - start)
                                        + " , Response code from engine: " + responseCD);
                        clearAllBuffers();

                        //If any error is there , send empty response back.
                        if (responseCD != ImageUpscaleController.ENGINE_RESPONSE_CODE.SUCCESS.ordinal()) {
                            // Any engine code other than SUCCESS empties the Bundle, which the
                            // caller sees as an empty response.
                            input.clear();

                        } else {

                            //Adding extra data to bundle for client
                            int upscaledWidth = (imageWidth - paddingLeft - paddingRight)
                                    * scaleFactor;
                            // Padding is removed before scaling. A 256 by 256 tile with 8 on each
                            // side at scale 2 gives (256 - 8 - 8) * 2 = 480 for both width and
                            // height, while the reported size is imageSize times 4.
                            int upscaledHeight = (imageHeight - paddingTop - paddingBottom)
                                    * scaleFactor;
                            int upscaledBufferSize = (imageSize * scaleFactor * scaleFactor);

                            input.putInt("imageWidth", upscaledWidth);
                            input.putInt("imageHeight", upscaledHeight);
                            input.putInt("imageSize", upscaledBufferSize);
                        }
                    } else {
                        //A tile larger than the shared memory can not be processed.
                        LogEngine.d(TAG, "Buffer size too large " + imageSize);
                        clearAllBuffers();
                        input.clear();
                    }
                }
            } catch (Exception e) {
                LogEngine.e(TAG, "failed: ", e);
                // Exceptions, such as a missing imagePadding array, also end with an empty Bundle
                // rather than propagating.
                input.clear();
            }

        }

        /**
         * Frees the memory first, then cleans the engine, then clears the shared instance. Later
         * calls on this same session object find mSharedMemories null and return early.
         */
        public synchronized void endSession() throws RemoteException {
            LogEngine.d(TAG, "endSession");
            releaseSham();
            releaseEngine();
            releaseInstances();
        }

        private SharedMemory[] initEngineAndSham(int startCapacity) {
            try {
                releaseSham(); // release the memory if any existing
                LogEngine.d(TAG, "SharedMemory capacity : " + startCapacity);

                SharedMemory readSharedMemory = SharedMemory.create(TAG, startCapacity);
                SharedMemory writeSharedMemory = SharedMemory.create(TAG, startCapacity);
                SharedMemory metaSharedMemory = SharedMemory.create(TAG, META_SIZE);

                SharedMemory[] sharedMemories = new SharedMemory[]{
                        readSharedMemory, writeSharedMemory, metaSharedMemory};

                // Only the read and write memories are mapped; these two buffers are what the
                // engine receives.
                mReadBuffer = readSharedMemory.mapReadWrite();
                mWriteBuffer = writeSharedMemory.mapReadWrite();

                LogEngine.d(TAG, "SharedMemory created : ");

                if (mController != null) {
                    int result = mController.initialise(mReadBuffer, mWriteBuffer, DIR_PATH);
                    if (result != ImageUpscaleController.ENGINE_RESPONSE_CODE.SUCCESS.ordinal()) {
                        LogEngine.e(TAG, "Engine init failed, result code : " + result);
                        // The new array is stored briefly so that releaseSham unmaps and closes
                        // all three memories before null is returned.
                        mSharedMemories = sharedMemories;
                        releaseSham();
                        return null;
                    }
                }
                return sharedMemories;

            } catch (Exception e) {
                LogEngine.e(TAG, "Error creating SharedMemory", e);
                return null;
            }
        }

        /**
         * ByteBuffer.clear resets position and limit only; the bytes in shared memory are kept.
         */
        private void clearAllBuffers() {
            mReadBuffer.clear();
            mWriteBuffer.clear();

        }

        private void releaseSham() {
            try {
                if (mSharedMemories != null) {
                    SharedMemory.unmap(mReadBuffer);
                    SharedMemory.unmap(mWriteBuffer);
                    for (SharedMemory memory : mSharedMemories) {
                        if (memory != null) {
                            memory.close();
                        }
                    }
                    mSharedMemories = null;
                }
            } catch (Exception e) {
                LogEngine.e(TAG, "Error releasing SharedMemory", e);
            }
        }

        /**
         * Nulling the controller after clean keeps a second endSession from cleaning it again.
         */
        private void releaseEngine() {
            if (mController != null) {
                mController.clean();
                mController = null;
            }
        }
    }
}
