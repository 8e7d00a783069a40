package com.samsung.android.alive.service.application.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Map;

/**
 * Managing permission related work
 */
public class PermissionHelper {

    private static final String TAG = "PermissionHelper";

    /**
     * Overrides the group a permission declares for itself. Lookups for permissions not listed
     * here return null and fall back to the declared group.
     */
    private static final Map<String, String> PLATFORM_PERMISSIONS;

    static {
        PLATFORM_PERMISSIONS = new ArrayMap<>();

        // Map all used permissions to their platform permission groups.
        PLATFORM_PERMISSIONS.put(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission_group.STORAGE);
        PLATFORM_PERMISSIONS.put(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission_group.READ_MEDIA_VISUAL);
        PLATFORM_PERMISSIONS.put(Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission_group.READ_MEDIA_VISUAL);
    }

    /**
     * Check for permissions required to launch RequestPermissionActivity
     *
     * @return false if permissions are already granted
     */
    public static boolean needsLaunchPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_MEDIA_IMAGES)
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_MEDIA_VIDEO)
                == PackageManager.PERMISSION_GRANTED ? false : true;
        } else {
            return ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED ? false : true;
        }
    }

    /**
     * Whether a rationale should be shown for the given permission.
     * Needs an Activity, so this api is used.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity,
            permission);
    }

    /**
     * Open application details settings activity.
     *
     * @param context context
     */
    public static void launchApplicationDetailSettings(Context context) {
        // The "package:" URI opens this app's own details page, where the user can grant
        // permissions manually.
        context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.getPackageName(), null)));
    }

    /**
     * Retrieve permission group info related to permission name
     *
     * @param context    context
     * @param permission permission name to search permission group for
     * @return permission group info if icon is defined, null if permission/permission group is
     * undefined
     */
    public static PermissionGroupInfo getPermissionGroupInfo(Context context, String permission) {
        Log.i(TAG, "getPermissionGroupInfo for : " + permission);

        try {
            PackageManager packageManager = context.getPackageManager();
            PermissionInfo permissionInfo = packageManager.getPermissionInfo(permission,
                PackageManager.GET_META_DATA);

            // A mapped group from the table wins over the group the permission declares.
            String overriddenGroup = PLATFORM_PERMISSIONS.get(permission);
            PermissionGroupInfo permissionGroupInfo = packageManager.getPermissionGroupInfo(
                TextUtils.isEmpty(overriddenGroup) ? permissionInfo.group : overriddenGroup,
                PackageManager.GET_META_DATA);

            // An icon of 0 means no drawable resource, so null is returned and the caller shows
            // its fallback.
            if (permissionGroupInfo.icon != 0) {
                return permissionGroupInfo;
            } else {
                Log.e(TAG,
                    "getPermissionGroupInfo - no Permission Group info for " + permission);
                return null;
            }
        } catch (PackageManager.NameNotFoundException exception) {
            Log.e(TAG, "getPermissionGroupInfo" + exception.toString());
        }
        return null;
    }
}
