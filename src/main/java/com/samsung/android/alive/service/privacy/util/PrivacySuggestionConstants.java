/*
 * Names, intent keys, limits and crypto settings shared by the privacy suggestion code. Utils
 * reads several of them: the setup flag and test folder name gate the feature and the debug dump,
 * and the key, algorithm and cipher strings drive the per-line encryption of dumped tables.
 */
package com.samsung.android.alive.service.privacy.util;

import android.net.Uri;
import android.provider.MediaStore;

import java.util.concurrent.TimeUnit;

public class PrivacySuggestionConstants {

    /**
     * Folder name that Utils.isTestFolderExists looks for directly under the external storage
     * root.
     */
    public static final String TEST_DIRECTORY_NAME = "aliveservice_engine.test";
    /**
     * Column names from the platform MediaStore, so they match whatever the media provider
     * exposes.
     */
    public static final String VIDEO_ID = MediaStore.Video.Media._ID;
    public static final String MEDIA_ID = MediaStore.Images.Media._ID;
    /**
     * Images collection on shared external storage, the same table that MEDIA_ID indexes.
     */
    public static final Uri MEDIA_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    public static final String CMH_PACKAGE = "com.samsung.cmh";
    public static final String CMH_SERVICE = "com.samsung.cmh.service.CMHService";

    public static final int CMH_FACE_SERVICE = 2;

    /**
     * String keys and action names used to talk to the face service and the CMH service by intent.
     */
    public static final String CMH_IS_ALIVE_PRIVACY_IGNORE = "is_alive_privacy_ignore";
    public static final String CMH_INTENT_SERVICE_TYPE = "service_type";
    public static final String CMH_INTENT_ORIGIN = "origin";
    public static final String CMH_INTENT_OPERATION = "operation";
    public static final String CMH_ACTION_INTENT = "com.samsung.cmh.action.CMH_EXECUTE";
    public static final String CMH_IS_CANCELED_BY_CMH = "isCancelledByCMH";
    public static final String FACE_SERVICE_CLASS = "com.samsung.faceservice.FaceService";
    public static final String FACE_SERVICE_PKG = "com.samsung.faceservice";
    public static final String FACE_SERVICE_ACTION_INTENT = "com.samsung.faceservice.EXECUTE";
    /**
     * Settings.System key that Utils.isSetupComplete reads, where any nonzero value counts as done
     * and a missing entry reads as 0.
     */
    public static final String PRIVACY_SUGGESTION_SETUP_COMPLETED = "PRIVACY_SUGGESTION_SETUP_COMPLETED";
    public static final String FACE_SYNC_SP_FILENAME = "sync_status";
    /**
     * Derived through TimeUnit, so it equals 5000 ms.
     */
    public static final long FACE_SYNC_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(5);
    public static final String ALIVE_SERVICE_PACKAGE = "com.samsung.android.alive.service";

    /**
     * Base64 text of an X.509-encoded RSA public key, which Utils.encryptData decodes and parses
     * on every call.
     */
    public static final String ENCRYPTION_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDRb0wIuA/F8/ihEPyYsb8uWhbF2OvwkdSOHpv65GnTH7ljFZOvgEgWMpmQ7738Cuoqk9W5vgIB0GgP6E8b5wPkfyQLQAH2MScQQq8bBH7ThNQK1Ge4MaSQF/yacZ4hZ0FG37OiYiQ/V4rdTlgiXXJWUIzMOSuoYnFs9PDP/WYwmQIDAQAB";
    public static final String ALGORITHM = "RSA";
    /**
     * With PKCS1 padding, each plaintext must fit in one RSA block, so a dump line that is too
     * long fails to encrypt.
     */
    public static final String CIPHER = "RSA/ECB/PKCS1Padding";

    public static final int CUSTOMIZE_POLICY_IGNORE = 300;
    /**
     * Images and videos have their own limits and "all" values, so callers choose the pair that
     * matches the media type.
     */
    public static final int IMAGES_TO_PROCESS_REFRESH_AUTO_LIMITED = 300;
    public static final int VIDEOS_TO_PROCESS_REFRESH_AUTO_LIMITED = 30;
    public static final int IMAGES_TO_PROCESS_ALL = -1;
    public static final int VIDEOS_TO_PROCESS_ALL = -1;
    public static final int IMAGE_DOWNSCALE_THRESHOLD = 256;
    /**
     * These thresholds are on the 0 to 100 scale that Utils.getBatteryPercent returns.
     */
    public static final float BATTERY_PERCENT_REFRESH_MANUAL = 15;
    public static final float BATTERY_PERCENT_REFRESH_AUTO_LIMITED = 50;
    public static final float BATTERY_PERCENT_REFRESH_AUTO_UNLIMITED = 100;

    /**
     * Interface fields are implicitly public static final, so these are constants like the ones
     * above.
     */
    public interface Action {
       String FACE_SERVICE_CANCELLED = "com.samsung.android.cmh.FACE_SERVICE_CANCELLED";
       String FACE_SERVICE_COMPLETED = "com.samsung.android.cmh.FACE_SERVICE_COMPLETED";
    }

}
