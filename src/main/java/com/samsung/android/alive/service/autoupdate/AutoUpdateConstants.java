/*
 * Shared keys and values for the auto-update code: preference keys read and written by
 * AutoUpdateUtils, the package to install, the check interval in hours used by
 * AutoUpdateWorkManager, and the auto-update option values.
 */
package com.samsung.android.alive.service.autoupdate;

public class AutoUpdateConstants {
    public static final String KEY_AUTO_UPDATE_SELECTION = "auto_update_selection";
    public static final String KEY_DOWNLOAD_ID = "download_id_received";
    public static final String KEY_LAST_UPDATE_CHECKED_VERSION = "last_update_checked_app_version";
    public static final String ALIVE_SERVICE_PACKAGE = "com.samsung.android.alive.service";
    public static final int AUTO_UPDATE_CHECK_REPEAT_INTERVAL = 96;

    public static final int WHENEVER_AVAILABLE_VALUE = 2;

    public static final int AUTO_UPDATE_NEVER = 0;
    public static final int AUTO_UPDATE_ONLY_WIFI = 1;
    public static final int AUTO_UPDATE_ANY = 2;
}
