/*
 * Runs a TensorFlow Lite model from the app assets over one bitmap and reports whether the score
 * of one output class passes a fixed threshold. init uses a GPU delegate when the device supports
 * one, or two CPU threads otherwise, then maps the model and builds the interpreter. Only a
 * successful build sets mIsInit. isFramePrivate returns false until init has succeeded; after that
 * it scales the bitmap to 128 by 128, packs it as normalized floats and runs inference. deInit
 * releases the interpreter and the delegate, so the instance then needs another init.
 */
package com.samsung.android.alive.service.engine.contentmoderation;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.gpu.CompatibilityList;
import org.tensorflow.lite.gpu.GpuDelegate;

public class FilterFrames {
    private static final String TAG = "FilterFrames";

    private static final String FRAME_FILTERING_MODEL = "filtering_model_gpu_fp16.tflite";
    private static final Integer IMAGE_HEIGHT = 128;
    private static final Integer IMAGE_WIDTH = IMAGE_HEIGHT;
    private static final Integer IMAGE_CHANNELS = 3;
    /**
     * Length of the model's single output row; the score at index NSFW_LABEL is the only one read
     * from it.
     */
    private static final int FILTERING_MODEL_CLASSES = 81;
    private static final int NSFW_LABEL = 46;

    private Interpreter mTfliteFilteringModel;
    private Interpreter.Options mTfliteFilteringModelOptions;
    private GpuDelegate mGpuDelegate;
    private Context mContext;

    /**
     * Set only after the interpreter is built, so a failed model load leaves isFramePrivate
     * returning false and deInit doing nothing.
     */
    private boolean mIsInit = false;

    public void init(Context context) {
        mContext = context;
        mTfliteFilteringModelOptions = new Interpreter.Options();

        CompatibilityList compatList = new CompatibilityList();
        if(compatList.isDelegateSupportedOnThisDevice()){
            // if the device has a supported GPU, add the GPU delegate
            LogEngine.i(TAG, "Enabling GPU Delegate");
            GpuDelegate.Options delegateOptions = compatList.getBestOptionsForThisDevice();
            mGpuDelegate = new GpuDelegate(delegateOptions);
            mTfliteFilteringModelOptions.addDelegate(mGpuDelegate);
        } else {
            // if the GPU is not supported, run on 2 threads
            LogEngine.i(TAG, "Not GPU, enabling 2 threads");
            mTfliteFilteringModelOptions.setNumThreads(2);
        }

        try {
            mTfliteFilteringModel = new Interpreter(loadModelFile(FRAME_FILTERING_MODEL), mTfliteFilteringModelOptions);
            mIsInit = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void deInit() {
        if (!mIsInit)
            return;

        mIsInit = false;
        // The interpreter is closed before the GPU delegate it was built with.
        mTfliteFilteringModel.close();
        mTfliteFilteringModel = null;
        mTfliteFilteringModelOptions = null;
        if (mGpuDelegate != null) {
            mGpuDelegate.close();
            mGpuDelegate = null;
        }
    }

    // maps the model file from the assets into memory
    private MappedByteBuffer loadModelFile(String modelFile) throws IOException {

        // Uses the context stored by init, so this can only run after mContext is set.
        AssetManager am = mContext.getAssets();
        try (AssetFileDescriptor fileDescriptor = am.openFd(modelFile);
             FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor())) {
            FileChannel fileChannel = inputStream.getChannel();
            long startOffset = fileDescriptor.getStartOffset();
            long declaredLength = fileDescriptor.getDeclaredLength();
            // Map only the asset's slice of the packaged file. openFd works only for assets stored
            // uncompressed. The mapping stays valid after the file is closed.
            return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
        }
    }

    /**
     * Method which pre-processes frame and runs through filter model
     *
     * @param bitmap Bitmap to be processed
     */
    public boolean isFramePrivate(Bitmap bitmap) {
        LogEngine.i(TAG, "isFramePrivate Start");
        if (!mIsInit)
            return false;

        bitmap = ContentModeratorUtils.scaleBitmap(bitmap, IMAGE_WIDTH, IMAGE_HEIGHT);

        ByteBuffer byteBuffer;
        // Holds one 4-byte float per channel, 4 * 128 * 128 * 3 = 196608 bytes, in native byte
        // order as the interpreter expects for direct buffers.
        byteBuffer = ByteBuffer.allocateDirect(4 * IMAGE_WIDTH * IMAGE_HEIGHT * IMAGE_CHANNELS);
        byteBuffer.order(ByteOrder.nativeOrder());
        int[] intarray = new int[IMAGE_WIDTH * IMAGE_HEIGHT];
        // Fills intarray row by row with a stride of the bitmap width, which is 128 after scaling.
        bitmap.getPixels(intarray, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int pixel = 0;
        byteBuffer.rewind();
        for (int i = 0; i < IMAGE_WIDTH; ++i) {
            for (int j = 0; j < IMAGE_HEIGHT; ++j) {
                // The index i*128+j walks intarray in stored order only because width and height
                // are both 128: i is the row and j the column. Red, green and blue come from bits
                // 16, 8 and 0, and alpha is dropped. A channel value of 255 becomes 1.0, 0 becomes
                // -1.0, and 200 becomes about 0.569.
                pixel=intarray[i*IMAGE_HEIGHT + j];
                // reducing 0 to 255 (8 bit) range to -1.0 to 1.0 and pushing to byteBuffer
                byteBuffer.putFloat((((pixel >> 16) & 0xFF) / 127.5f) - 1);
                byteBuffer.putFloat((((pixel >> 8) & 0xFF) / 127.5f) - 1);
                byteBuffer.putFloat(((pixel & 0xFF) / 127.5f) - 1);
            }

        }
        // The model's output tensor 0 is written into this one-row array of 81 class scores.
        float[][] filterResult = new float[1][FILTERING_MODEL_CLASSES];
        Map<Integer,Object> nflResult = new HashMap<>();
        nflResult.put(0, filterResult);
        Object[] input = new Object[1];
        input[0] = byteBuffer;

        LogEngine.i(TAG,"model inference");
        mTfliteFilteringModel.runForMultipleInputsOutputs(input, nflResult);
        LogEngine.d(TAG, "Filtering frame, nsfw: " + filterResult[0][NSFW_LABEL]);

        // Only a score strictly above 0.2 counts as private: 0.25 gives true, while 0.2 gives
        // false.
        boolean semiResult = filterResult[0][NSFW_LABEL] > 0.2;
        LogEngine.i(TAG,"semiResult: "+semiResult);
        return  semiResult;
    }
}
