package peltenor.atl.vzimageclassifier;

/**
 * Shared contract for image classifiers; the meaning of classify's result code is set by each
 * implementation.
 */
public interface VZAbstractImageClassifier {
    /**
     * Get the model version used for image-classifier
     *
     * @return the model version of classifier
     */
    String getModelVersion();

    /**
     * @param byteArray     - Byte array of image.
     * @param img_h         - Image Height
     * @param img_w         - Image Width.
     * @param colorModel    - choose between YUV & RGBA
     * @return - classification result code of the supplied image.
     */
    int classify(byte[] byteArray, int img_h, int img_w, int colorModel) throws Exception;

    /**
     * Do Not use this, not developed yet
     */
    int getClusterId();

    /**
     * De-initialize the classifier.
     */
    void release();

    /**
     * These three update hooks may be no-ops, as they are in VZGalleryClassifier.
     */
    void updateClasifier_IMG_SIZE(int selectedIndex);

    void updateClasifier_MAX_ROI(int maxRoi);

    void updateClassifier_ModeType(int modeType);
}
