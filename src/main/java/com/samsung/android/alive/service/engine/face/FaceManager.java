/*
 * Wraps a native face-recognition engine to detect faces, extract per-face features under integer
 * ids and group faces into clusters. On first construction, a seed run decrypts bundled images,
 * detects faces in them repeatedly and stores their features under ids counting from 1 in a
 * separate folder that lasts across sessions. After init the engine uses the working feature
 * folder and new ids start at 26. getClusters copies the seed features in, gathers ids for all
 * inputs (reusing ids cached per input object), pads with seed ids 1 to 25, clusters them and maps
 * members back to the first map's keys. Calls must go getInstance, init, then detection or
 * clustering, then deInit, which releases the engine and deletes the working folders.
 */
package com.samsung.android.alive.service.engine.face;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;

import androidx.annotation.Nullable;

import com.samsung.android.alive.service.engine.face.entities.Face;
import com.samsung.android.alive.service.engine.face.entities.Image;
import com.samsung.android.alive.service.engine.face.util.FaceConstants;
import com.samsung.android.alive.service.engine.face.util.FaceUtils;
import com.samsung.android.alive.service.engine.face.util.LogEngine;
import com.samsung.android.media.face.SemFaceRecognition;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class FaceManager {


    private static final String TAG = "FaceManager";

    private static final String NON_INITIALIZE_ERROR_MESSAGE = "Please call init first";

    private static final String IMAGE_ENCRYPTION_KEY = "YOUR_16_CHAR_KEY";

    private static final String AI_GENERATED_IMAGES_FOLDER_NAME = "ai_generated_images";

    /**
     * Used in two places: as the number of detections the seed run aims for across all bundled
     * images, and as the list size up to which getClusters pads with seed ids 1 to 25.
     */
    private static final int MINIMUM_INPUT_SIZE_FOR_CLUSTERING = 25;

    /**
     * Ids handed out after init start here, one past the highest seed id (25) that
     * addAiGeneratedFacesToFaceDataList can add.
     */
    private static final int FACE_ID_STARTING_VALUE = 26;

    /**
     * Static, so it counts across every FaceInputObject created in the process, whichever instance
     * later reads it.
     */
    private static int sNextFaceInputObjectId;

    private SemFaceRecognition mFaceRecognition;

    /**
     * init hands the feature dir to the engine and the seed run hands it the AI-images dir, while
     * both use the face dir. clearDirectories touches only the feature and face dirs, so seed
     * features in mAiImagesFeatureDir survive deInit.
     */
    private String mFeatureDir, mFaceDir, mAiImagesFeatureDir;

    /**
     * volatile lets the double-checked creation in getInstance publish a fully constructed object
     * to other threads.
     */
    private volatile static FaceManager sFaceManager = null;

    /**
     * Set by a successful initForAiImagesDetection or init and cleared by the matching release.
     * Both set-up paths return early while it is true.
     */
    private boolean mIsInitialized;

    /**
     * Next face id to assign. processFaceDetection passes it to extractFaceFeature and then
     * increments it, so each detected face gets its own feature key. It starts at 1 for the seed
     * run and at 26 after init.
     */
    private int mFaceIdValues;

    // Cache of extracted face data ids per input object id
    private Map<Integer, ArrayList<Integer>> mFaceDataListCache;
    /**
     * Set as a field initializer, so its value is ready before the constructor body tests it. init
     * returns false when it is false.
     */
    private boolean mIsValidFaceEngine = isValidFaceEngineVersion();


    /**
     * One clustering or comparison input. It holds either an image file path plus a face rectangle
     * to crop, or encoded image bytes, and the other fields stay null. buildFaceDataListFromMap
     * uses the bytes first, while compareTwoImages and getFaceDataList read only the bytes.
     */
    public static final class FaceInputObject {

        int mId;

        public FaceInputObject(String imagePath, RectF faceRect) {
            // The id is the key into mFaceDataListCache. init() and deInit() reset the counter to
            // 1, so ids are unique only within one init session.
            mId = FaceManager.sNextFaceInputObjectId++;
            setImagePath(imagePath);
            setFaceRect(faceRect);
            setImageByteArray(null);
        }

        /**
         * The bytes must be something BitmapFactory.decodeByteArray can read. Otherwise no bitmap
         * comes out and clustering skips the object.
         */
        public FaceInputObject(byte[] imageByteArray) {
            mId = FaceManager.sNextFaceInputObjectId++;
            setImagePath(null);
            setFaceRect(null);
            setImageByteArray(imageByteArray);
        }

        /**
         * Retrieves the path of the image file associated with this object.
         * @return image path, or null if the object holds image bytes
         */
        private String getImagePath() {
            return mImagePath;
        }

        private void setImagePath(String imagePath) {
            mImagePath = imagePath;
        }

        String mImagePath;

        private RectF getFaceRect() {
            return mFaceRect;
        }

        /**
         * The rectangle is read only when the object has no bytes, since bytes take precedence in
         * buildFaceDataListFromMap.
         */
        public void setFaceRect(RectF faceRect) {
            mFaceRect = faceRect;
        }

        RectF mFaceRect;

        /**
         * Retrieves the image data as a byte array associated with this object.
         * @return image bytes, or null if the object holds an image path
         */
        public byte[] getImageByteArray() {
            return mImageByteArray;
        }

        private void setImageByteArray(byte[] imageByteArray) {
            mImageByteArray = imageByteArray;
        }

        byte[] mImageByteArray;

    }



    private FaceManager (Context context) {
        // The paths are built before the seed check because both isAiImagesFaceDataGenerated and
        // the seed run read mAiImagesFeatureDir.
        mAiImagesFeatureDir = context.getApplicationInfo().dataDir + FaceConstants.AI_IMAGES_FEATURE_PATHSEGMENT;
        mFeatureDir =  context.getApplicationInfo().dataDir + FaceConstants.FEATURE_PATHSEGMENT;
        mFaceDir = context.getApplicationInfo().dataDir + FaceConstants.FACE_PATHSEGMENT;

        //Check if AI generated images face data has not generated once. If not generated execute the code below.
        if (mIsValidFaceEngine && !isAiImagesFaceDataGenerated()) {
            LogEngine.d(TAG,"Ai images face data not generated, so generate");
            // Leaves features in mAiImagesFeatureDir and the engine released again. A later
            // process start finds the folder non-empty and skips this.
            generateFaceDataForAiImages(context);
        }
        createDirectories();
    }

    /**
     * The context is read only on the first call, when the instance is built, and later calls
     * ignore it. The second null check inside the lock keeps two racing threads from each building
     * an instance.
     */
    public static FaceManager getInstance(Context context) {


        if (sFaceManager == null) {
            synchronized (FaceManager.class) {
                if (sFaceManager == null) {
                    sFaceManager = new FaceManager(context);

                }
            }
        }

        return sFaceManager;
    }

    /**
     * Process Ai-generated images to generate face feature index
     */
    private void generateFaceDataForAiImages(Context context) {
        // initForAiImagesDetection resets mFaceIdValues to 1, so seed features are written under
        // ids 1 upward. getClusters later copies them into mFeatureDir and refers to them as ids 1
        // to 25.
        LogEngine.d(TAG,"generateFaceDataForAiImages");
        if (initForAiImagesDetection()) {

            //Create Ai generated image face index folder
            Path faceFeatureFileFolderPath = Paths.get(mAiImagesFeatureDir);
            if (!Files.isDirectory(faceFeatureFileFolderPath)) {
                try {
                    Files.createDirectories(Paths.get(mAiImagesFeatureDir));
                } catch (IOException e) {
                    LogEngine.e(TAG,"Instantiation failed during directory creation : " + e.getMessage());
                }
            }

            // Checked again because a failed directory creation above is only logged. Without the
            // directory nothing is processed, but the engine is still released below.
            if (new File(mAiImagesFeatureDir).exists()) {
                AssetManager assetManager = context.getAssets();
                try {
                    final String[] aiImagesFiles = assetManager.list(AI_GENERATED_IMAGES_FOLDER_NAME);
                    LogEngine.d(TAG,"No. of Ai Images = " + aiImagesFiles.length);
                    // Integer division spreads about 25 detections over the bundled images. With 5
                    // images each is processed 5 times (25 in all); with 3 images each is
                    // processed 8 times (24).
                    final int numberOfTimesSameFileToBeProcessed =
                            MINIMUM_INPUT_SIZE_FOR_CLUSTERING / aiImagesFiles.length;
                    LogEngine.d(TAG,"No. of duplicates per Ai Image = " + numberOfTimesSameFileToBeProcessed);
                    for (String fileName : aiImagesFiles) {
                        LogEngine.d(TAG,"Filename = " + fileName);

                        //Decrypt the file and obtain raw bitmap
                        final InputStream aiGeneratedImageStream = assetManager.open(AI_GENERATED_IMAGES_FOLDER_NAME
                                + "/" + fileName);
                        // A null bitmap skips the repeats for this file, but its stream is still
                        // closed below.
                        final Bitmap rawBitmap = FaceUtils.decryptImageAndGetBitmap(aiGeneratedImageStream,
                                IMAGE_ENCRYPTION_KEY);


                        if (rawBitmap != null) {
                            // Each repeat runs detection on the same bitmap, so every face in it
                            // gets a fresh id and a fresh feature entry.
                            for (int i = 0; i < numberOfTimesSameFileToBeProcessed; i++) {

                                Image image = new Image();
                                image.setBitmap(rawBitmap);
                                processFaceDetection(image);
                            }

                        }

                        // Close the stream and recycle the bitmap to free up memory
                        aiGeneratedImageStream.close();
                        // Recycled only after all repeats, because every Image built in the loop
                        // shares this bitmap.
                        if (rawBitmap != null) {
                            rawBitmap.recycle();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Releasing here clears mIsInitialized, so the later public init does its own full
            // setup on mFeatureDir.
            deInitForAiImagesDetection();
        }

    }

    /**
     * Check if AI generated images face data has been generated once
     * @return boolean whether face data is generated or not
     */
    private boolean isAiImagesFaceDataGenerated() {
        final boolean aiImagesFaceDataGenerated;
        File faceFeatureFileFolderPath = new File(mAiImagesFeatureDir);
        // True when the folder has at least one entry. A missing, unlistable or empty folder
        // counts as not generated.
        if (faceFeatureFileFolderPath.exists() && faceFeatureFileFolderPath.list() != null &&
                faceFeatureFileFolderPath.list().length > 0) {
            aiImagesFaceDataGenerated = true;
        } else {
            aiImagesFaceDataGenerated = false;
        }
        return aiImagesFaceDataGenerated;
    }

    private void createDirectories() {
        //Create feature and face directories
        Path faceFeatureFileFolderPath = Paths.get(mFeatureDir);
        Path faceFileFolderPath = Paths.get(mFaceDir);
        // Both are created when either is missing. Files.createDirectories leaves an existing
        // directory alone and makes any missing parents, and a failure is only logged.
        if (!Files.isDirectory(faceFeatureFileFolderPath) ||
                !Files.isDirectory(faceFileFolderPath)) {
                try {
                    Files.createDirectories(Paths.get(mFeatureDir));
                    Files.createDirectories(Paths.get(mFaceDir));
                } catch (IOException e) {
                    LogEngine.e(TAG,"Instantiation failed during directory creation : " + e.getMessage());
                }
        }
    }

    private void clearDirectories() {
        // Files.walk lists a directory before its contents, so reverse ordering deletes files
        // first and the two roots last. The roots themselves go too, and init recreates them. If
        // either root is missing, walk throws before any deletion runs.
        try (Stream<File> faceFeatureFileStream = Files.walk(Paths.get(mFeatureDir))
                 .sorted(Comparator.reverseOrder())
                 .map(Path::toFile);
            Stream<File> faceFileFolderStream = Files.walk(Paths.get(mFaceDir))
                 .sorted(Comparator.reverseOrder())
                 .map(Path::toFile)) {
                LogEngine.d(TAG,"Deleting face engine folders");
                // File.delete results are ignored, so a file that cannot be removed stays, and so
                // do its parent folders.
                faceFeatureFileStream.forEach(File::delete);
                faceFileFolderStream.forEach(File::delete);
        } catch (IOException e) {
            LogEngine.e(TAG,"Exception during clearing directories : " + e.getMessage());
        }
    }

    /**
     * Do initialize Ai image face data generation
     * @return true if success
     */
    private boolean initForAiImagesDetection() {
        // Mirrors init but points the engine at mAiImagesFeatureDir and leaves the input id
        // counter and mFaceDataListCache untouched.
        LogEngine.d(TAG,"initForAiImagesDetection");
        // Returns at once when an engine is already set up, without repointing it.
        if (mIsInitialized) {
            return true;
        }
        try {
            mFaceRecognition = SemFaceRecognition.getInstance();
            if (mFaceRecognition == null) {
                LogEngine.e(TAG,"DMC Engine instantiation failed; cant use Face Engine");
                return false;
            }
            mFaceRecognition.setFaceDir(mAiImagesFeatureDir, mFaceDir);
            mFaceRecognition.setThumbnailSize(FaceConstants.THUMBNAIL_SIZE);
            mFaceRecognition.create();
            mFaceRecognition.initFD();
        } catch (NoClassDefFoundError | UnsatisfiedLinkError e) {
            LogEngine.e(TAG,"Error on creating FR object " + e.toString());
            e.printStackTrace();
            return false;
        }
        mFaceIdValues = 1;
        mIsInitialized = true;
        return true;
    }

    /**
     * Unlike deInit it deletes no directories, so the seed features just written stay on disk.
     */
    private void deInitForAiImagesDetection() {
        LogEngine.d(TAG,"deInitForAiImagesDetection");
        if (!mIsInitialized) {
            return;
        }

        if (mFaceRecognition != null) {
            try {
                mFaceRecognition.releaseFD();
                mFaceRecognition.release();
            } catch (NoClassDefFoundError e) {
                LogEngine.e(TAG,"Error on releasing FR object " + e.toString());
                e.printStackTrace();
            }
            mFaceRecognition = null;
            mFaceIdValues = 1;
            mIsInitialized = false;
        }

    }

    /**
     * Do initialize.
     *
     * @return true if success
     */
    public boolean init() {

        if (!mIsValidFaceEngine) {
            return false;
        }

        if (mIsInitialized) {
            return true;
        }


        // Recreates any folders a previous deInit deleted before the engine is told to use them.
        createDirectories();

        try {
            mFaceRecognition = SemFaceRecognition.getInstance();
            if (mFaceRecognition == null) {
                LogEngine.e(TAG,"DMC Engine instantiation failed; cant use Face Engine");
                return false;
            }
            mFaceRecognition.setFaceDir(mFeatureDir, mFaceDir);
            mFaceRecognition.setThumbnailSize(FaceConstants.THUMBNAIL_SIZE);
            mFaceRecognition.create();
            mFaceRecognition.initFD();
        } catch (NoClassDefFoundError | UnsatisfiedLinkError e) {
            LogEngine.e(TAG,"Error on creating FR object " + e.toString());
            e.printStackTrace();
            return false;
        }

        // Starting at 26 keeps new ids apart from seed ids 1 to 25, which getClusters loads from
        // the copied seed features.
        mFaceIdValues = FACE_ID_STARTING_VALUE;
        // Input ids restart at 1 and the cache starts empty, so cache entries match
        // FaceInputObjects by their id within this session.
        sNextFaceInputObjectId = 1;
        mFaceDataListCache = new HashMap<>();
        mIsInitialized = true;
        return true;
    }

    /**
     * Do de initialize.
     */
    public void deInit() {
        // A repeated call does nothing.
        if (!mIsInitialized) {
            return;
        }

        if (mFaceRecognition != null) {
            try {
                mFaceRecognition.releaseFD();
                mFaceRecognition.release();
            } catch (NoClassDefFoundError e) {
                LogEngine.e(TAG,"Error on releasing FR object " + e.toString());
                e.printStackTrace();
            }
            mFaceRecognition = null;

            // Deleting the feature folder also removes the seed features getClusters copied in;
            // the originals remain in mAiImagesFeatureDir.
            clearDirectories();
            mFaceIdValues = 1;
            sNextFaceInputObjectId = 1;
            mFaceDataListCache = null;
            mIsInitialized = false;
        }
    }

    /**
     * Needs an engine set up by init or initForAiImagesDetection, since mFaceRecognition is used
     * without a check. Returns -1 for a null bitmap and otherwise the face count, and it stores
     * one Face per detected face on the image, each carrying its new id.
     */
    private int processFaceDetection(Image captureImage) {
        LogEngine.i(TAG,"processFaceDetection called");
        int numOfFace;
        Bitmap bitmap = captureImage.getBitmap();
        if (bitmap == null) {
            LogEngine.e(TAG,"Bitmap is null");
            return -1;
        }

        numOfFace = mFaceRecognition.findFace(bitmap);
        LogEngine.i(TAG,"Number of face : " + numOfFace);

        Face[] facets = new Face[numOfFace];
        for (int i = 0; i < numOfFace; i++) {
            // Called for each face with the image orientation before extraction; its result is not
            // kept here.
            mFaceRecognition.getFaceRect(i, captureImage.getOrientation());
            // Post-increment: the face takes the current value and the counter moves on. The first
            // face after init gets 26 and leaves the counter at 27.
            int faceData = mFaceIdValues++;
            mFaceRecognition.extractFaceFeature(i, faceData);
            final Face faceFacet = new Face();
            faceFacet.setFaceData(faceData);
            facets[i] = faceFacet;
        }
        captureImage.setFaces(facets);
        return numOfFace;
    }

    /**
     * Each call still extracts and stores features, so mFaceIdValues advances by the number of
     * faces found even though only the count is returned.
     */
    public int getFacesCount(Bitmap bitmap) {
        if (!mIsInitialized) {
            LogEngine.e(TAG,NON_INITIALIZE_ERROR_MESSAGE);
            return -1;
        }

        LogEngine.i(TAG,"getFacesCount called");
        final Image image = new Image();
        image.setBitmap(bitmap);
        return processFaceDetection(image);
    }

    /**
     * Do comparison between two images received in FaceInputObject
     * Checks whether they are exactly the same image
     *
     * @param firstFaceInputImage
     * @param secondFaceInputImage
     * @return faceComparison result
     */
    public int compareTwoImages(FaceInputObject firstFaceInputImage, FaceInputObject secondFaceInputImage) {


        LogEngine.i(TAG,"compareTwoImages called");

        // Needs no init, because it only decodes and compares bitmaps. sameAs is true only when
        // size, config and pixel data all match, so differently encoded copies give 900 when their
        // decoded pixels differ.
        int comparisonResult = -1;
        // Any failure ends in -1. This includes null bytes, or bytes that do not decode, where
        // decodeByteArray returns null and a later call throws.
        try {
            byte[] imageFirst = firstFaceInputImage.getImageByteArray();
            Bitmap firstBitmap = BitmapFactory.decodeByteArray(imageFirst, 0, imageFirst.length);

            byte[] imageSecond = secondFaceInputImage.getImageByteArray();
            Bitmap secondBitmap = BitmapFactory.decodeByteArray(imageSecond, 0, imageSecond.length);


            boolean result = firstBitmap.sameAs(secondBitmap);
            if (result) {
                LogEngine.i(TAG,"Exact same image");
                comparisonResult = 1001;
            } else {
                LogEngine.i(TAG,"Different image");
                comparisonResult = 900;
            }

            firstBitmap.recycle();
            secondBitmap.recycle();

        } catch(Exception ex){
            LogEngine.i(TAG,"Exception: "+ex.getLocalizedMessage());
            return -1;
        }

        return comparisonResult;
    }

    /**
     * Returns the face ids for one byte-based input, from the cache when present or else by
     * decoding and detecting. A list is cached only when at least one face is found. Images with
     * no faces, or bytes that do not decode, return null and are decoded again on the next call.
     */
    private ArrayList<Integer> getFaceDataList(FaceInputObject faceInputObject) {
        ArrayList<Integer> faceDataList = null;
        if (faceInputObject == null) {
            LogEngine.d(TAG,"faceInputObject is null");
            return null;
        }
        if (mFaceDataListCache != null) {
            faceDataList = mFaceDataListCache.get(faceInputObject.mId);
            if (faceDataList != null) {
                LogEngine.i(TAG,"getFaceDataList :: returning cached face data list for id: " + faceInputObject.mId);
                return faceDataList;
            }
        }
        LogEngine.d(TAG,"face data list is not in cache let's decode and save with id: " + faceInputObject.mId);

        // Only the byte form is read here, so path-based objects are not handled by this method.
        byte[] imageByteArray = faceInputObject.getImageByteArray();
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length);

        if (bitmap != null) {
            Image image = new Image();
            image.setBitmap(bitmap);
            int faceCount = processFaceDetection(image);
            if (faceCount > 0) {
                faceDataList = new ArrayList<>();
                Face[] facets = image.getFaces();
                for (Face facet : facets) {
                    faceDataList.add(facet.getFaceData());
                }
                mFaceDataListCache.put(faceInputObject.mId, faceDataList);
            }

            LogEngine.i(TAG,"face count: "+faceCount);
            bitmap.recycle();
        }
        return faceDataList;
    }

    private static boolean isValidFaceEngineVersion() {
        return true;

    }

    /**
     * Pads the list with seed ids 1, 2, ... until it holds more than 25 entries or all 25 ids have
     * been added. From 10 entries it adds 1 to 16 and stops at 26. From empty it adds 1 to 25 and
     * stops at 25. From 26 or more it adds nothing.
     */
    private void addAiGeneratedFacesToFaceDataList(List<Integer> faceDataList) {
        LogEngine.d(TAG,"addAiGeneratedFacesToFaceDataList");
        LogEngine.d(TAG, "addAiGeneratedFacesToFaceDataList : faceDataList " +
                "size : " + faceDataList.size());
        int currentIndex = 1;
        //Enter the initial face id's generated for ai images to reuse them
        while (faceDataList.size() <= MINIMUM_INPUT_SIZE_FOR_CLUSTERING && currentIndex <= MINIMUM_INPUT_SIZE_FOR_CLUSTERING) {
            faceDataList.add(currentIndex);
            currentIndex++;
        }
    }

    /**
     * Returns null before init. Otherwise the map is keyed by cluster id (engine cid + 1), and
     * each value lists the first map's keys whose faces fell in that cluster, one entry per face,
     * so a key can repeat. Faces from the second map and seed faces take part in clustering but
     * never appear in the values, and a cluster made only of them maps to an empty list.
     */
    @Nullable
    public Map<Integer, List<Long>> getClusters(Map<Long, ArrayList<FaceInputObject>> collageFaceInputs,
                                                Map<Long, ArrayList<FaceInputObject>> adaptivePersonBasedFaceCollection) {
        LogEngine.d(TAG,"getClusters call");
        if (!mIsInitialized) {
            LogEngine.e(TAG,NON_INITIALIZE_ERROR_MESSAGE);
            return null;
        }

        //Copy ai images feature data into feature folder first.
        FaceUtils.copyDirectory(mAiImagesFeatureDir, mFeatureDir);
        List<Integer> faceDataList = new ArrayList<>();
        Map<Integer, Long> resultReference = new HashMap<>();
        // Only collage inputs record id-to-key entries. Passing null for the second map keeps its
        // faces out of the result while they still shape the clusters.
        buildFaceDataListFromMap(collageFaceInputs,faceDataList,resultReference);
        buildFaceDataListFromMap(adaptivePersonBasedFaceCollection, faceDataList, null);
        // Seed ids go in after the real faces. They have no resultReference entry, so they are
        // dropped when members are mapped back.
        addAiGeneratedFacesToFaceDataList(faceDataList);

        LogEngine.d(TAG, "FaceDataList size before clustering : " + faceDataList.size());

        final Map<Integer, int[]> clusters = processGrouping(faceDataList);
        final Map<Integer, List<Long>> result = new HashMap<>();
        LogEngine.d(TAG,"successfully processed ");
        LogEngine.d(TAG,"length : " + clusters.size());
        for (Map.Entry<Integer, int[]> entry : clusters.entrySet()) {
            Integer clusterId = entry.getKey();

            LogEngine.d(TAG,"cluster id : " + clusterId);

            List<Long> imageIdsForCluster = new ArrayList<>();
            final int[] clusterMembers = entry.getValue();
            if (clusterMembers != null) {
                for (int clusterMember : clusterMembers) {
                    LogEngine.d(TAG,"cluster member : " + clusterMember);
                    // Members are used as face ids, and only ids recorded from the first map
                    // resolve to a key.
                    final Long imageId = resultReference.get(clusterMember);
                    if (imageId != null) {
                        imageIdsForCluster.add(imageId);
                    }
                }
            }
            result.put(clusterId, imageIdsForCluster);
        }
        LogEngine.i(TAG,"Result size : " + result.size());
        return result;
    }

    /**
     * Loads each id's features, clusters them and returns the non-empty clusters in engine order
     * (LinkedHashMap keeps it). Keys are cid + 1, so engine cluster 0 becomes 1. An id listed
     * twice is loaded twice.
     */
    private Map<Integer, int[]> processGrouping(List<Integer> faceDataList) {
        LogEngine.d(TAG,"processGrouping");
        Map<Integer, int[]> result = new LinkedHashMap<>();
        for (int faceData : faceDataList) {
            //Load the face features to engine for processing
            mFaceRecognition.loadFaceFeature(faceData);
        }

        //Do clustering using loaded features
        mFaceRecognition.doClustering();

        //Get the clustering information after clustering
        SemFaceRecognition.ClusterInfo clusteringInfo = mFaceRecognition.getClusteringInfo();

        if (clusteringInfo != null) {
            for (int i = 0; i < clusteringInfo.numOfCluster; i++) {
                SemFaceRecognition.Cluster cluster = clusteringInfo.clusters[i];
                //Keep only clusters that have members
                if (cluster.members.length > 0) {
                    result.put((cluster.cid+1), cluster.members);
                }

            }
        }
        return result;
    }

    /**
     * Appends the face ids of every input in inputMap to faceDataList and, when resultReference is
     * given, maps each id to the input's group key. An object listed under two keys adds its ids
     * twice, and resultReference keeps the later key.
     */
    private void buildFaceDataListFromMap(Map<Long, ArrayList<FaceInputObject>> inputMap, List<Integer> faceDataList,
                                          Map<Integer, Long> resultReference) {

        LogEngine.d(TAG,"buildFaceDataListFromMap :: START");
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // ARGB_8888 applies only to the path-based crop decode; byte inputs use decodeByteArray
        // defaults.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        for (Map.Entry<Long, ArrayList<FaceInputObject>> entry : inputMap.entrySet()) {
            long inputKey = entry.getKey();
            final ArrayList<FaceInputObject> imagesLocalFilePaths = entry.getValue();

            for (FaceInputObject faceInputObject : imagesLocalFilePaths) {
                Bitmap bitmap = null;
                //check if we already has face data cached for this input
                if (mFaceDataListCache != null && mFaceDataListCache.containsKey(faceInputObject.mId)) {
                    // get the face data list from cache
                    ArrayList<Integer> cachedFaceDataList = mFaceDataListCache.get(faceInputObject.mId);
                    // A cached list replaces decoding entirely, so an input keeps the same face
                    // ids across getClusters calls within one init session.
                    if (cachedFaceDataList != null) {
                        for (int cachedFaceData : cachedFaceDataList) {
                            LogEngine.d(TAG,"faceInputObject id" + faceInputObject.mId + "group id : " + inputKey + ", " +
                                    "cached face data : " + cachedFaceData);
                            faceDataList.add(cachedFaceData);
                            if (resultReference != null) {
                                resultReference.put(cachedFaceData, inputKey);
                            }
                        }
                        continue;
                    }
                }

                // Bytes win over a path. A path input is decoded cropped to its face rectangle.
                if (faceInputObject.getImageByteArray() != null) {
                    bitmap = BitmapFactory.decodeByteArray(faceInputObject.getImageByteArray(), 0,
                            faceInputObject.getImageByteArray().length);
                } else if (faceInputObject.getImagePath() != null) {
                    final RectF faceRect = faceInputObject.getFaceRect();
                    bitmap = FaceUtils.decodeFaceByCropBitmap(faceInputObject.getImagePath(), options, faceRect);
                }

                // A skipped input adds no ids and nothing to the cache.
                if (bitmap == null) {
                    LogEngine.e(TAG,"No valid bitmap for id " + inputKey + " ; skipping entry");
                    continue;
                }

                // The size before detection marks where this input's ids start, so the sublist
                // below holds only the ids just added. With size 30 before and 32 after, positions
                // 30 and 31 are cached.
                int previousFaceDataCount = faceDataList.size();
                Image image = new Image();
                image.setBitmap(bitmap);
                processFaceDetection(image);
                Face[] facets = image.getFaces();
                for (Face facet : facets) {
                    faceDataList.add(facet.getFaceData());
                    LogEngine.d(TAG, "id : " + inputKey + ", facedata : " + facet.getFaceData());
                    if (resultReference != null) {
                        resultReference.put(facet.getFaceData(), inputKey);
                    }
                }
                // Inputs with no faces are not cached, so they are decoded and detected again on
                // every call.
                if (mFaceDataListCache != null && previousFaceDataCount != faceDataList.size()) {
                    LogEngine.d(TAG, "cache  faceInputObject.mId - " + faceInputObject.mId + ", faceDataList - " + faceDataList);
                    // A copy is stored because subList is a view of faceDataList, which keeps
                    // growing as later inputs are added.
                    mFaceDataListCache.put(faceInputObject.mId, new ArrayList<>(faceDataList.subList(previousFaceDataCount, faceDataList.size())));
                } else {
                    LogEngine.d(TAG,"no face found for id: " + inputKey + ", image: " + faceInputObject.getImagePath());
                }

                // Face data is now held only as ids, so the decoded bitmap can be freed.
                bitmap.recycle();
            }
        }
    }
}
