package com.samsung.android.media.face;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import java.util.ArrayList;

/**
 * Thin wrapper over SemFaceNativeApi. It also keeps the last image size and, for each face index,
 * the rectangle and landmarks fetched by getFaceRect, which extractFaceFeature reuses.
 */
public class SemFaceRecognition {
    /**
     * Native code fills and reads these fields, so their names and types are part of the JNI
     * contract.
     */
    public static class ClusterInfo{
        public int numOfCluster;
        public Cluster[] clusters;
    }

    public static class Cluster{
        public int[] members;
        public int[] fid;
        public int numOfMember;
        public int numOfFid;
        public int cid;
    }

    private static final String TAG = "SemFaceRecognition";
    private static SemFaceRecognition sRecognitionInstance = null;

    private final ArrayList<Rect> mFace = new ArrayList<>();
    private final ArrayList<Point[]> mLandmark = new ArrayList<>();
    private int mImageWidth;
    private int mImageHeight;

    private SemFaceRecognition() {}

    /**
     * Lazily creates one shared wrapper on first use.
     */
    public static SemFaceRecognition getInstance() {
        if(sRecognitionInstance == null) {
            Log.i(TAG,"create new instance");
            sRecognitionInstance = new SemFaceRecognition();
        }
        return sRecognitionInstance;
    }

    public void setFaceDir(String labModelDir, String nistModelDir) {
        SemFaceNativeApi.recognitionSetFaceDir(labModelDir, nistModelDir);
    }

    /**
     * Returns 0 on success and -1 on failure; must come before other recognition calls.
     */
    public int create() {
        return SemFaceNativeApi.recognitionCreate();
    }

    /** Release Face Recognition engine
     * It is API to release internal variables  in Face recognition engine.  This function is used in SemFaceRecognition class instance release stage
     */
    public void release() {
        SemFaceNativeApi.recognitionDestroy();
    }

    /** find face from YUV buffer
     * It is API to detect face from YUV images.
     * @param buffer : YUV buffer that contains decoded jpeg or raw image
     * @param width : camera preview width
     * @param height : camera preview height
     * @return 0 if success, -1 if fail
     */
    public int findFace(byte[] buffer, int width, int height) {
        // Both findFace overloads clear the per-face caches and record the image size. getFaceRect
        // rotates against that size, and stale entries would otherwise line up with the new faces.
        mFace.clear();
        mLandmark.clear();
        mImageWidth = width;
        mImageHeight = height;

        return SemFaceNativeApi.recognitionFindFace(buffer, width, height);
    }

    /** find face on Bitmap image
     * It is API to detect face from bitmap images.
     * @param bitmap : bitmap to use input
     * @return 0 if success, -1 if fail
     */
    public int findFace(Bitmap bitmap) {
        mFace.clear();
        mLandmark.clear();
        // A null bitmap throws NullPointerException here, before the native call.
        mImageWidth = bitmap.getWidth();
        mImageHeight = bitmap.getHeight();

        return SemFaceNativeApi.recognitionFindFaceOnBitmap(bitmap);
    }

    /** get face's rectangle
     * It is API to get a detected face rectangle it should be called after calling findFace function
     * @param face_num : detected face index
     * @param degree : degree of image
     * @return the face rectangle of face_num index
     */
    public Rect getFaceRect(int face_num, int degree) {
        // The landmarks come from the unrotated native rectangle, and that copy is what
        // extractFaceFeature uses. Only the returned rectangle is rotated.
        Rect rect = SemFaceNativeApi.detectionGetFaceRect(face_num);
        // add(index, ...) inserts at face_num, so call this in order 0, 1, 2, ... after findFace.
        // Skipping an index throws IndexOutOfBoundsException, and repeating one shifts later
        // entries.
        mFace.add(face_num, new Rect(rect));
        Point[] landmark = SemFaceNativeApi.recognitionFindLandmark(rect);
        mLandmark.add(face_num, landmark);
        int imgWidth = mImageWidth;
        int imgHeight = mImageHeight;

        // Example with width 100, height 50 and rect (10,5,30,20): 90 gives (5,70,20,90), 180
        // gives (70,30,90,45), 270 gives (30,10,45,30). Any other degree returns an unrotated
        // copy.
        switch(degree) {
            case 90:
                rect = new Rect(rect.top, imgWidth - rect.right, rect.bottom, imgWidth - rect.left);
                break;
            case 180:
                rect = new Rect(imgWidth - rect.right, imgHeight - rect.bottom, imgWidth - rect.left, imgHeight - rect.top);
                break;
            case 270:
                rect = new Rect(imgHeight - rect.bottom, rect.left, imgHeight - rect.top, rect.right);
                break;
            case 0:
            default:
                rect = new Rect(rect.left, rect.top, rect.right, rect.bottom);
                break;
        }
        return rect;
    }

