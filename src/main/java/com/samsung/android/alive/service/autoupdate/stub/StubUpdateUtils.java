/*
 * Holds the constants shared by the stub request code and builds the request URL for an update
 * check or a download-URI request. getUriString picks the path by type, takes the host from the
 * Java system property alive.update.server or the default, and appends device, network and app
 * parameters before the type-specific ones. getPd supplies the pd parameter and, in
 * StubRequestTask, the condition for the QA headers by checking for a file on external storage
 * every time it is called.
 */
package com.samsung.android.alive.service.autoupdate.stub;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SemSystemProperties;
import android.os.SystemClock;
import android.util.Log;

import com.samsung.android.alive.service.autoupdate.AutoUpdateUtils;

import java.io.File;

public class StubUpdateUtils {

    private static final String TAG = "StubUpdateUtils";

    // If a file exists at this test path, pd is sent as "1" (QA store).
    private static final String PD_TEST_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+"/go_to_andromeda.test";

    //Stub Server pd Type value -> QA Store
    public static final String PD_TYPE_QA_STORE = "1";

    // galaxy apps packageName
    public static final String GALAXY_APPS_PKG_NAME = "com.sec.android.app.samsungapps";

    //Timeout for Connection
    public static final int CONNECTION_TIMEOUT = 30 * 1000;

    //Type for requesting Stub Server
    public static final int TYPE_UPDATE_CHECK = 1001;
    /**
     * The same two values select the listener method in StubRequestTask.
     */
    public static final int TYPE_DOWNLOAD_URI = 1002;

    // Save update check time for check condition
    private static final long UPDATE_CHECK_THRESHOLD_TIME = 24 * 60 * 60 * 1000L;

    // Type for call state
    public static final String NETWORK_DISABLED = "network_disabled";
    public static final String NETWORK_UNCONNECTED = "network_unconnected";
    public static final String UPDATE_CHECK_STARTED = "update_check_started";
    public static final String UPDATE_CHECK_COMPLETED = "update_check_completed";

    // For add on OAuth info
    public static final String ACCESS_TOKEN = "x-vas-auth-token";
    /**
     * Sent only for download-URI requests when pd is "1".
     */
    public static final String APP_ID = "x-vas-auth-appId";
    public static final String AUTH_SERVER_URL = "x-vas-auth-url";

    // https://vas.samsungapps.com for galaxystore; the system property alive.update.server replaces it
    private static final String SERVER = "https://vas.samsungapps.com";
    /**
     * Paths appended to the host chosen in getUriString.
     */
    private static final String GET_DOWNLOAD_URL = "/stub/stubDownload.as";
    private static final String UPDATE_CHECK_URL = "/stub/stubUpdateCheck.as";



    //status code for stub server
    public static class StubCodes {
        /**
         * Kept as strings because resultCode is parsed as text from the XML.
         */
        public static final String UPDATE_CHECK_FAIL = "-1";
        public static final String UPDATE_CHECK_NO_MATCHING_APPLICATION = "0";
        public static final String UPDATE_CHECK_UPDATE_NOT_NECESSARY = "1";
        public static final String UPDATE_CHECK_UPDATE_AVAILABLE = "2";
    }

    /**
     * replaceFirst drops only the first occurrence of the prefix, e.g. a model "SAMSUNG-X1"
     * becomes "X1"; a model without it is returned unchanged.
     */
    private String getDeviceId() {
        return Build.MODEL.replaceFirst("SAMSUNG-", "");
    }

    /**
     * Not cached: "0" unless the test file exists at this moment.
     */
    public static String getPd() {
        String pd = "0";
        File pdFile = new File(PD_TEST_PATH);
        Log.d(TAG, "pd file" + PD_TEST_PATH);
        if(pdFile.exists()) {
            Log.d(TAG, "pd file exists");
            pd = "1";
        }
        Log.i(TAG, "PD = " + pd);
        return pd;
    }

    /**
     * Any type other than the two constants leaves the base empty, so the result is only a query
     * string.
     */
    public String getUriString(Context context, int type, String pkgName) {
        String url = "";

        if (TYPE_UPDATE_CHECK == type) {
            // System.getProperty reads a Java property of this process, not an Android system
            // property.
            url = System.getProperty("alive.update.server", SERVER) + UPDATE_CHECK_URL;

        } else if (TYPE_DOWNLOAD_URI == type) {
            url = System.getProperty("alive.update.server", SERVER) + GET_DOWNLOAD_URL;
        }
        Uri.Builder uri = Uri.parse(url).buildUpon();

        // Way to refine uri
        int sdkVersion = Build.VERSION.SDK_INT;
        // Uri.Builder percent-encodes each value.
        uri.appendQueryParameter("appId", pkgName).
                appendQueryParameter("callerId", pkgName).
                appendQueryParameter("deviceId", getDeviceId()).
                appendQueryParameter("mcc", TelephonyUtils.getMcc(context)).
                appendQueryParameter("mnc", TelephonyUtils.getMnc(context)).
                appendQueryParameter("csc", getSalesCode()).
                appendQueryParameter("sdkVer", String.valueOf(sdkVersion)).
                appendQueryParameter("pd", getPd()).
                appendQueryParameter("extuk", AutoUpdateUtils.getAndroidId(context)).
                appendQueryParameter("abiType", AutoUpdateUtils.getAbiType()).
                appendQueryParameter("systemId", String.valueOf(System.currentTimeMillis() - SystemClock.elapsedRealtime()));

        if (TYPE_UPDATE_CHECK == type) {
            // The version code installed now, so the server can compare it with its latest
            // version.
            uri.appendQueryParameter("versionCode", String.valueOf(AutoUpdateUtils.getVersionCodeByPackageName(context, pkgName)));

        } else if (TYPE_DOWNLOAD_URI == type) {
            uri.appendQueryParameter("encImei", TelephonyUtils.getEncImei(context));
            uri.appendQueryParameter("isAutoUpdate", "1");
        }
        Log.i(TAG, "ParsedURI for Update Check: " + uri.toString());
        return uri.toString();
    }


    public static String getSalesCode() {
        return SemSystemProperties.getSalesCode();
    }

}
