package com.samsung.android.alive.service.privacy.util;

import android.content.Context;
import android.os.UserHandle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.annotation.NonNull;

/**
 * Static lookups of the default display's metrics and of the current user.
 */
public class DeviceInfoUtil {

    private static final String TAG = "DeviceInfoUtil";

    /**
     * Gets device display metrics.
     *
     * @param context Application context
     * @return DisplayMatrix contains full information about the current screen shape,
     * density and resolution
     */
    @NonNull
    public static DisplayMetrics getDisplayMatrix(@NonNull Context context) {
        // A new object on every call, filled in place by getMetrics.
        final DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(metrics);
        LogPrivacy.i(TAG, "Device Resolution:" + metrics.widthPixels + "x" + metrics.heightPixels);
        return metrics;
    }

    /**
     * Checks whether the current user is the owner user (user id 0).
     *
     * @return boolean
     */
    public static boolean isRootUser() {
        int userID = UserHandle.myUserId();
        LogPrivacy.i(TAG, "Current user is  : " + userID);
        // Every user id other than 0 returns false.
        return (userID == 0);
    }
}
