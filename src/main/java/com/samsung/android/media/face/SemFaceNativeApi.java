package com.samsung.android.media.face;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import com.samsung.android.alive.service.engine.face.util.FaceConstants;
import com.samsung.android.alive.service.engine.face.util.FaceUtils;

/**
 * Static JNI bindings with no Java-side state. Detection and recognition results stay in the
 * native library between calls, so the call order in the doc comments applies to every caller.
 */
public class SemFaceNativeApi {
    /**
     * Used by the static initializer's log lines.
     */
    private final static String TAG = "SemFaceNativeApi";

    static {
        // The engine name picks what to load. An unknown name loads nothing, and the class still
        // initializes.
        String deviceVersion = FaceUtils.getCurrentFaceEngine();
        // The V3 and V2 branches load the same library; only the log text differs.
        if (deviceVersion.equals(FaceConstants.SRCBv3_ENGINE)) {
            Log.i(TAG, "SemFaceNativeApi Loading SRCBv3_ENGINE jni lib from device");
            // System.loadLibrary throws UnsatisfiedLinkError if the library is absent, which fails
            // initialization of this class.
            System.loadLibrary("saiv_HprFace_cmh_support_jni.camera.samsung");
        } else if (deviceVersion.equals(FaceConstants.SRCBv2_ENGINE)) {
            Log.i(TAG, "SemFaceNativeApi Loading SRCBv2_ENGINE jni lib from device");
            System.loadLibrary("saiv_HprFace_cmh_support_jni.camera.samsung");
        } else {
            // With nothing loaded, the first native method call throws UnsatisfiedLinkError
            // instead.
            Log.i(TAG, "unsupported face engine version: " + deviceVersion);
        }
    }

    /**
     * Not instantiable; every member is static.
     */
    private SemFaceNativeApi() {}

    /** Initialize Face Recognition engine
     * It is API to initialize Face Recognition Engine. This function is used in SemFaceRecognition class instance creation stage.
     * Should be called first to use other functions
     * @return 0 if success, -1 if fail
     */
    public static native int recognitionCreate();

    /** Release Face Recognition engine
     * It is API to release internal variables  in Face recognition engine.  This function is used in SemFaceRecognition class instance release stage
     */
    public static native int recognitionDestroy();

    /** Initialize Face Detection engine
     * It is API to initialize Face Detection Engine. This function is used in SemFaceRecognition class instance creation stage.
     * @return 0 if success, -1 if fail
     */
    public static native int detectionCreate();

    /** Release Face Detection engine
     * It is API to release internal variables  in Face Detection engine.  This function is used in SemFaceRecognition class instance release stage
     */
    public static native void detectionDestroy();

    /** find face from YUV buffer
     * It is API to detect face from images and make feature vector for face recognition. all of detected face rectangle
     * and landmarks can be retrieved using detectionGetFaceNum(), detectionGetFaceRect() functions in SemFaceRecognition class
     * @param buffer : YUV buffer that contains decoded jpeg or raw image
     * @param width : camera preview width
     * @param height : camera preview height
     * @return 0 if success, -1 if fail
     */
    public static native int recognitionFindFace(byte[] buffer, int width,
            int height);

    /** find face on Bitmap image
     * It is API to detect face from images and make feature vector for face recognition.
     * all of detected face rectangle and landmarks can be retrieved using detectionGetFaceNum(), detectionGetFaceRect() functions in SemFaceRecognition class
     * @param bitmap : bitmap
     * @return 0 if success, -1 if fail
     */
    public static native int recognitionFindFaceOnBitmap(Bitmap bitmap);

    /** get face's landmarks
     * It is API to calculate eyes, nose and mouth coordinate from detected face rectangle. It is used in SemFaceRecognition class
     * @param faceRect : detected face rectangle
     * @return landmarks array if success, NULL if fail
     */
    public static native Point[] recognitionFindLandmark(Rect faceRect);

    /** get face's number
     * It is API to get the number of detected face. It is used in SemFaceRecognition class
     * @return number of detected face
     */
    public static native int detectionGetFaceNum();

