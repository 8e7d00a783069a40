/*
 * Image helpers for face work: choosing a decode sample size, decoding a file and cropping a
 * square around a face, applying EXIF rotation, decrypting an AES image stream, copying files or
 * folder trees, and naming the face engine. Bitmap steps pass ownership along, because each one
 * recycles its input once it has made a different bitmap, so a caller keeps only the returned
 * object. Most failures end in a log line and a null or default result; copyFiles is the one that
 * throws IOException.
 */
package com.samsung.android.alive.service.engine.face.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.samsung.android.feature.SemFloatingFeature;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class FaceUtils {

    private static final String TAG = "FaceUtils";

    /**
     * Orders the sides as long and short, divides each by its limit and takes the smaller integer
     * ratio, so the image shrinks only as far as its less oversized side needs. For 4000x3000 that
     * is min(4000/640, 3000/360) = min(6, 8) = 6.
     */
    public static int getSampleSize(int imageWidth, int imageHeight) {
        int width;
        int height;
        if (imageWidth > imageHeight) {
            width = imageWidth;
            height = imageHeight;
        } else {
            width = imageHeight;
            height = imageWidth;
        }
        if (width <= FaceConstants.BIG_MAX_LIMIT && height <= FaceConstants.SMALL_MAX_LIMIT) {
            return 1;
        }
        int xSampleSize = width / FaceConstants.BIG_MAX_LIMIT;
        int ySampleSize = height / FaceConstants.SMALL_MAX_LIMIT;
        // One side can be over its limit while the other is under it. With 700x300, 300/360 is 0,
        // so the result is 1 and the image is not sampled.
        if (xSampleSize < 1 || ySampleSize < 1) {
            return 1;
        }
        return Math.min(xSampleSize, ySampleSize);
    }

    /**
     * Decodes with the caller's options, turns the fractional rect into a square pixel region,
     * crops to it, then rotates by the file's EXIF orientation. A null rect or an empty region
     * means the whole decoded image is rotated instead, and a file that cannot be decoded gives
     * null.
     */
    @Nullable
    public static Bitmap decodeFaceByCropBitmap(@NonNull String path, BitmapFactory.Options options, RectF rect) {
        Bitmap temp;
        Bitmap ret;
        Bitmap source = BitmapFactory.decodeFile(path, options);
        if (source == null) {
            return null;
        }

        Rect objectRect = null;
        if (rect != null) {
            objectRect = getFaceRectOfObject(rect, source.getWidth(), source.getHeight());
        }

        if (objectRect != null && objectRect.width() > 0 && objectRect.height() > 0) {
            // Crop to the square region around the face.
            temp = crop(source, objectRect);
            // Bitmap.createBitmap may return the source itself when the crop covers all of it. So
            // source is recycled only when a new bitmap came back.
            if (temp != source) {
                source.recycle();
            }

            ret = rotateBitmap(temp, getOrientation(path));
            if (ret != temp && temp != null) {
                temp.recycle();
            }

        } else {
            LogEngine.d(TAG, "return full image, if image cannot be cropped");
            ret = rotateBitmap(source, getOrientation(path));
            if (ret != source) {
                source.recycle();
            }
        }

        return ret;
    }

    private static Bitmap crop(Bitmap image, Rect rect) {
        return Bitmap.createBitmap(image, rect.left, rect.top, rect.width(), rect.height());
    }

    /**
     * boundRect holds fractions of the image size, which are scaled to pixels. The box then grows
     * by its own width and height on each side, is clamped to the image, and has its longer axis
     * trimmed equally from both ends to make it square. For a 1000x800 image with bounds 0.4 to
     * 0.5 on both axes: 400,320,500,400 grows to 300,240,600,480, which is 300x240, and x_diff 30
     * gives 330 to 570, a 240x240 square.
     */
    private static Rect getFaceRectOfObject(@NonNull RectF boundRect, int width, int height) {
        Rect sourceRect = new Rect();
        sourceRect.left = (int) (boundRect.left * width);
        sourceRect.top = (int) (boundRect.top * height);
        sourceRect.right = (int) (boundRect.right * width);
        sourceRect.bottom = (int) (boundRect.bottom * height);

        int margin_horizontal = sourceRect.width();
        int margin_vertical = sourceRect.height();

        sourceRect.left -= margin_horizontal;
        if (sourceRect.left < 0) sourceRect.left = 0;

        sourceRect.top -= margin_vertical;
        if (sourceRect.top < 0) sourceRect.top = 0;

        sourceRect.right += margin_horizontal;
        if (sourceRect.right > width) sourceRect.right = width;

        sourceRect.bottom += margin_vertical;
        if (sourceRect.bottom > height) sourceRect.bottom = height;

        int face_w = sourceRect.width();
        int face_h = sourceRect.height();

        if (face_w > face_h) {
            int x_diff = (face_w - face_h) / 2;
            sourceRect.left += x_diff;
            sourceRect.right -= x_diff;
        } else if (face_w < face_h) {
            int y_diff = (face_h - face_w) / 2;
            sourceRect.top += y_diff;
            sourceRect.bottom -= y_diff;
        }

        return sourceRect;
    }

    /**
     * Rotates by orientation degrees with filtering. An orientation of 0 returns the same object
     * and a null src returns null. When a new bitmap is made, src is recycled, so the caller must
     * not use src afterwards.
     */
    @Nullable
    public static Bitmap rotateBitmap(Bitmap src, int orientation) {
        if (src == null) {
            LogEngine.d(TAG, "bitmap is null");
            return null;
        }

        if (orientation == 0) {
            return src;
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);

        Bitmap ret = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);

        if (ret != src) {
            src.recycle();
        }

        return ret;
    }

    /**
     * Maps the EXIF orientation tag to degrees of rotation. Mirrored or transposed tags, unknown
     * values, a missing tag and an unreadable file all give 0.
     */
    public static int getOrientation(@NonNull String filePath) {
        int orientation = 0;
        try {
            ExifInterface exif = new ExifInterface(filePath);
            int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (rotation) {
                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;
            }
        } catch (IOException e) {
            LogEngine.e(TAG, "failed to get bitmap from path: " + e.getMessage());
        }
        return orientation;
    }

    /**
     * Returns null when decryption setup or reading fails, or when the decrypted bytes do not
     * decode to an image. The exceptions are logged and not passed on.
     */
    public static Bitmap decryptImageAndGetBitmap(InputStream encryptedImageFile, String key) {
        Bitmap bitmap = null;
        try {
            bitmap = decryptImage(encryptedImageFile, key);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IOException
                | InvalidAlgorithmParameterException e) {
            LogEngine.e(TAG, "Exception in Image decryption");
            e.printStackTrace();
        }
        return bitmap;
    }

    private static Bitmap decryptImage(InputStream encryptedStream, String key) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, IOException, InvalidAlgorithmParameterException {
        Bitmap bitmap = null;
        LogEngine.d(TAG, "decryptImage :: decryption start");
        // The key's UTF-8 bytes serve as both the AES key and the IV, so their length decides
        // whether init succeeds. A length AES does not accept raises InvalidKeyException, which
        // the public wrapper turns into null.
        byte[] keyArray = key.getBytes("UTF-8");

        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyArray, "AES"), new IvParameterSpec(keyArray));
        CipherInputStream cis = new CipherInputStream(encryptedStream, cipher);

        // No data has been decrypted yet here, because the cipher stream decrypts only as
        // decodeStream reads from it.
        LogEngine.d(TAG, "decryptImage :: decryption end, now convert decoded image to bitmap");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        bitmap = BitmapFactory.decodeStream(cis, null, options);
        if (bitmap == null) {
            LogEngine.e(TAG, "decryptImage :: null bitmap, decryption failed");
        } else {
            LogEngine.d(TAG, "decryptImage :: bitmap height: " + bitmap.getHeight() + ", width: " + bitmap.getWidth());
        }
        cis.close();

        LogEngine.d(TAG, "decryptImage :: END");
        return bitmap;
    }

    /**
     * Copies a file or folder tree recursively. A directory source recreates the directory under
     * dst and recurses for each entry; anything else goes to copyFiles. IO errors are logged, not
     * thrown, so a copy may stop part way with no sign to the caller.
     */
    public static void copyDirectory(String src, String dst) {
        LogEngine.d(TAG, "copyFileOrDirectory : Source Dir = " + src + ", Destination Dir = " + dst);
        try {
            File srcFile = new File(src);
            File dstFile = new File(dst);

            // If dst is not a directory and cannot be created, the source directory is passed to
            // copyFiles, where opening it for reading fails and is logged.
            if (srcFile.isDirectory() && (dstFile.isDirectory() || dstFile.mkdirs())) {
                String files[] = srcFile.list();
                int filesLength = files.length;
                for (int i = 0; i < filesLength; i++) {
                    String srcChildPath = new File(srcFile, files[i]).getPath();
                    String fileNames[] = srcChildPath.split("/");
                    String fileName = fileNames[fileNames.length - 1];
                    copyDirectory(srcChildPath, dstFile.getPath() + "/" + fileName);
                }
            } else {
                FaceUtils.copyFiles(srcFile, dstFile);
            }
        } catch (FileNotFoundException e) {
            LogEngine.e(TAG, "copyDirectory : FileNotFoundException : " + e.getLocalizedMessage());
        } catch (IOException e) {
            LogEngine.e(TAG, "copyDirectory : IOException : " + e.getLocalizedMessage());
        }
    }

    /**
     * Creates any missing parent folders and the destination file, then copies the whole source
     * through file channels from offset 0. FileOutputStream truncates an existing destination
     * first, so its old content is replaced. Both channels are closed in finally, and IOException
     * reaches the caller.
     */
    public static void copyFiles(File source, File dest) throws IOException {
        LogEngine.d(TAG, "copyFiles");
        if (!dest.getParentFile().exists()) {
            LogEngine.d(TAG, "copyFiles : Destination parent doesn't exist");
            dest.getParentFile().mkdirs();
        }
        if (!dest.exists()) {
            LogEngine.d(TAG, "copyFiles : Destination Doesn't exist");
            dest.createNewFile();
        }
        FileChannel src = null;
        FileChannel destc = null;
        try {
            src = new FileInputStream(source).getChannel();
            destc = new FileOutputStream(dest).getChannel();

            destc.transferFrom(src, 0, src.size());
        } finally {
            if (src != null) {
                src.close();
            }
            if (destc != null) {
                destc.close();
            }
        }
    }

    /**
     * Reports SAIT when the SRCB library path is missing, is not a listable directory or is empty.
     * Otherwise it returns the device's floating feature value for FACE_FEATURE, or an empty
     * string when no feature instance is available.
     */
    public static String getCurrentFaceEngine() {
        boolean isEngineSAIT = false;
        File srcbFile = new File(FaceConstants.SRCBV2_LIB_PATH);
        if (!(srcbFile.exists() && srcbFile.list() != null && srcbFile.list().length > 0)) {
            isEngineSAIT = true;
        }
        if (isEngineSAIT) {
            LogEngine.i(TAG, "Device does not have SRCB folder ; returning SAIT");
            return FaceConstants.SAIT_ENGINE;
        }

        String feature = "";
        SemFloatingFeature featureInstance = SemFloatingFeature.getInstance();
        if (featureInstance != null) {
            feature = featureInstance.getString(FaceConstants.FACE_FEATURE);
        }
        LogEngine.i(TAG, "FR Engine version: " + feature);

        return feature;
    }
}
