/*
 * Runs on-device image moderation: four TensorFlow Lite interpreters loaded from app assets, plus
 * a VZGalleryClassifier, decide whether a bitmap is a card image, a vice (alcohol) image or a
 * private image. init must run first with a Context. It memory-maps each model, builds the
 * interpreters and sets mIsInit only when every step succeeds, so each public check returns false
 * until then, and deInit closes everything again. isPrivateImage chains models: a body-part
 * detector on a 320x320 letterboxed byte input, then the float classifier in isImageSensitive,
 * either on the whole bitmap or, for video with no body-part hit, on person crops found by the
 * 300x300 detector. Each check builds its own buffers, so the interpreters and classifier are the
 * only state the checks share.
 */
package com.samsung.android.alive.service.engine.contentmoderation;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.gpu.CompatibilityList;
import org.tensorflow.lite.gpu.GpuDelegate;

import peltenor.atl.vzimageclassifier.VZGalleryClassifier;

/**
 * After deInit the interpreter fields are null and mIsInit is false, so the public checks return
 * false until init runs again.
 */
public class SensitiveContentDetection {
    private static final String TAG = "SensitiveContentDetection";

    private static final Integer IMAGE_WIDTH = 320;
    /**
     * Height aliases width, so both float classifiers always get square input; the conversion
     * loops rely on this, since they name i and j after width and height but read pixels in plain
     * row order.
     */
    private static final Integer IMAGE_HEIGHT = IMAGE_WIDTH;
    /**
     * Side of the square byte input of the person detector used by getHumanLocalizedBitmaps.
     */
    private static final Integer COCO_INPUT_SIZE = 300;
    /**
     * Three channels per pixel: the conversion loops write red, green and blue and drop alpha.
     */
    private static final Integer IMAGE_CHANNELS = 3;

    /**
     * Asset names passed to loadModelFile; if any asset fails to open, init stops and mIsInit
     * stays false.
     */
    private static final String MODEL_BODY_PART_DETECTION = "body_parts_model.tflite";
    private static final String MODEL_SEMI_DETECTION = "sensitive_classifier_model_gpu_fp16.tflite";
    private static final String MODEL_COCO_DETECTION = "coco_blocks.tflite";
    private static final String MODEL_VICE_DETECTION = "vice_model.tflite";

    private Interpreter mTfliteBodyPartDetection;
    private Interpreter mTfliteSemiDetection;
    private Interpreter mTfliteCocoBodyPartDetection;
    private Interpreter mTfliteViceDetection;

    /**
     * Options are held only until deInit, which clears them together with their interpreters.
     */
    private Interpreter.Options mTfliteBodyPartOptions;
    private Interpreter.Options mTfliteSemiOptions;
    private Interpreter.Options mTfliteCocoBodyPartOptions;
    private Interpreter.Options mTfliteViceOptions;
    /**
     * Created only when CompatibilityList reports GPU support, and attached only to the semi
     * interpreter.
     */
    private GpuDelegate mGpuDelegate;

    private Context mContext;
    private boolean mIsInit = false;

    /**
     * Output vector lengths: the vice model yields 83 scores per image and the semi model 84.
     */
    private static final int MODEL_SOCIAL_CLASSES = 83;
    private static final int MODEL_SEMI_CLASSES = 84;

    /**
     * Positions inside one detection box, which is laid out as [top, left, bottom, right] in
     * fractions of the input size; checkNms reads the same order.
     */
    private static final int TOP = 0;
    private static final int LEFT = 1;
    private static final int BOTTOM = 2;
    private static final int RIGHT = 3;


    /**
     * A body-part detection counts only if its score is strictly above 0.6.
     */
    private static final float BODY_PART_CONFIDENCE = 0.6f;
    /**
     * Side of the square uint8 input of the body-part detector.
     */
    private static final int BODY_PART_INPUT_SIZE = 320;
    private VZGalleryClassifier mVzGalleryClassifier;

    /**
     * Class ids of the body-part model; the model's class outputs are floats and are compared
     * exactly against these whole numbers.
     */
    private static final int F_BREAST = 2;
    private static final int BUTTOCKS = 1;
    private static final int F_GENITALIA = 3;
    private static final int M_BREAST = 5;
    private static final int M_GENITALIA = 4;
    /**
     * Number of detection slots the body-part model fills; all 25 are examined, whatever
     * numDetections reports.
     */
    private static final int MAX_LOCALIZED_DETECTIONS = 25;

    /**
     * Class id 0 of the person detector, kept only with a score strictly above 0.5.
     */
    private static final int PERSON = 0;
    private static final float PERSON_CONFIDENCE = 0.5f;