    /** get face's rectangle
     * It is API to get a detected face rectangle. It is used in SemFaceRecognition class
     * @param face_num : detected face index
     * @return the face rectangle of face_num index
     */
    public static native Rect detectionGetFaceRect(int face_num);

    /** get face's degree
     * It is API to get a detected face pose. It is used in SemFaceRecognition class
     * @param face_num : detected face index
     * @return the face pose of face_num index
     */
    public static native int detectionGetFacePose(int face_num);

    /** get main feature vector that will be saved to DB
     * It is API to get a main feature vector that will be saved to DB. It is used in SemFaceRecognition class
     * @param faceRect : detected face's rectangle
     * @param landmark : the coordinate of face's eyes, nose mouth
     * @param face_pose : face pose
     * @return feature ID which can be used to retrieve feature vector and matching rate calculation
     */
    public static native int recognitionExtractFeature(Rect faceRect, Point[] landmark, int face_pose);

    /** load feature vectors
     * It is API to load face's feature vector and landmark points from DB in order to regenerate original thumbnail image.
     * It is used in SemFaceRecognition class
     * @return feature ID
     */
    public static native int recognitionLoadFeature(int pid);

    /** do clustering
     * It is API to make clustering information based on stacked feature vectors by calling recognitionExtractFeature() function.
     * It is used in SemFaceRecognition class
     * @return number of the created cluster
     */
    public static native int recognitionDoClustering();

    /** export clustering info and parameter which are necessary for calculating external matching rate
     * It is API to export clustering information computed in recognitionDoClustering() function. for every feature vector, it computes the information contains
     * whether feature vectors are similar to any cluster representative feature vectors. It is used in SemFaceRecognition class
     * @return SemFaceRecognition.ClusterInfo class that contains variables that should be saved to DB. These values should be used in recognitionLoadClusterData() function
     */
    public static native SemFaceRecognition.ClusterInfo recognitionGetClusterInfo();

    /** load clustering infomation and parameters
     * it is API to load the clustering information and parameters before doing clustering. It computes some numbers required and loads variables into C function.
     * recognitionLoadFeature() and doClustering() functions should be executed after calling this function. It is used in SemFaceRecognition class
     * @param Cinfo : SemFaceRecognition.ClusterInfo class. the data should be same as recognitionGetClusterInfo() function.
     */
    public static native void recognitionLoadClusterData(SemFaceRecognition.ClusterInfo Cinfo);

    /** set a lab model and Nist model directory path
     * It is API to set a lab model and Nist model directory path.
     * @param labModelDir : directory path that lab model is located.
     * @param nistModelDir : directory path that nist model is located.
     */
    public static native int recognitionSetFaceDir(String labModelDir, String nistModelDir);


    /** set face thumnail size
     * It is API to set internal usage thumbnail size.
     * @param size : face thumbnail size
     */
    public static native void recognitionSetThumbnailSize(int size);

    /** compute matching rate between train and query feature vectors
     * It is API to do matching rate calculation between given train and query feature vectors. the given feature vectors should be extracted by recognitionExtractFeature() and recognitionLoadFeature() functions.
     * It should be called after doing clustering function. It return external matching rate.
     * @param ftid_train : feature vector id of registered people.
     * @param ftid_query : feature vector id of queried person.
     * @param type : type of feature group id of query feature vector.
     * @return matching rate
     */
    public static native int recognitionCompareFeature(int ftid_train, int ftid_query, int type);

    /** compute matching rate between multiple train person and queried person
     * It is API to do matching rate calculation between given multiple train feature vectors list and queried person. the given feature vectors should be returned by recognitionExtractFeature, recognitionLoadFeature function.
     * It return external matching rate.
     * It should be called after doing clustering function.
     * @param ftid_query : feature vector id of queried person.
     * @param ftid_train : array of feature ID of registered person.
     * @param type : array of feature group id
     * @return matching rate between input two persons.
     */
    public static native int recognitionCompareFeatures(int ftid_query, int[] ftid_train, int[] type);
}
