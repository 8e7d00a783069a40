/*
 * Shared codes, size limits, path segments and engine names for the face code.
 * FaceUtils.getSampleSize uses BIG_MAX_LIMIT for the long side and SMALL_MAX_LIMIT for the short
 * side, and getCurrentFaceEngine reads SRCBV2_LIB_PATH and FACE_FEATURE.
 */
package com.samsung.android.alive.service.engine.face.util;

public class FaceConstants {
    public static final int INVALID_FACE = -1;
    public static final int NO_FACE_IN_FIRST_IMAGE = -100;
    /**
     * Shares the value -1 with INVALID_FACE, so a check for -1 cannot tell the two apart.
     */
    public static final int ERROR_PROCESSING_FACE = -1;
    public static final int FEATURE_COMPARISON_MODE = 0;
    public static final int BIG_MAX_LIMIT = 640;
    public static final int SMALL_MAX_LIMIT = 360;
    public static final String FEATURE_PATHSEGMENT = "/faceFeature/";
    public static final String AI_IMAGES_FEATURE_PATHSEGMENT = "/aiImagesFaceFeature/";
    public static final String FACE_FEATURE = "SEC_FLOATING_FEATURE_GALLERY_CONFIG_FACE_CLUSTER_VERSION";
    public static final String SRCBv2_ENGINE = "SRCB_V2";
    public static final String SRCBv3_ENGINE = "SRCB_V3";
    public static final String SAIT_ENGINE = "SAIT";
    public static final String SRCBV2_LIB_PATH = "/system/saiv/face/cluster_pb";
    public static final String COMMA_DELIMITER = ",";
    public static final String FACE_PATHSEGMENT = "/.facePrivacy/";
    public static final int THUMBNAIL_SIZE = 400;

}
