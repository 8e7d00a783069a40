package com.samsung.android.alive.service.privacy.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.samsung.android.alive.service.privacy.dao.CmhFaceDao;
import com.samsung.android.alive.service.privacy.entities.RefreshType;

import java.util.Locale;

/**
 * Helpers for starting the CMH face service and for keeping the refresh type chosen with it in the
 * app's package-named private preferences.
 */
public class CmhUtil {

    private static final String TAG = "CmhUtil";

    /**
     * Selection for image content in CMH.
     */
    private static final String IMAGE_CONTENT_SELECTION = "( media_type = 1)";

    private static final int FACE_SERVICE_FLAG = 0x200;

    /**
     * Uri of the CMH files table.
     */
    private static final Uri CMH_FILES_TABLE_URI = Uri.parse(
            "content://com.samsung.cmh/files");

    /**
     * Use this key in shared preference to get the current refresh type.
     */
    public static final String KEY_REFRESH_TYPE = "refresh_type";

    /**
     * Gets the intent to trigger CMH Face service.
     *
     * @param isPrivacyService value passed to CMH as the alive privacy ignore flag.
     * @return intent to trigger
     */
    public static Intent getFaceServiceIntent(boolean isPrivacyService) {
        LogPrivacy.d(TAG, "getFaceServiceIntent CMH_IS_ALIVE_PRIVACY_IGNORE status = "
                + isPrivacyService);
        // Explicit intent: both the action and the component are set, so only that service in that
        // package receives it.
        Intent intent = new Intent("com.samsung.cmh.action.CMH_EXECUTE");
        intent.setClassName("com.samsung.cmh", "com.samsung.cmh.service.CMHService");
        Bundle extras = new Bundle();
        extras.putInt("operation", PrivacySuggestionConstants.CUSTOMIZE_POLICY_IGNORE);
        extras.putString("origin", "com.samsung.android.alive.service");
        extras.putInt("service_type", PrivacySuggestionConstants.CMH_FACE_SERVICE);
        extras.putBoolean("is_alive_privacy_ignore", isPrivacyService);
        intent.putExtras(extras);
        return intent;
    }

    /**
     * Start the CmhService and stores the refresh type.
     *
     * @param context      Context of Privacy application.
     * @param isFirstEntry value passed to CMH as the alive privacy ignore flag.
     * @param refreshType  Refresh type.
     */
    public static void triggerFaceService(@NonNull Context context, boolean isFirstEntry,
            @NonNull RefreshType refreshType) {
        LogPrivacy.i(TAG, "triggerFaceService : status " + isFirstEntry + " refreshType " +
                refreshType.name());
        // The service is started before the refresh type is stored; if startService throws, the
        // stored type stays as it was.
        context.startService(getFaceServiceIntent(isFirstEntry));
        // apply() writes to disk asynchronously, but a later getRefreshType in this process reads
        // the same in-memory preferences and sees the new value at once.
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString(KEY_REFRESH_TYPE, refreshType.name()).apply();
    }

    /**
     * Gets the refresh type set by user.
     *
     * @return Refresh type.
     */
    @NonNull
    public static RefreshType getRefreshType(@NonNull Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(),
                Context.MODE_PRIVATE);
        // AUTO_LIMITED_IMAGES is returned when the key is missing or empty, or when it holds a
        // name that matches no constant.
        RefreshType refreshType = RefreshType.AUTO_LIMITED_IMAGES;
        String name = pref.getString(KEY_REFRESH_TYPE, refreshType.name());
        if (!TextUtils.isEmpty(name)) {
            try {
                // Upper-casing makes the match case-insensitive, so "auto_limited_images" also
                // maps to its constant. An unknown name is only logged, and the default is kept.
                refreshType = RefreshType.valueOf(name.toUpperCase(Locale.getDefault()));
            } catch (IllegalArgumentException e) {
                LogPrivacy.e(TAG, "Invalid value in refresh type :" + name);
            }
        }

        LogPrivacy.i(TAG, "Refresh type :" + refreshType.name());
        return refreshType;
    }

    /**
     * Gets number of images that CMH has not yet scanned for faces.
     *
     * @param context Application context.
     * @return Number of images in CMH
     */
    public static int getFaceServicePendingCount(@NonNull Context context) {

        int pendingCount = new CmhFaceDao(context).getFaceServicePendingCount(context);

        return pendingCount;
    }
}
