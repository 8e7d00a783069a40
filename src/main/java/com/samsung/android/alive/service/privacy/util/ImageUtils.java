package com.samsung.android.alive.service.privacy.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;

import com.samsung.android.alive.service.engine.face.util.LogEngine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

/**
 * Decode, crop, rotate and scale helpers. Most methods recycle their input when they return a
 * different bitmap, so callers must use only the returned instance afterwards.
 */
public class ImageUtils {

    private static final String TAG = "PrivacyModule-ImageUtils";

    /**
     * Returns a rotated bitmap based on the orientation value.
     *
     * @param bitmap      Original bitmap.
     * @param orientation Rotation angle.
     * @return Rotated bitmap with the provided angle.
     */
    @Nullable
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {

        if (bitmap == null) {
            LogPrivacy.d(TAG, "bitmap is null");
            return null;
        }

        // Zero returns the same instance: no copy is made and nothing is recycled.
        if (orientation == 0) {
            return bitmap;
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);
        // Bitmap.createBitmap can return the source itself, for example for a 360 rotation. The
        // source is therefore recycled only when a new bitmap comes back.
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);

        if (rotatedBitmap != bitmap) {
            bitmap.recycle();
        }

        return rotatedBitmap;
    }

    /**
     * Returns the rotation value of a bitmap from the disk based on the path.
     *
     * @param path File path of bitmap.
     * @return rotation value of a bitmap
     */
    public static int getOrientation(@NonNull String path) {
        // A read failure yields 0, so the image is treated as upright.
        int orientation = 0;
        try {
            orientation = getOrientation(new ExifInterface(path));
        } catch (IOException e) {
            LogPrivacy.e(TAG, "failed to get bitmap from path: " + e.getMessage());
        }
        return orientation;
    }

    /**
     * Returns the rotation value of a bitmap from an Input stream.
     *
     * @param inputStream Image input stream.
     * @return rotation value of a bitmap.
     */
    public static int getOrientation(@NonNull InputStream inputStream) {
        int orientation = 0;
        try {
            orientation = getOrientation(new ExifInterface(inputStream));
        } catch (IOException e) {
            LogPrivacy.e(TAG, "failed to get bitmap from path: " + e.getMessage());
        }
        return orientation;
    }

    /**
     * Gest orientation value for ExifInterface using path or input stream.
     *
     * @param exifInterface Exif data of the bitmap.
     * @return rotation value of a bitmap.
     */
    public static int getOrientation(ExifInterface exifInterface) {
        int orientation = 0;
        int exifOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);

        // Only the three pure rotations are mapped. Normal, undefined, flipped and transposed
        // values all give 0, so mirroring is never applied.
        switch (exifOrientation) {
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

        return orientation;
    }

    /**
     * Decodes given bitmap path and crop it to face area.
     *
     * @param path          Bitmap path.
     * @param options       Decode options.
     * @param normalizeRect Rectangle represents face position.
     * @return Cropped bitmap.
     */
    @Nullable
    public static Bitmap decodeFaceByCropBitmap(@NonNull String path, BitmapFactory.Options options,
            RectF normalizeRect) {

        // The whole file is decoded before cropping. A failed decode returns null.
        Bitmap decodedBitmap = BitmapFactory.decodeFile(path, options);
        if (decodedBitmap == null) {
            return null;
        }
        Rect faceRectOfObject = null;
        if (normalizeRect != null) {
            faceRectOfObject = getFaceRectOfObject(normalizeRect, decodedBitmap.getWidth(),
                    decodedBitmap.getHeight());
        }

        Bitmap outputBitmap;
        // A missing rect, or one whose size is zero or negative, falls back to the full image
        // rotated by its EXIF orientation.
        if (faceRectOfObject == null || faceRectOfObject.width() <= 0 ||
                faceRectOfObject.height() <= 0) {
            LogEngine.d(TAG, "return full image, if image cannot be cropped");
            outputBitmap = ImageUtils.rotateBitmap(decodedBitmap, getOrientation(path));
            if (outputBitmap != decodedBitmap) {
                decodedBitmap.recycle();
            }
        } else {
            // Crop before rotating: the face rect is in the decoded, unrotated pixel space, so
            // rotating first would crop the wrong area.
            Bitmap croppedBitmap = crop(decodedBitmap, faceRectOfObject);

            // crop can return the decoded bitmap itself when the rect covers all of it, and that
            // bitmap must then not be recycled.
            if (croppedBitmap != decodedBitmap) {
                decodedBitmap.recycle();
            }

            outputBitmap = ImageUtils.rotateBitmap(croppedBitmap, getOrientation(path));
            if (outputBitmap != croppedBitmap && croppedBitmap != null) {
                croppedBitmap.recycle();
            }
        }

        return outputBitmap;
    }

    /**
     * Crops a bitmap into a new bitmap.
     *
     * @param bitmap Original bitmap.
     * @param rect   Rectangle represents face position.
     * @return Cropped bitmap.
     */
    private static Bitmap crop(Bitmap bitmap, Rect rect) {
        // The rect must lie inside the bitmap or createBitmap throws. getFaceRectOfObject clamps
        // to the image bounds to keep this true.
        return Bitmap.createBitmap(bitmap, rect.left, rect.top,
                rect.width(), rect.height());
    }

    /**
     * Gets expanded bitmap by provided scale on each side.
     *
     * @param normalizedRect Rectangle represents face position in normalized form.
     * @param imageWidth     Width of the bitmap.
     * @param imageHeight    Height of the bitmap.
     * @return Rectangle represents expanded face position.
     */
    @NonNull
    private static Rect getFaceRectOfObject(@NonNull RectF normalizedRect, int imageWidth,
            int imageHeight) {
        // Normalized 0..1 coordinates are scaled to pixels and truncated toward zero.
        Rect faceRect = new Rect();
        faceRect.left = (int) (normalizedRect.left * imageWidth);
        faceRect.top = (int) (normalizedRect.top * imageHeight);
        faceRect.right = (int) (normalizedRect.right * imageWidth);
        faceRect.bottom = (int) (normalizedRect.bottom * imageHeight);


        // Each side grows by the face's own width or height and is then clamped to the image, so
        // the crop is up to three times the face size on each axis. Example: a 1000x800 image with
        // rect (0.4, 0.4, 0.5, 0.5) gives a face of 400,320-500,400 (100x80), which grows to
        // 300,240-600,480 (300x240).
        int width = faceRect.width();
        int height = faceRect.height();

        // adjust crop height/width
        faceRect.left = Math.max(faceRect.left - width, 0);
        faceRect.top = Math.max(faceRect.top - height, 0);
        faceRect.right = Math.min(faceRect.right + width, imageWidth);
        faceRect.bottom = Math.min(faceRect.bottom + height, imageHeight);

        width = faceRect.width();
        height = faceRect.height();
        // make 1:1 ratio
        if (width > height) {
            // The longer axis shrinks equally from both sides. Continuing the example, a diff of
            // 30 gives 330..570, a 240x240 square. Integer halving can leave one pixel over:
            // 301x240 becomes 241x240.
            int diff = (width - height) / 2;
            faceRect.left += diff;
            faceRect.right -= diff;
        } else if (width < height) {
            int diff = (height - width) / 2;
            faceRect.top += diff;
            faceRect.bottom -= diff;
        }

        return faceRect;
    }

    /**
     * Converts a string into rectangle object.
     *
     * @param str String represents rectangle.
     * @return Rectangle.
     */
    public static RectF stringToRectF(String str) {
        RectF ret = null;

        if (TextUtils.isEmpty(str)) {
            return null;
        }

        try {
            // Commas and pipes both separate values, in the order left, top, right, bottom, e.g.
            // "0.1,0.2|0.5,0.6". Tokens after the fourth are ignored, and a string of separators
            // only returns null.
            StringTokenizer st = new StringTokenizer(str, ",|");

            if (st.hasMoreElements()) {
                ret = new RectF();
                // Fewer than four tokens throw NoSuchElementException, which this catch does not
                // cover. A non-numeric token returns null.
                ret.left = Float.parseFloat(st.nextToken());
                ret.top = Float.parseFloat(st.nextToken());
                ret.right = Float.parseFloat(st.nextToken());
                ret.bottom = Float.parseFloat(st.nextToken());
            }
        } catch (NumberFormatException e) {
            LogPrivacy.e(TAG, "stringToRectF failed e=" + e.getMessage());
            ret = null;
        }

        return ret;
    }

    /**
     * Gets the PNG-compressed bytes of the given bitmap after scaling it down.
     *
     * @param bitmap Input bitmap. Must be in one of RGB formats
     * @param size   size of the longest edge. The other edge will be resized
     *               automatically to keep ratio
     */
    public static byte[] getBytes(Bitmap bitmap, int size) {
        if (bitmap == null) {
            return null;
        }

        // The input is always consumed. Either it comes back unchanged and is recycled below, or
        // getResizedBitmap recycles it. Callers must not use it afterwards.
        Bitmap scaledBitmap = getScaledDownBitmap(bitmap, size);
        LogPrivacy.d(TAG, "Downsampled bitmap : " + scaledBitmap.getWidth() + " , " +
                scaledBitmap.getHeight());

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, and the quality argument is ignored for it.
        scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] bitmapBytes = stream.toByteArray();
        scaledBitmap.recycle();
        return bitmapBytes;
    }

    /**
     * Scale down the bitmap with maximum size is the bitmap longEdge.
     *
     * @param srcBitmap The source of Bitmap object.
     * @param longEdge  The destination size of Bitmap object.
     * @return Bitmap The output of Bitmap object.
     */
    public static Bitmap getScaledDownBitmap(@NonNull Bitmap srcBitmap, int longEdge) {
        int originWidth = srcBitmap.getWidth();
        int originHeight = srcBitmap.getHeight();
        // No need to resize
        if (originWidth > originHeight && originWidth <= longEdge) {
            return srcBitmap;
        } else if (originWidth < originHeight && originHeight <= longEdge) {
            return srcBitmap;
        } else if (originWidth == originHeight && originWidth <= longEdge) {
            return srcBitmap;
        }

        int newWidth = originWidth;
        int newHeight = originHeight;
        // The longer edge becomes longEdge and the other edge keeps the ratio, truncated. Example:
        // 4000x3000 with longEdge 1000 gives 1000x750.
        if (originWidth > originHeight && originWidth > longEdge) {
            newWidth = longEdge;
            newHeight = (int) ((float) originHeight * longEdge / originWidth);
        } else if (originWidth < originHeight && originHeight > longEdge) {
            newHeight = longEdge;
            newWidth = (int) ((float) originWidth * longEdge / originHeight);
        } else if (originWidth == originHeight && originWidth > longEdge) {
            newWidth = newHeight = longEdge;
        }

        return getResizedBitmap(srcBitmap, newWidth, newHeight);
    }

    /**
     * Gets a resized bitmap from a given source bitmap with assigned width
     * and height.
     *
     * @param srcBitmap Source bitmap.
     * @param newWidth  new width.
     * @param newHeight new bitmap height.
     * @return resized bitmap.
     */
    private static Bitmap getResizedBitmap(@NonNull Bitmap srcBitmap, int newWidth, int newHeight) {
        int originWidth = srcBitmap.getWidth();
        int originHeight = srcBitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.postScale((float) newWidth / (float) originWidth,
                (float) newHeight / (float) originHeight);

        // filter false samples without smoothing. The source is recycled only when a new bitmap is
        // returned.
        Bitmap ret = Bitmap.createBitmap(srcBitmap, 0, 0, originWidth, originHeight,
                matrix, false);
        if (srcBitmap != ret) {
            srcBitmap.recycle();
        }
        return ret;
    }

    /**
     * Gets sub-sampled bitmap for less memory usage.
     *
     * @param context   Application context.
     * @param uri       Image Uri to be converted to bitmap.
     * @param reqWidth  required width for bitmap.
     * @param reqHeight required height for bitmap.
     * @return sub-sampled bitmap, or null when the image cannot be decoded.
     * @throws IOException failed to read bitmap
     */
    public static Bitmap getSubSampledBitmap(@NonNull Context context, @NonNull Uri uri,
            int reqWidth, int reqHeight) throws IOException {

        LogPrivacy.d(TAG, "Reading image :" + uri.toString());
        //  First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode returns no pixels and only fills outWidth and outHeight. The stream
        // is opened again for each read because each decode consumes it.
        options.inJustDecodeBounds = true;
        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        if (inputStream == null) {
            return null;
        }

        BitmapFactory.decodeStream(inputStream, null, options);
        inputStream.close();
        LogPrivacy.d(TAG, "Original Reso:" + options.outWidth + "x" + options.outHeight);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        LogPrivacy.d(TAG, "Sample Size:" + options.inSampleSize);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        inputStream = context.getContentResolver().openInputStream(uri);
        if (inputStream == null) {
            return null;
        }

        Bitmap srcBitmap = BitmapFactory.decodeStream(inputStream, null, options);
        inputStream.close();
        if (srcBitmap == null) {
            return null;
        }

        // decodeStream drops the EXIF orientation, so rotate the bitmap back based on it.
        LogPrivacy.d(TAG, "New Reso:" + srcBitmap.getWidth() + "x" + srcBitmap.getHeight());

        // This third stream is opened only to read the EXIF data.
        inputStream = context.getContentResolver().openInputStream(uri);

        Bitmap resBitmap = ImageUtils.rotateBitmap(srcBitmap,
                ImageUtils.getOrientation(inputStream));
        if (inputStream != null) {
            inputStream.close();
        }
        if (resBitmap != srcBitmap) {
            srcBitmap.recycle();
        }
        return resBitmap;
    }

    /**
     * Calculate inSampleSize using the given required width and height for bitmap.
     *
     * @param options   Decode options of bitmap.
     * @param reqWidth  required width.
     * @param reqHeight required height
     * @return sample size
     */
    private static int calculateInSampleSize(@NonNull BitmapFactory.Options options, int reqWidth,
            int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // The sample size doubles while both halved dimensions still reach the request, so the
        // result is a power of two and the decoded image stays at or above the requested size. For
        // 4000x3000 requested at 1000x1000, the halves are 2000x1500; at 2 they would be 1000x750,
        // so it stops at 2 and decodes about 2000x1500. An image already within the request gives
        // 1.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
}