    /** get face's pose
     * It is API to get a detected face pose
     * @param face_num : detected face index
     * @return the face pose of face_num index
     */
    public int getFacePose(int face_num) {
        return SemFaceNativeApi.detectionGetFacePose(face_num);
    }

    /** get main feature vector that will be saved to DB
     * It is API to get a main feature vector that will be saved to DB.
     * @param face_num : detected face index
     * @param face_pose : face pose
     * @return feature ID which can be used to retrieve feature vector and matching rate calculation
     */
    public int extractFaceFeature(int face_num, int face_pose) {
        // getFaceRect must have been called for this face_num first, or get throws
        // IndexOutOfBoundsException.
        Point landmark[] = mLandmark.get(face_num);
        return SemFaceNativeApi.recognitionExtractFeature(mFace.get(face_num), landmark, face_pose);
    }

    /** load feature vectors
     * It is API to load face's feature vector and landmark points from DB in order to regenerate original thumbnail image
     * @return feature ID
     */
    public int loadFaceFeature(int ftId) {
        return SemFaceNativeApi.recognitionLoadFeature(ftId);
    }

    /** do clustering
     * It is API to make clustering information based on stacked feature vectors by calling recognitionExtractFeature() function.
     * @return number of the created cluster
     */
    public int doClustering() {
        return SemFaceNativeApi.recognitionDoClustering();
    }

    /** export clustering info and parameter which are necessary for calculating external matching rate
     * It is API to export clustering information computed in recognitionDoClustering() function. for every feature vector, it computes the information contains
     * whether feature vectors are similar to any cluster representative feature vectors.
     * @return SemFaceRecognition.ClusterInfo class that contains variables that should be saved to DB. These values should be used in recognitionLoadClusterData() function
     */
    public ClusterInfo getClusteringInfo() {
        return SemFaceNativeApi.recognitionGetClusterInfo();
    }

    /** load clustering infomation and parameters
     * it is API to load the clustering information and parameters before doing clustering. It computes some numbers required and loads variables into C function.
     * recognitionLoadFeature() and doClustering() functions should be executed after calling this function.
     * @param Cinfo : SemFaceRecognition.ClusterInfo class. the data should be same as recognitionGetClusterInfo() function.
     */
    public void loadClusterData(ClusterInfo Cinfo) {
        // Load before loadFaceFeature and doClustering.
        SemFaceNativeApi.recognitionLoadClusterData(Cinfo);
    }

    /** Initialize Face Detection engine
     * It is API to initialize Face Detection Engine. This function is used in SemFaceRecognition class instance creation stage
     * @return 0 if success, -1 if fail
     */
    public int initFD() {
        // Pairs with releaseFD.
        return SemFaceNativeApi.detectionCreate();
    }

    /** Release Face Detection engine
     * It is API to release internal variables  in Face Detection engine.  This function is used in SemFaceRecognition class instance release stage
     */
    public void releaseFD() {
        SemFaceNativeApi.detectionDestroy();
    }

    /** set face thumnail size
     * It is API to set internal usage thumbnail size.
     * @param size : face thumbnail size
     */
    public void setThumbnailSize(int size) {
        SemFaceNativeApi.recognitionSetThumbnailSize(size);
    }

    /** compute matching rate between train and query feature vectors
     * It is API to do matching rate calculation between given train and query feature vectors. the given feature vectors should be extracted by recognitionExtractFeature() and recognitionLoadFeature() functions.
     * It should be called after doing clustering function. It return external matching rate.
     * @param ftid_train : feature vector id of registered people.
     * @param ftid_query : feature vector id of queried person.
     * @param type : type of feature group id of query feature vector.
     * @return matching rate
     */
    public int compareFeature(int ftid_train, int ftid_query, int type) {
        // This overload takes train then query; the array overload takes query first.
        return SemFaceNativeApi.recognitionCompareFeature(ftid_train, ftid_query, type);
    }

    /** compute matching rate between multiple train person and queried person
     * It is API to do matching rate calculation between given multiple train feature vectors list and queried person. the given feature vectors should be returned by recognitionExtractFeature, recognitionLoadFeature function.
     * It return external matching rate.
     * It should be called after doing clustering function.
     * @param ftid_query : feature vector id of queried person.
     * @param ftid_train : array of feature ID of registered person.
     * @param type : array of feature group id
     * @return matching rate between input two persons.
     */
    public int compareFeature(int ftid_query, int[] ftid_train, int[] type) {
        return SemFaceNativeApi.recognitionCompareFeatures(ftid_query, ftid_train, type);
    }
}