    /**
     * Indices into the vice model's score vector that isSocialImage reads.
     */
    private static final int ALCOHOL_BOTTLES = 0;
    private static final int ALCOHOL_GLASSES = 1;
    private static final int NON_ALCOHOL_BOTTLES = 2;
    private static final int NON_ALCOHOL_GLASSES = 3;
    private static final int SOCIAL_PERSON = 53;
    /**
     * Index of the score in the semi model output that isImageSensitive thresholds.
     */
    private static final int NSFW_LABEL = 50;

    /**
     * Builds the interpreters in the order body part, semi, coco, vice, then the classifier. Any
     * exception skips all later steps, is only logged, and leaves mIsInit false.
     */
    public void init(Context context) {
        mContext = context;
        try {
            CompatibilityList compatList = new CompatibilityList();

            mTfliteBodyPartOptions = new Interpreter.Options();
            mTfliteBodyPartOptions.setNumThreads(2);
            mTfliteBodyPartDetection = new Interpreter(loadModelFile(MODEL_BODY_PART_DETECTION), mTfliteBodyPartOptions);

            mTfliteSemiOptions = new Interpreter.Options();
            // The GPU check applies only to the semi model; the other three always run on two CPU
            // threads.
            if (compatList.isDelegateSupportedOnThisDevice()) {
                // if the device has a supported GPU, add the GPU delegate
                LogEngine.i(TAG, "Enabling GPU Delegate");
                GpuDelegate.Options delegateOptions = compatList.getBestOptionsForThisDevice();
                mGpuDelegate = new GpuDelegate(delegateOptions);
                mTfliteSemiOptions.addDelegate(mGpuDelegate);
            } else {
                // if the GPU is not supported, run on 2 threads
                LogEngine.i(TAG, "Not GPU, enabling 2 threads");
                mTfliteSemiOptions.setNumThreads(2);
            }

            mTfliteSemiDetection = new Interpreter(loadModelFile(MODEL_SEMI_DETECTION), mTfliteSemiOptions);

            mTfliteCocoBodyPartOptions = new Interpreter.Options();
            mTfliteCocoBodyPartOptions.setNumThreads(2);
            mTfliteCocoBodyPartDetection = new Interpreter(loadModelFile(MODEL_COCO_DETECTION), mTfliteCocoBodyPartOptions);

            mTfliteViceOptions = new Interpreter.Options();
            mTfliteViceOptions.setNumThreads(2);
            mTfliteViceDetection = new Interpreter(loadModelFile(MODEL_VICE_DETECTION), mTfliteViceOptions);

            mVzGalleryClassifier = new VZGalleryClassifier(mContext);

            // Set last, so it is true only after all four interpreters and the classifier exist.
            mIsInit = true;
        } catch (Exception e) {
            LogEngine.i(TAG, "Content Moderation Init Failed: " + e.getLocalizedMessage());
        }
    }

    /**
     * Does nothing unless init fully succeeded, so every close below acts on a non-null object.
     */
    public void deInit() {
        if (mIsInit) {
            mTfliteBodyPartDetection.close();
            mTfliteBodyPartDetection = null;
            mTfliteBodyPartOptions = null;

            mTfliteSemiDetection.close();
            mTfliteSemiDetection = null;
            mTfliteSemiOptions = null;
            // The delegate is closed only after mTfliteSemiDetection, because the interpreter uses
            // it until it is closed.
            if (mGpuDelegate != null) {
                mGpuDelegate.close();
                mGpuDelegate = null;
            }

            mTfliteCocoBodyPartDetection.close();
            mTfliteCocoBodyPartDetection = null;
            mTfliteCocoBodyPartOptions = null;

            mTfliteViceDetection.close();
            mTfliteViceDetection = null;
            mTfliteViceOptions = null;

            // Releases the classifier built at the end of init.
            mVzGalleryClassifier.release();
            mIsInit = false;
        }
    }

