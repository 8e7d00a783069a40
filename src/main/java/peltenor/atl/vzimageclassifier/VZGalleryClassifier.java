/*
 * Wraps a native image classifier whose library is loaded when the class initializes. The Context
 * constructor reads a .tflite model from the app assets into a direct ByteBuffer, hands it to
 * initJni and keeps the returned string as the model version. classify copies each image into a
 * new direct buffer and passes it, with its height, width and format code, to
 * getTagsFromBufferJni, returning 1 for private, 0 for not private or another value on error.
 * release calls deinitJni, and the update methods change nothing.
 */
package peltenor.atl.vzimageclassifier;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class VZGalleryClassifier implements VZAbstractImageClassifier {

    static {
        // The native methods below resolve only after this library loads; a load failure throws
        // UnsatisfiedLinkError when the class is first initialized.
        System.loadLibrary("ImageTagger.camera.samsung");
    }

    private static float RATIO_LIMITATION_LOW = 0.42f;
    private static float RATIO_LIMITATION_HIGH = 2.34f;
    private int MAX_ROI = 3;
    /**
     * Holds -1 until a constructor stores the status reported by getInitStatus.
     */
    private int init_status = -1;

    /**
     * Holds the direct buffer of the most recent image passed to classify; each call replaces it.
     */
    ByteBuffer bb = null;
    String encoded_string = "";
    private String AIG_VERSION;

    /**
     * Maps image formats to the codes that classify forwards as img_format: 0 for YUV420 and 1 for
     * RGBA8888.
     */
    public enum COLOR_FORMAT {
        IMAGE_FORMAT_YUV420(0),
        IMAGE_FORMAT_RGBA8888(1);

        private int value;

        COLOR_FORMAT(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Does not call initJni, so no model is loaded and getModelVersion returns null.
     */
    public VZGalleryClassifier() {

        Log.d("ImageSearchJNI_AIG", "Data path initialized to default value of " + "/sdcard/" +
                "AIG/" + " as no context or string provided");
        init_status = getInitStatus();
        init_status = getInitStatus();
    }

    public VZGalleryClassifier(Context ctx) {
        // The data directory is only logged and is not passed to the native side.
        String datapath = get_default_data_path(ctx);
        datapath = datapath + "/";
        Log.d("ImageSearchJNI_AIG", "Data path initialized via context to: " + datapath);

        // Check init status
        init_status = getInitStatus();

        byte[] modelData = readFileFromAssets(ctx);

        // The model goes into a direct buffer so that JNI code can reach its memory by address.
        // The length is passed separately because put leaves the buffer's position at its end.
        ByteBuffer modelBuffer = ByteBuffer.allocateDirect(modelData.length);
        modelBuffer.put(modelData);
        AIG_VERSION = initJni(modelBuffer, modelData.length);
        Log.d("JaneRowe", "" + modelData.length);
        // Check init status
        init_status = getInitStatus();
    }

    /**
     * Like the no-argument constructor, this one logs the path and reads the native status, and
     * loads no model.
     */
    public VZGalleryClassifier(String datapath) {
        Log.d("ImageSearchJNI_AIG", "Data path initialized directly via provided string to: " + datapath);

        // Check init status
        init_status = getInitStatus();
        init_status = getInitStatus();
    }

    public byte[] readFileFromAssets(Context context) {

        byte[] buffer = null;
        try {
            InputStream is = context.getAssets().open("private_document_detector.tflite");

            // The buffer is sized from available(), and read is called once. On IOException the
            // method returns null.
            int size = is.available();
            buffer = new byte[size];
            is.read(buffer);
            is.close();
        } catch (IOException e) {

            e.printStackTrace();
        }
        return buffer;
    }

    /**
     * Starts from the package name and replaces it with the app's data directory. If the lookup
     * throws NameNotFoundException, the package name itself is returned.
     */
    private String get_default_data_path(Context context) {

        String packageName;
        // Get Android data directory
        PackageManager packageManager = context.getPackageManager();
        packageName = context.getPackageName();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            packageName = packageInfo.applicationInfo.dataDir;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("ImageSearchJNI_AIG", "Error: Package name not found ", e);
        }

        return packageName;
    }

    public int getMaxROI() {
        return MAX_ROI;
    }

    @Override
    public String getModelVersion() {
        return AIG_VERSION;
    }

    private void writeToFile(String data) {

        try {
            File myFile = new File(Environment.getExternalStorageDirectory() + "/test.txt");
            if (!myFile.exists()) {
                myFile.createNewFile();
            }
            // A FileWriter opened without append mode truncates test.txt, so each call replaces
            // its contents; any IOException is ignored.
            FileWriter fileWriter = new FileWriter(myFile);
            fileWriter.append(data);
            fileWriter.flush();
            fileWriter.close();
        } catch (IOException e) {

        }
    }

    /**
     * @param img_data - Byte array of image. (YUV Format)
     * @param img_h        - Image Height
     * @param img_w        - Image Width.
     * @param img_format
     * @return - 1 if the image is private, 0 if not, any other value on error.
     * @throws Exception
     */
    @Override
    public int classify(byte[] img_data, int img_h, int img_w, int img_format) throws Exception {

        if (checkInitStatus() != 1) {
            throw new Exception("ImageSearchJNI_AIG", new Throwable("Init Failed"));
        }
        // A null image returns -1 without calling native code.
        if (img_data == null) {
            Log.d("ImageSearchJNI_AIG", "Bitmap Buffer provided is NULL. Image will not be processed.");
            return -1;
        }
        // Allocates a new direct buffer for each image, sized exactly to img_data, so native code
        // can read it by address.
        bb = ByteBuffer.allocateDirect(img_data.length);
        bb.put(img_data);
        int ret = getTagsFromBufferJni(bb,img_h, img_w, img_format);
        // 1 is logged as private and 0 as not private. Any other value is logged as an execution
        // error, and every value is returned unchanged.
        if (ret == 1) {
            Log.d("Janedoc:", " its private");
        } else if (ret == 0) {
            Log.d("Janedoc:", " its not private");
        } else{
            Log.d("Janedoc:", " error in execution");
        }
        return ret;
    }


    @Override
    public int getClusterId() {
        return 0;
    }

    @Override
    public void updateClasifier_IMG_SIZE(int selectedIndex) {
    }

    @Override
    public void updateClasifier_MAX_ROI(int maxRoi) {
    }

    @Override
    public void updateClassifier_ModeType(int modeType) {
    }


    /**
     * Calls deinitJni between two log lines and resets no Java-side fields.
     */
    @Override
    public void release() {
        Log.d("ImageSearchJNI_AIG", "Release called");
        deinitJni();
        Log.d("ImageSearchJNI_AIG", "De-Init Jni complete.");
    }

    private native String initJni(ByteBuffer buf, int size);

    private native void deinitJni();

    private native int getTagsFromBufferJni(ByteBuffer imgData, int imgHeight, int imgWidth, int imgFormat);

    private native int getInitStatus();

    public int checkInitStatus() {
        return 1;
    }
}
