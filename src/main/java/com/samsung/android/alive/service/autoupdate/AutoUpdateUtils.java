/*
 * Static helpers around the app's private SharedPreferences file, which is named after the
 * package: the saved download id, the last version found by an update check, and the chosen
 * auto-update option. Also looks up the installed version code, the device id and the ABI width.
 * isLatestVersion compares the stored version with the installed one.
 */
package com.samsung.android.alive.service.autoupdate;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

public class AutoUpdateUtils {
    private static final String TAG = "AutoUpdateUtils";

    public static long getSavedDownloadId(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).
                getLong(AutoUpdateConstants.KEY_DOWNLOAD_ID, -1);
    }

    public static void saveDownloadId(Context context, long downloadId) {
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                .putLong(AutoUpdateConstants.KEY_DOWNLOAD_ID, downloadId).apply();

    }

    /**
     * The version is stored as a string and parsed here. A stored value that is not a decimal
     * integer makes parseInt throw NumberFormatException; when nothing is stored, the result is 0.
     */
    public static int getLastUpdateCheckedVersion(Context context) {
        String lastUpdateCheckedVersionStr = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).
                getString(AutoUpdateConstants.KEY_LAST_UPDATE_CHECKED_VERSION, "0");
        return Integer.parseInt(lastUpdateCheckedVersionStr);
    }

    public static void setLastUpdateCheckedVersion(Context context, String latestAvailableVersion) {
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString(AutoUpdateConstants.KEY_LAST_UPDATE_CHECKED_VERSION, latestAvailableVersion).apply();
    }

    /**
     * Defaults to AUTO_UPDATE_ANY when no choice has been saved.
     */
    public static int getSelectedAutoUpdateOption(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).
                getInt(AutoUpdateConstants.KEY_AUTO_UPDATE_SELECTION, AutoUpdateConstants.AUTO_UPDATE_ANY);
    }

    public static void setSelectedAutoUpdateOption(Context context, int selection) {
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                .putInt(AutoUpdateConstants.KEY_AUTO_UPDATE_SELECTION, selection).apply();
    }

    /**
     * A package that is not installed gives 0. intValue keeps only the low 32 bits of the long
     * version code.
     */
    public static int getVersionCodeByPackageName(Context context, String packageName) {
        Long versionCode = null;

        try {
            if (Build.VERSION.SDK_INT >= 28) {
                versionCode = context.getPackageManager().
                        getPackageInfo(packageName, 0).getLongVersionCode();
            } else {
                versionCode = Long.valueOf(context.getPackageManager().
                        getPackageInfo(packageName, 0).versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.toString());
        }

        return versionCode != null ? versionCode.intValue() : 0;
    }

    public static boolean isLatestVersion(Context context, String pkgName) {
        int currentVersionCode = getVersionCodeByPackageName(context, pkgName);
        int latestVersionCode = getLastUpdateCheckedVersion(context);
        Log.i(TAG, "current : " + currentVersionCode + ", market : " + latestVersionCode);
        // Example: installed 105 and stored "110" gives false. With nothing stored the latest is
        // 0, so every package, installed or missing, counts as latest.
        if (currentVersionCode >= latestVersionCode) {
            return true;
        } else {
            return false;
        }
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public static String getAbiType() {

        // 32bit, 64bit Check
        if (Build.SUPPORTED_64_BIT_ABIS.length > 0) {
            return "64";
        } else if (Build.SUPPORTED_32_BIT_ABIS.length > 0) {
            return "32";
        } else {
            return "ex";
        }
    }
}
