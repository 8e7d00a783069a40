package com.samsung.android.alive.service.engine.contentmoderation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.ScriptIntrinsicResize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Bitmap scaling, blur, debug image dumps and raw byte caching. The cache files live under
 * dataDir/cache_files.
 */
public class ContentModeratorUtils {
    private static final String TAG = "ContentModeratorUtils";

    /**
     * This method is used to scale bitmap to Model's image input size
     * It doesnt preserve aspect ratio
     *
     * @param bitmap Required for scaling
     * @param w      Width to be used for scaling
     * @param h      Height to be used for scaling
     * @return Scaled bitmap
     */

    public static Bitmap scaleBitmap(Bitmap bitmap, int w, int h) {
        // The output is always ARGB_8888, whatever the input config. Each axis scales on its own:
        // 256x128 to 128x128 gives scaleX 0.5 and scaleY 1.0.
        Bitmap returnImg = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        float scaleX = (float) w / bitmap.getWidth();
        float scaleY = (float) h / bitmap.getHeight();

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(scaleX, scaleY, 0, 0);

        Canvas canvas = new Canvas(returnImg);
        canvas.setMatrix(scaleMatrix);
        // FILTER_BITMAP_FLAG gives bilinear sampling when scaling. Without it the result is
        // nearest-neighbour.
        canvas.drawBitmap(bitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
        return returnImg;
    }

    /**
     * This method is used to scale bitmap to Model's image input size
     * It doesnt preserve aspect ratio
     *
     * @param bitmap Required for scaling
     * @param width  Width to be used for scaling
     * @param height Height to be used for scaling
     * @return Scaled bitmap
     */
    public static Bitmap scaleBitmapWithRenderScript(Context context,
                                                     Bitmap bitmap, int width, int height) {

        // The same context is passed on to rsBlur, so it must stay usable until the blur is done.
        RenderScript rs = RenderScript.create(context);
        // Unlike scaleBitmap, the output keeps the input's config.
        Bitmap scaledBitmap = Bitmap.createBitmap(
                width, height, bitmap.getConfig());

        ScriptIntrinsicResize resizeScript =
                ScriptIntrinsicResize.create(rs);

        Allocation inputAllocation = Allocation.createFromBitmap(rs,
                bitmap);

        Allocation outputAllocation = Allocation.createFromBitmap(rs,
                scaledBitmap);

        resizeScript.setInput(inputAllocation);

        // Resize image using bicubic interpolation
        resizeScript.forEach_bicubic(outputAllocation);

        // Copy the pixels out before the allocations are destroyed below.
        outputAllocation.copyTo(scaledBitmap);

        // cleanup
        inputAllocation.destroy();
        outputAllocation.destroy();
        resizeScript.destroy();

        // blur only if neither side is more than 1.5 times the other
        boolean isLandscape = bitmap.getWidth() > 1.5 * bitmap.getHeight();
        boolean isPortrait = bitmap.getHeight() > 1.5 * bitmap.getWidth();
        if (isLandscape || isPortrait) {
            rs.destroy();
            return scaledBitmap;
        }

        // rsBlur recycles scaledBitmap and returns a new bitmap.
        Bitmap blurredBitmap = rsBlur(rs, scaledBitmap);
        rs.destroy();
        return blurredBitmap;
    }


    /**
     * This method is used to perform blur on bitmap
     *
     * @param bitmap Required for blurring
     * @return Blurred bitmap
     */
    public static Bitmap rsBlur(RenderScript rs, Bitmap bitmap) {

        // The blur runs on a U8_4 element, so the copy is forced to ARGB_8888, which uses four
        // bytes per pixel.
        Bitmap outputBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

        Allocation tmpIn = Allocation.createFromBitmap(rs, outputBitmap,
                Allocation.MipmapControl.MIPMAP_FULL, Allocation.USAGE_SHARED);
        Allocation tmpOut = Allocation.createTyped(rs, tmpIn.getType());
        ScriptIntrinsicBlur theIntrinsic
                = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        theIntrinsic.setInput(tmpIn);
        // ScriptIntrinsicBlur accepts radii above 0 and up to 25. A radius of 1 is only a light
        // smoothing.
        float radius = 1.0f;
        theIntrinsic.setRadius(radius);
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(outputBitmap);

        // cleanup
        tmpIn.destroy();
        tmpOut.destroy();
        theIntrinsic.destroy();
        bitmap.recycle();
        return outputBitmap;
    }


    /**
     * This method is used to save a bitmap as JPEG under the app's data directory.
     *
     * @param context Required for fetching dataDir
     * @param bitmap  Bitmap to be saved
     * @param dirName Where the bitmap will be saved
     * @param fileName File name
     */
    private static void writeFile(Context context, Bitmap bitmap, String dirName, String fileName) {
        FileOutputStream out = null;
        File dir = new File(context.getApplicationInfo().dataDir, dirName);

        if (!dir.exists())
            new File(context.getApplicationInfo().dataDir, dirName).mkdirs();

        File file = new File(dir, fileName);
        try {
            out = new FileOutputStream(file);
            // JPEG at quality 100. IOExceptions are only printed, so the caller gets no failure
            // signal.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Flush and close happen in finally, so the stream is closed even if compress fails.
            try {
                if (out != null) {
                    out.flush();
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This method is used to save the frame to a directory and display recognized rects over it.
     *
     * @param context Required for fetching dataDir
     * @param bitmap  Bitmap to be saved
     */
    public static void createDirectoryAndSaveFile(Context context, Bitmap bitmap, List<List<Rect>> rectList, String fileName) {
        // Draw on a mutable copy: the caller's bitmap stays unchanged, and an immutable bitmap
        // cannot back a Canvas.
        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

        Paint myPaint = new Paint();
        myPaint.setStyle(Paint.Style.STROKE);
        Canvas canvas = new Canvas(bitmap);

        // The colour follows the list index: 0 is red, 1 blue, 2 green, and 3 or more cyan. The
        // stroke style draws outlines only.
        for (int i = 0; i < rectList.size(); i++) {
            if (i == 0)
                myPaint.setColor(Color.RED);
            else if (i == 1)
                myPaint.setColor(Color.BLUE);
            else if (i == 2)
                myPaint.setColor(Color.GREEN);
            else
                myPaint.setColor(Color.CYAN);

            List<Rect> rects = rectList.get(i);

            for (int j = 0; j < rects.size(); j++)
                canvas.drawRect(rects.get(j), myPaint);
        }

        // The result lands at dataDir/Test_Dir/fileName.
        writeFile(context, bitmap, "Test_Dir", fileName);
    }

    /**
     * Write the given bytes to a cache file.
     *
     * @param context    Required for fetching dataDir
     * @param fileName   The file to write (will overwrite if exists).
     * @param byteBuffer The bytes to write.
     */
    public static void writeCacheFile(Context context, String fileName, ByteBuffer byteBuffer) {
        File file = new File(context.getApplicationInfo().dataDir + "/cache_files/" + fileName);
        String cacheDirPath = context.getApplicationInfo().dataDir + "/cache_files/";
        try {
            if (!Files.isDirectory(Paths.get(cacheDirPath))) {
                try {
                    Files.createDirectories(Paths.get(cacheDirPath));
                } catch (IOException e) {
                    LogEngine.e(TAG, "Instantiation failed during directory creation : " + e.getMessage());
                }
            }

            // Recreating an existing file means no bytes from a longer earlier file remain after
            // the new data.
            if (!file.exists()) {
                file.createNewFile();
            } else {
                file.delete();
                file.createNewFile();
            }

            try (RandomAccessFile rw = new RandomAccessFile(file, "rw");
                 FileChannel channel = rw.getChannel()) {
                // Writes from the buffer's position up to its limit and advances the position. The
                // caller must pass the buffer positioned at the data's start.
                LogEngine.i(TAG, "Bytes stored in a file: " + channel.write(byteBuffer));
            }
        } catch (Exception e) {
            LogEngine.i(TAG, "Exception: " + e.getLocalizedMessage());
        }
    }

    /**
     * Read the bytes of a cache file.
     *
     * @param context  Required for fetching dataDir
     * @param fileName The cache file name.
     * @return bytes read, or null if the file doesn't exist.
     */
    public static ByteBuffer readCacheFile(Context context, String fileName) {
        File file = new File(context.getApplicationInfo().dataDir + "/cache_files/" + fileName);
        if (!file.exists())
            return null;

        ByteBuffer result = null;
        try {
            RandomAccessFile rw = new RandomAccessFile(file, "r");
            FileChannel channel = rw.getChannel();
            // The cast to int limits this to files under 2 GB.
            result = ByteBuffer.allocateDirect((int) channel.size());
            // After the read, the buffer's position sits at the end. Callers must rewind or flip
            // it before reading.
            LogEngine.i(TAG, "Bytes read from file: " + channel.read(result));
            channel.close();
        } catch (Exception e) {
            LogEngine.i(TAG, "Exception: " + e.getLocalizedMessage());
        }
        // Null if the file is missing or the allocation failed. If the read itself throws, a
        // partly filled buffer is returned.
        return result;
    }
}
