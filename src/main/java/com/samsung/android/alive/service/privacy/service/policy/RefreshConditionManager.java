/*
 * Decides from battery level and charger state whether a refresh of a given type may run.
 * checkBatteryAndCharging reads the percentage through Utils and the plug state from the sticky
 * battery broadcast. It routes both limited types, both unlimited types and MANUAL to three
 * threshold checks. Every check also requires a charger, and any other type is refused.
 */
package com.samsung.android.alive.service.privacy.service.policy;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.samsung.android.alive.service.privacy.entities.RefreshType;
import com.samsung.android.alive.service.privacy.util.LogPrivacy;
import com.samsung.android.alive.service.privacy.util.PrivacySuggestionConstants;
import com.samsung.android.alive.service.privacy.util.Utils;

public class RefreshConditionManager {

    public static final String TAG = "RefreshConditionManager";

    /**
     * Image and video variants share a check; for example AUTO_LIMITED_VIDEOS uses the same band
     * test as AUTO_LIMITED_IMAGES. A type not listed falls through to false.
     */
    public static boolean checkBatteryAndCharging(Context context, RefreshType type) {
        float batteryPercentage = Utils.getBatteryPercent(context);
        boolean isCharging = isChargerConnected(context);

        if(type == RefreshType.AUTO_LIMITED_IMAGES) {
            return checkPreconditionRefreshAutoLimited(batteryPercentage, isCharging);
        } else if(type == RefreshType.AUTO_LIMITED_VIDEOS) {
            return checkPreconditionRefreshAutoLimited(batteryPercentage, isCharging);
        } else if(type == RefreshType.AUTO_UNLIMITED_IMAGES) {
            return checkPreconditionRefreshAutoUnlimited(batteryPercentage, isCharging);
        } else if(type == RefreshType.AUTO_UNLIMITED_VIDEOS) {
            return checkPreconditionRefreshAutoUnlimited(batteryPercentage, isCharging);
        } else if(type == RefreshType.MANUAL) {
            return checkPreconditionRefreshManual(batteryPercentage, isCharging);
        }

        return false;
    }

    public static boolean checkPreconditionRefreshAutoLimited(float batteryPercentage, boolean isCharging) {
        boolean areConditionsMet = false;
        LogPrivacy.i(TAG,"checkPreconditionRefreshAutoLimited");
        // Passes only inside the band from the limited threshold up to, but not including, the
        // unlimited threshold; a level at or above the unlimited threshold fails here.
        if(batteryPercentage>=PrivacySuggestionConstants.BATTERY_PERCENT_REFRESH_AUTO_LIMITED
                && batteryPercentage<PrivacySuggestionConstants.BATTERY_PERCENT_REFRESH_AUTO_UNLIMITED) {
            if(isCharging) {
                areConditionsMet = true;
            }
        }
        return areConditionsMet;
    }

    public static boolean checkPreconditionRefreshAutoUnlimited(float batteryPercentage, boolean isCharging) {
        LogPrivacy.i(TAG,"checkPreconditionRefreshAutoUnlimited");
        boolean areConditionsMet = false;
        // Has no upper bound, so any level at or above the unlimited threshold passes when
        // charging.
        if(batteryPercentage>=PrivacySuggestionConstants.BATTERY_PERCENT_REFRESH_AUTO_UNLIMITED) {
            if(isCharging) {
                areConditionsMet= true;
            }
        }
        return areConditionsMet;
    }

    public static boolean checkPreconditionRefreshManual(float batteryPercentage, boolean isCharging) {
        LogPrivacy.i(TAG,"checkPreconditionRefreshManual");
        boolean areConditionsMet = false;
        // Uses its own manual threshold, and the battery must still be charging.
        if(batteryPercentage>=PrivacySuggestionConstants.BATTERY_PERCENT_REFRESH_MANUAL) {
            if(isCharging) {
                areConditionsMet = true;
            }
        }
        return areConditionsMet;
    }

    private static boolean isChargerConnected(Context context) {
        boolean areConditionsMet = false;
        // A null receiver returns the current sticky ACTION_BATTERY_CHANGED intent without
        // registering anything.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        final int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // AC, USB and wireless count as charging; any other value, including the -1 default for a
        // missing extra, counts as not charging.
        if (plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB
                || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
            areConditionsMet= true;
        }
        return areConditionsMet;
    }
}