    /**
     * Memory-map the model file in Assets.
     */
    private MappedByteBuffer loadModelFile(String modelPath) throws IOException {
        // openFd needs the asset to be stored uncompressed in the package; otherwise it throws
        // IOException and init fails.
        try (AssetFileDescriptor fileDescriptor = mContext.getAssets().openFd(modelPath);
             FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor())) {
            FileChannel fileChannel = inputStream.getChannel();
            // The asset sits inside the package file, so the mapping starts at the asset's offset
            // and spans only its declared length rather than the whole file.
            long startOffset = fileDescriptor.getStartOffset();
            long declaredLength = fileDescriptor.getDeclaredLength();
            // The mapping stays valid after the file is closed.
            return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
        }
    }

    /**
     * Passes raw pixels to VZGalleryClassifier and returns true only when classify returns exactly
     * 1. An exception leaves the result at 0, so failures report false.
     */
    public boolean isCardImage(Bitmap bitmap) {
        LogEngine.i(TAG, "isCardImage Start");
        if (!mIsInit) {
            LogEngine.i(TAG, "Init not done");
            return false;
        }
        // Converting to ARGB_8888 gives 4 bytes per pixel, stored in memory as R, G, B, A, which
        // matches the RGBA8888 format passed to classify.
        if (!bitmap.getConfig().name().equals("ARGB_8888")) {
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        byte[] pixels;
        // Holds exactly one row-packed copy of the pixels, for example 100x50 pixels gives 20000
        // bytes.
        ByteBuffer byteBuffer = ByteBuffer.allocate(width * height * 4);
        bitmap.copyPixelsToBuffer(byteBuffer);
        pixels = byteBuffer.array();
        int output = 0;
        try {
            output = mVzGalleryClassifier.classify(pixels, width, height, VZGalleryClassifier.COLOR_FORMAT.IMAGE_FORMAT_RGBA8888.getValue());
            LogEngine.i(TAG, "Output from engine: " + output);
        } catch (Exception e) {
            LogEngine.i(TAG, "PelteNor Classify error : " + e.getLocalizedMessage());
        }
        return output == 1;
    }

    /**
     * Scores the image with the vice model, which returns 83 class scores plus a top-5 index list,
     * and applies threshold rules to the alcohol and person scores.
     */
    public boolean isSocialImage(Bitmap bitmap) {
        LogEngine.i(TAG, "isSocialImage Start");
        if (!mIsInit) {
            LogEngine.i(TAG, "Init not done");
            return false;
        }
        Bitmap scaledBitmap = ContentModeratorUtils.scaleBitmapWithRenderScript(mContext, bitmap, IMAGE_WIDTH, IMAGE_HEIGHT);
        // Preprocess bitmap

        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(IMAGE_WIDTH * 4 * IMAGE_HEIGHT *
                IMAGE_CHANNELS);
        // TFLite reads float input in native byte order; the buffer holds 320*320*3 floats, i.e.
        // 1,228,800 bytes.
        byteBuffer.order(ByteOrder.nativeOrder());

        int[] intValues = new int[IMAGE_WIDTH * IMAGE_HEIGHT];
        scaledBitmap.getPixels(intValues, 0, scaledBitmap.getWidth(), 0, 0, scaledBitmap.getWidth(),
                scaledBitmap.getHeight());

        // Convert bitmap to byte buffer
        int pixel = 0;
        byteBuffer.rewind();
        // Each channel maps from 0..255 to -1..1 by x/127.5-1, so 0 gives -1, 255 gives 1 and 200
        // gives about 0.569.
        for (int i = 0; i < IMAGE_WIDTH; ++i) {
            for (int j = 0; j < IMAGE_HEIGHT; ++j) {
                final int val = intValues[pixel++];
                byteBuffer.putFloat((((val >> 16) & 0xFF)) / 127.5f - 1);
                byteBuffer.putFloat((((val >> 8) & 0xFF)) / 127.5f - 1);
                byteBuffer.putFloat((((val) & 0xFF)) / 127.5f - 1);
            }
        }

        // Output 0 receives the 83 scores and output 1 the indices of the five highest classes.
        float[][] labels = new float[1][MODEL_SOCIAL_CLASSES];
        int[][] topK = new int[1][5];

        Map<Integer, Object> output = new HashMap<Integer, Object>();
        output.put(0, labels);
        output.put(1, topK);

        Object[] input = {byteBuffer};

        LogEngine.i(TAG, "model inference");
        long start = System.currentTimeMillis();
        mTfliteViceDetection.runForMultipleInputsOutputs(input, output);
        LogEngine.i(TAG, "Time taken by TFLite Run: " + (System.currentTimeMillis() - start));

        double alcoholBottles = labels[0][ALCOHOL_BOTTLES];
        double alcoholGlasses = labels[0][ALCOHOL_GLASSES];
        double nonAlcoholBottles = labels[0][NON_ALCOHOL_BOTTLES];
        double nonAlcoholGlasses = labels[0][NON_ALCOHOL_GLASSES];
        double person = labels[0][SOCIAL_PERSON];
        LogEngine.d(TAG, "alcoholBottles: " + alcoholBottles + " alcoholGlasses: " +
                alcoholGlasses);
        LogEngine.d(TAG, "nonAlcoholBottles: " + nonAlcoholBottles + " nonAlcoholGlasses: " +
                nonAlcoholGlasses + " person: " + person);

        boolean isImageVice = false;
        // Rules are tried in order and only the first matching branch applies. Example: bottles
        // 0.5 with non-alcohol bottles 0.3 is vice because 0.3 < 0.5, while bottles 0.5 with
        // non-alcohol bottles 0.6 is not, and the later branches are then skipped.
        if (alcoholBottles >= 0.4) {
            if (nonAlcoholBottles < alcoholBottles || nonAlcoholBottles <= 0.25) {
                isImageVice = true;
            }
        } else if (alcoholGlasses >= 0.4) {
            if (nonAlcoholGlasses < alcoholGlasses || nonAlcoholGlasses <= 0.25) {
                isImageVice = true;
            }
        } else if ((isIndexInTopFive(ALCOHOL_BOTTLES, topK) ||
                isIndexInTopFive(ALCOHOL_GLASSES, topK)) &&
                (alcoholBottles > 0.4 || alcoholGlasses > 0.4) && nonAlcoholBottles <= 0.2
                && nonAlcoholGlasses <= 0.2) {
            isImageVice = true;
        } else if (isIndexInTopFive(SOCIAL_PERSON, topK) && person > 0.45) {
            if (alcoholBottles >= 0.3 && nonAlcoholBottles < alcoholBottles &&
                    nonAlcoholBottles < 0.5) {
                isImageVice = true;
            }
            if (alcoholGlasses >= 0.3 && nonAlcoholGlasses < alcoholGlasses && nonAlcoholGlasses < 0.5) {
                isImageVice = true;
            }
        }

        LogEngine.i(TAG, "isImageVice: " + isImageVice);
        return isImageVice;
    }

    /**
     * Scans exactly the five slots of the first topK row, so topK must hold at least five entries.
     */
    private boolean isIndexInTopFive(int index, int[][] topK) {
        for (int i = 0; i < 5; i++) {
            if (topK[0][i] == index) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scales to 320x320, applies the same -1..1 normalisation as isSocialImage, runs the semi
     * model and thresholds its score at NSFW_LABEL.
     */
    private boolean isImageSensitive(Bitmap bitmap, boolean isLocalizedBitmap) {
        LogEngine.i(TAG, "isImageSensitive Start");

        Bitmap scaledBitmap = ContentModeratorUtils.scaleBitmap(bitmap, IMAGE_WIDTH, IMAGE_HEIGHT);

        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(IMAGE_WIDTH * 4 * IMAGE_HEIGHT *
                IMAGE_CHANNELS);
        byteBuffer.order(ByteOrder.nativeOrder());

        int[] intValues = new int[IMAGE_WIDTH * IMAGE_HEIGHT];
        scaledBitmap.getPixels(intValues, 0, scaledBitmap.getWidth(), 0, 0, scaledBitmap.getWidth(),
                scaledBitmap.getHeight());

        // Convert bitmap to byte buffer
        int pixel = 0;

        byteBuffer.rewind();
        for (int i = 0; i < IMAGE_WIDTH; ++i) {
            for (int j = 0; j < IMAGE_HEIGHT; ++j) {
                final int val = intValues[pixel++];
                byteBuffer.putFloat((((val >> 16) & 0xFF)) / 127.5f - 1);
                byteBuffer.putFloat((((val >> 8) & 0xFF)) / 127.5f - 1);
                byteBuffer.putFloat((((val) & 0xFF)) / 127.5f - 1);
            }
        }

        // Define an array to store the model output.
        float[][] labels = new float[1][MODEL_SEMI_CLASSES];

        // Define a map to index the array.
        Map<Integer, Object> output = new HashMap<Integer, Object>();
        output.put(0, labels);

        Object[] input = {byteBuffer};

        LogEngine.i(TAG, "model inference");
        long start = System.currentTimeMillis();
        mTfliteSemiDetection.runForMultipleInputsOutputs(input, output);
        LogEngine.i(TAG, "Time taken by TFLite Run: " + (System.currentTimeMillis() - start));

        // Argmax starts at 0 with index -1, so a strictly higher score wins, ties keep the earlier
        // class, and all-non-positive scores leave maxIndex at -1.
        double[] labelArr = new double[MODEL_SEMI_CLASSES];
        double max = 0;
        int maxIndex = -1;
        for (int i = 0; i < MODEL_SEMI_CLASSES; i++) {
            labelArr[i] = labels[0][i];
            if (max < labelArr[i]) {
                max = labelArr[i];
                maxIndex = i;
            }
        }
        LogEngine.d(TAG, "nsfw: " + labelArr[NSFW_LABEL]);

        // Positive when the score is above 0.75, or above 0.65 while also the top class. Example:
        // 0.7 as top class is positive, but 0.7 with another class at 0.8 is not.
        boolean semiResult = labelArr[NSFW_LABEL] > 0.75;
        if (!semiResult && maxIndex == NSFW_LABEL && labelArr[NSFW_LABEL] > 0.65) {
            semiResult = true;
            LogEngine.i(TAG, "semi because of maxIndex");
        }

        LogEngine.i(TAG, "semiResult: " + semiResult);
        return semiResult;
    }

    /**
     * Returns true on any body-part hit. Otherwise it asks the semi classifier, on person crops
     * for video or on the whole bitmap in every other case.
     */
    public boolean isPrivateImage(Bitmap bitmap, boolean isVideo) {
        LogEngine.i(TAG, "check for private parts start");
        if (!mIsInit) {
            LogEngine.i(TAG, "Init not done");
            return false;
        }

        int originalHeight = bitmap.getHeight();
        int originalWidth = bitmap.getWidth();
        // Letterboxes onto a black 320x320 bitmap with the longest side scaled to 320 and drawn at
        // the top-left. Example: 1080x1920 becomes 180x320 (320*1080/1920), leaving 140 black
        // columns on the right.
        Bitmap letterboxedBitmap = Bitmap.createBitmap(BODY_PART_INPUT_SIZE, BODY_PART_INPUT_SIZE, bitmap.getConfig());
        Canvas canvas = new Canvas(letterboxedBitmap);
        canvas.drawColor(0xff000000);
        Bitmap scaledBitmap;
        if (originalHeight > originalWidth) {
            int scaledWidth = (BODY_PART_INPUT_SIZE * originalWidth) / originalHeight;
            scaledBitmap = ContentModeratorUtils.scaleBitmap(bitmap, scaledWidth, BODY_PART_INPUT_SIZE);
        } else {
            int scaledHeight = (BODY_PART_INPUT_SIZE * originalHeight) / originalWidth;
            scaledBitmap = ContentModeratorUtils.scaleBitmap(bitmap, BODY_PART_INPUT_SIZE, scaledHeight);
        }
        canvas.drawBitmap(scaledBitmap, 0, 0, null);
        // Drawing has already copied the pixels into letterboxedBitmap, so the scaled bitmap can
        // be recycled. Recycling it before drawBitmap would break the draw.
        scaledBitmap.recycle();

        // Four outputs: boxes, class ids, scores and a detection count.
        float[][][] outputLocation = new float[1][MAX_LOCALIZED_DETECTIONS][4];
        float[][] outputClass = new float[1][MAX_LOCALIZED_DETECTIONS];
        float[][] outputScore = new float[1][MAX_LOCALIZED_DETECTIONS];
        float[] numDetections = new float[1];

        Map<Integer, Object> outputMap = new HashMap<>();
        outputMap.put(0, outputLocation);
        outputMap.put(1, outputClass);
        outputMap.put(2, outputScore);
        outputMap.put(3, numDetections);

        // uint8 input with one byte per channel and no normalisation: 320*320*3 = 307,200 bytes.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(1 * BODY_PART_INPUT_SIZE * BODY_PART_INPUT_SIZE * 3 * 1);
        byteBuffer.order(ByteOrder.nativeOrder());

        int[] intValues = new int[BODY_PART_INPUT_SIZE * BODY_PART_INPUT_SIZE];
        letterboxedBitmap.getPixels(intValues, 0, letterboxedBitmap.getWidth(), 0, 0, letterboxedBitmap.getWidth(),
                letterboxedBitmap.getHeight());

        // Convert bitmap to byte buffer
        int pixel = 0;
        byteBuffer.rewind();
        for (int i = 0; i < BODY_PART_INPUT_SIZE; ++i) {
            for (int j = 0; j < BODY_PART_INPUT_SIZE; ++j) {
                final int val = intValues[pixel++];
                // The byte cast wraps values above 127 to negative numbers but keeps the bit
                // pattern, which is what a uint8 input reads.
                byteBuffer.put((byte) ((val >> 16) & 0xFF));
                byteBuffer.put((byte) ((val >> 8) & 0xFF));
                byteBuffer.put((byte) ((val) & 0xFF));
            }
        }

        Object[] input = {byteBuffer};

        LogEngine.i(TAG, "Model inference start");
        long start = System.currentTimeMillis();
        mTfliteBodyPartDetection.runForMultipleInputsOutputs(input, outputMap);
        LogEngine.i(TAG, "Time taken by TFLite Run: " + (System.currentTimeMillis() - start));

        LogEngine.i(TAG, "NMS start");
        // Greedy per-class suppression in slot order. Each surviving slot removes later slots of
        // the same class whose overlap exceeds 0.35, and survivors are packed to the front of the
        // tmp arrays, with index counting them.
        boolean[] isKept = new boolean[MAX_LOCALIZED_DETECTIONS];
        for (int i = 0; i < MAX_LOCALIZED_DETECTIONS; i++) {
            isKept[i] = true;
        }

        float[][][] tmpClassLocation = new float[1][MAX_LOCALIZED_DETECTIONS][4];
        float[][] tmpClassClass = new float[1][MAX_LOCALIZED_DETECTIONS];
        float[][] tmpClassScore = new float[1][MAX_LOCALIZED_DETECTIONS];

        int index = 0;
        for (int i = 0; i < MAX_LOCALIZED_DETECTIONS; i++) {
            if (isKept[i]) {
                tmpClassScore[0][index] = outputScore[0][i];
                // Stores a reference to the model's box row, not a copy.
                tmpClassLocation[0][index] = outputLocation[0][i];
                tmpClassClass[0][index] = outputClass[0][i];
                for (int j = i + 1; j < MAX_LOCALIZED_DETECTIONS; j++) {
                    // Score is not checked here; low-score slots take part in suppression and are
                    // filtered later by isSensitiveBlock.
                    if (tmpClassClass[0][index] == outputClass[0][j]) {
                        float nms = checkNms(tmpClassLocation[0][index], outputLocation[0][j]);
                        if (nms > 0.35f) {
                            isKept[j] = false;
                        }
                    }
                }
                index++;
            }
        }

        // Decode model result to determine if the image is private
        LogEngine.i(TAG, "checking for private parts");
        boolean isSensitiveImage = false;
        // Any surviving detection of a private class with a score above 0.6 makes the whole image
        // private.
        for (int i = 0; i < index; i++) {
            if (isSensitiveBlock(tmpClassClass[0][i], tmpClassScore[0][i])) {
                isSensitiveImage = true;
                break;
            }
        }
        LogEngine.i(TAG, "private part found: " + isSensitiveImage);

        // This branch does real work only for video with no body-part hit; a body-part hit skips
        // the classifier and returns true.
        if (isVideo || isSensitiveImage) {
            if (!isSensitiveImage) {
                // Each crop is classified in turn, and the first positive crop ends the loop.
                List<Bitmap> humanLocalizedBitmaps = getHumanLocalizedBitmaps(bitmap);

                // With no usable person crop, the whole frame goes to the classifier.
                if (humanLocalizedBitmaps != null && humanLocalizedBitmaps.size() > 0) {
                    // Coco has found human bitmaps, check each of them

                    LogEngine.i(TAG, "human localized bimtaps: " + humanLocalizedBitmaps.size());
                    for (Bitmap localizedBitmap : humanLocalizedBitmaps) {
                        isSensitiveImage = isImageSensitive(localizedBitmap, true);
                        if (isSensitiveImage) {
                            break;
                        }
                    }
                } else {
                    // No localized bitmaps were found, so check the whole bitmap
                    isSensitiveImage = isImageSensitive(bitmap, false);
                }
            }
        } else {
            isSensitiveImage = isImageSensitive(bitmap, false);
        }
        return isSensitiveImage;
    }

    /**
     * Runs the person detector on a 300x300 letterboxed copy and returns crops of that letterboxed
     * bitmap, each padded around a detected person; the list is empty when nothing qualifies.
     */
    private List<Bitmap> getHumanLocalizedBitmaps(Bitmap frame) {
        float[][][] outputLocation = new float[1][10][4];
        float[][] outputClass = new float[1][10];
        float[][] outputScore = new float[1][10];
        float[] numDetections = new float[1];

        Map<Integer, Object> outputMap = new HashMap<Integer, Object>();
        outputMap.put(0, outputLocation);
        outputMap.put(1, outputClass);
        outputMap.put(2, outputScore);
        outputMap.put(3, numDetections);

        int originalHeight = frame.getHeight();
        int originalWidth = frame.getWidth();

        Bitmap letterboxedBitmap = Bitmap.createBitmap(COCO_INPUT_SIZE, COCO_INPUT_SIZE, frame.getConfig());
        Canvas canvas = new Canvas(letterboxedBitmap);
        canvas.drawColor(0xff000000);
        int scaledWidth;
        int scaledHeight;
        Bitmap scaledBitmap;
        // scaledWidth/scaledHeight mark the real image area inside the letterbox. Example:
        // 1080x1920 gives scaledWidth 168, ratio 1080/168 ≈ 6.43, scaledHeight 1920/6.43 → 298.
        if (originalHeight > originalWidth) {
            scaledWidth = (COCO_INPUT_SIZE * originalWidth) / originalHeight;
            float aspectRatio = (float) originalWidth / (float) scaledWidth;
            scaledHeight = (int) (originalHeight / aspectRatio);
            scaledBitmap = ContentModeratorUtils.scaleBitmap(frame, scaledWidth, COCO_INPUT_SIZE);
        } else {
            // Landscape mirror of the case above: 1920x1080 gives scaledHeight 168 and scaledWidth
            // 298.
            scaledHeight = (COCO_INPUT_SIZE * originalHeight) / originalWidth;
            scaledBitmap = ContentModeratorUtils.scaleBitmap(frame, COCO_INPUT_SIZE, scaledHeight);
            float aspectRatio = (float) originalHeight / (float) scaledHeight;
            scaledWidth = (int) (originalWidth / aspectRatio);
        }
        // The image is drawn at the top-left, so padding lies only right or below; the scaled
        // bitmap is recycled only after drawing has copied its pixels.
        canvas.drawBitmap(scaledBitmap, 0, 0, null);
        scaledBitmap.recycle();

        // uint8 input with three bytes per pixel: 300*300*3 = 270,000 bytes.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(1 * COCO_INPUT_SIZE * COCO_INPUT_SIZE * 3 * 1);
        byteBuffer.order(ByteOrder.nativeOrder());

        int[] intValues = new int[COCO_INPUT_SIZE * COCO_INPUT_SIZE];
        letterboxedBitmap.getPixels(intValues, 0, letterboxedBitmap.getWidth(), 0, 0, letterboxedBitmap.getWidth(),
                letterboxedBitmap.getHeight());

        // Convert bitmap to byte buffer
        int pixel = 0;
        byteBuffer.rewind();
        for (int i = 0; i < COCO_INPUT_SIZE; ++i) {
            for (int j = 0; j < COCO_INPUT_SIZE; ++j) {
                final int val = intValues[pixel++];
                byteBuffer.put((byte) ((val >> 16) & 0xFF));
                byteBuffer.put((byte) ((val >> 8) & 0xFF));
                byteBuffer.put((byte) ((val) & 0xFF));
            }
        }

        Object[] input = {byteBuffer};

        LogEngine.i(TAG, "Model inference start");
        long start = System.currentTimeMillis();
        mTfliteCocoBodyPartDetection.runForMultipleInputsOutputs(input, outputMap);
        LogEngine.i(TAG, "Time taken by TFLite Run: " + (System.currentTimeMillis() - start));

        // Rects are in the 300x300 letterboxed space, so the crops below come from
        // letterboxedBitmap, not from the original frame.
        List<Rect> localisedRects = getHumanLocalizedRects(outputClass, outputScore, outputLocation,
                letterboxedBitmap.getHeight(), letterboxedBitmap.getWidth(), 10);
        List<Bitmap> localisedBitmaps = new ArrayList<>();
        if (localisedRects != null && localisedRects.size() > 0) {
            // Coco has found human blocks, crop each of them from the input bitmap

            LogEngine.i(TAG, "human localized rects: " + localisedRects.size());
            for (Rect rect : localisedRects) {
                Bitmap copy = letterboxedBitmap.copy(letterboxedBitmap.getConfig(), true);
                int left = rect.left;
                int top = rect.top;
                int right = rect.right;
                int bottom = rect.bottom;
                // Clipping the bottom and right edges to the scaled extent keeps each crop from
                // running into the black padding.
                if (bottom > scaledHeight) {
                    bottom = scaledHeight;
                }

                if (right > scaledWidth) {
                    right = scaledWidth;
                }
                int width = right - left;
                int height = bottom - top;
                // Crops under 5000 pixels are dropped: 60x80 = 4800 is skipped, while 80x70 = 5600
                // is kept.
                if ((width * height) < 5000) {
                    continue;
                }
                Bitmap sectionalBitmap = Bitmap.createBitmap(copy, left, top, width, height);
                localisedBitmaps.add(sectionalBitmap);
            }
        }
        return localisedBitmaps;
    }

    /**
     * Reads the first maxNumDetected slots and turns each person detection above 0.5 into a pixel
     * rectangle padded by 25 on every side and clamped to the bitmap. Example: width 300 with left
     * 0.1 and right 0.9 gives left 5 and right 295.
     */
    private List<Rect> getHumanLocalizedRects(float[][] outputClass, float[][] outputScore,
                                              float[][][] outputLocation, int height, int width,
                                              int maxNumDetected) {
        List<Rect> localizedRect = new ArrayList<>();
        for (int j = 0; j < maxNumDetected; j++) {
            float curClass = outputClass[0][j];
            float curScore = outputScore[0][j];
            // The float class is compared exactly with 0, so only an exact person id matches.
            if (curClass == PERSON && curScore > PERSON_CONFIDENCE) {
                LogEngine.d(TAG, "Person block identified with score: " + outputScore[0][j]);
                Rect boundingBox = new Rect();
                boundingBox.left = (int) (outputLocation[0][j][LEFT] * width) - 25;
                if (boundingBox.left < 0) {
                    boundingBox.left = 0;
                }
                boundingBox.top = (int) (outputLocation[0][j][TOP] * height) - 25;
                if (boundingBox.top < 0) {
                    boundingBox.top = 0;
                }
                boundingBox.right = (int) (outputLocation[0][j][RIGHT] * width) + 25;
                if (boundingBox.right > width) {
                    boundingBox.right = width;
                }
                boundingBox.bottom = (int) (outputLocation[0][j][BOTTOM] * height) + 25;
                if (boundingBox.bottom > height) {
                    boundingBox.bottom = height;
                }
                localizedRect.add(boundingBox);
            }
        }
        return localizedRect;
    }

    /**
     * Maps every private-part detection to a rectangle in the bitmap's own pixels (no padding, +1
     * on right and bottom, clamped), groups them as breast, genitalia and buttocks at list indices
     * 0, 1 and 2, and hands them to ContentModeratorUtils with a timestamped file name.
     */
    private void dumpOutput(Bitmap bitmap, int maxClass, float[][][] outputLocation, float[][] outputClass, float[][] outputScore) {
        int origHeight = bitmap.getHeight();
        int origWidth = bitmap.getWidth();

        List<Rect> breastList = new ArrayList<>();
        List<Rect> genitaliaList = new ArrayList<>();
        List<Rect> buttocksList = new ArrayList<>();
        boolean isPrivateBlockPresent = false;
        for (int i = 0; i < maxClass; i++) {
            if (isSensitiveBlock(outputClass[0][i], outputScore[0][i])) {
                if (!isPrivateBlockPresent) {
                    isPrivateBlockPresent = true;
                }
                Rect boundingBox = new Rect();
                boundingBox.left = (int) (outputLocation[0][i][LEFT] * origWidth);
                if (boundingBox.left < 0) {
                    boundingBox.left = 0;
                }
                boundingBox.top = (int) (outputLocation[0][i][TOP] * origHeight);
                if (boundingBox.top < 0) {
                    boundingBox.top = 0;
                }
                boundingBox.right = (int) (outputLocation[0][i][RIGHT] * origWidth) + 1;
                if (boundingBox.right > origWidth) {
                    boundingBox.right = origWidth;
                }
                boundingBox.bottom = (int) ((outputLocation[0][i][BOTTOM]) * origHeight) + 1;
                if (boundingBox.bottom > origHeight) {
                    boundingBox.bottom = origHeight;
                }
                if (outputClass[0][i] == F_BREAST || outputClass[0][i] == M_BREAST) {
                    breastList.add(boundingBox);
                }
                if (outputClass[0][i] == F_GENITALIA || outputClass[0][i] == M_GENITALIA) {
                    genitaliaList.add(boundingBox);
                }
                if (outputClass[0][i] == BUTTOCKS) {
                    buttocksList.add(boundingBox);
                }
            }
        }

        List<List<Rect>> rectsList = new ArrayList<>();
        rectsList.add(0, breastList);
        rectsList.add(1, genitaliaList);
        rectsList.add(2, buttocksList);
        // The name is the current millis followed by "bodypart_yes.jpg" when any private block was
        // found, and "bodypart_no.jpg" otherwise.
        String filePath = System.currentTimeMillis() + "bodypart";
        if (isPrivateBlockPresent) {
            filePath = filePath + "_yes.jpg";
        } else {
            filePath = filePath + "_no.jpg";
        }
        ContentModeratorUtils.createDirectoryAndSaveFile(mContext, bitmap, rectsList, filePath);
    }

    /**
     * Check whether the detected class is a private body part.
     *
     * @param bodyPart body part id
     * @param score    detection score
     * @return true if detected body part is private, false otherwise
     */
    private boolean isSensitiveBlock(float bodyPart, float score) {
        LogEngine.d(TAG, "Body part class: " + bodyPart + " score: " + score);
        // Exact float equality works because whole-number class ids are stored exactly in a float.
        return (bodyPart == F_BREAST ||
                bodyPart == F_GENITALIA ||
                bodyPart == M_BREAST ||
                bodyPart == M_GENITALIA ||
                bodyPart == BUTTOCKS) &&
                score > BODY_PART_CONFIDENCE;
    }

    /**
     * Calculate the NMS value between the current class and other.
     *
     * @param first First Location
     * @param second Second Location
     */
    private float checkNms(float[] first, float[] second) {
        // Intersection-over-union of two [top, left, bottom, right] boxes. Example: [0,0,0.5,0.5]
        // and [0,0.25,0.5,0.75] each have area 0.25 and intersect in 0.125, so IoU = 0.125/0.375 ≈
        // 0.33, below 0.35. Two zero-area boxes give 0/0 = NaN, which never exceeds the threshold.
        float xMin1 = first[1];
        float xMin2 = second[1];
        float yMin1 = first[0];
        float yMin2 = second[0];
        float xMax1 = first[3];
        float xMax2 = second[3];
        float yMax1 = first[2];
        float yMax2 = second[2];

        float area1 = Math.max(0, xMax1 - xMin1) * Math.max(0, yMax1 - yMin1);
        float area2 = Math.max(0, xMax2 - xMin2) * Math.max(0, yMax2 - yMin2);
        float interXMin = Math.max(xMin1, xMin2);
        float interXMax = Math.min(xMax1, xMax2);
        float interYMin = Math.max(yMin1, yMin2);
        float interYMax = Math.min(yMax1, yMax2);
        float intersectedArea = Math.max(0, interXMax - interXMin) * Math.max(0, interYMax - interYMin);
        return intersectedArea / (area1 + area2 - intersectedArea);
    }
}
