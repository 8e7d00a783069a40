/*
 * Derives the mobile country and network codes from the SIM operator string and makes a hashed
 * device identifier for request URLs. getMcc and getMnc each query TelephonyManager separately and
 * return "" when the operator string is missing or too short.
 */
package com.samsung.android.alive.service.autoupdate.stub;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TelephonyUtils {

    private static final String TAG = "TelephonyUtils";
    private static final int MCC_MNC_LENGTH = 3;

    /**
     * Returns the first three characters, e.g. "310260" gives "310"; exactly three characters are
     * returned whole, and fewer give "".
     */
    public static String getMcc(Context context) {
        String networkOperator = null;
        String mcc = "";

        TelephonyManager telephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyMgr != null) {
            networkOperator = telephonyMgr.getSimOperator();
        }

        Log.i(TAG, "getMcc - networkOperator" + networkOperator);
        if (networkOperator != null && networkOperator.length() >= MCC_MNC_LENGTH) {
            if (networkOperator.length() != MCC_MNC_LENGTH) {
                mcc = networkOperator.substring(0, MCC_MNC_LENGTH);
            } else {
                mcc = networkOperator;
            }
        }
        return mcc;
    }

    /**
     * Returns everything after the first three characters, e.g. "310260" gives "260"; a string of
     * three characters or fewer gives "".
     */
    public static String getMnc(Context context) {
        String networkOperator = null;
        String mnc = "";

        TelephonyManager telephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyMgr != null) {
            networkOperator = telephonyMgr.getSimOperator();
        }

        Log.i(TAG, "getMnc - networkOperator" + networkOperator);
        if (networkOperator != null && networkOperator.length() > MCC_MNC_LENGTH) {
            mnc = networkOperator.substring(MCC_MNC_LENGTH);
        }

        return mnc;
    }



    /**
     * MD5 gives 16 bytes, and Base64 without line wrapping turns them into a 24-character string.
     */
    public static String getEncImei(Context context) {
        // The Android ID (SSAID) is used in place of the IMEI.
        String imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        byte[] digests = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            // ISO-8859-1 encodes one byte per character, so imei.length() matches the byte count
            // for these characters.
            md.update(imei.getBytes(StandardCharsets.ISO_8859_1), 0, imei.length());
            digests = md.digest();
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "NoSuchAlgorithmException for MD5");
        }
        return Base64.encodeToString(digests, Base64.NO_WRAP);
    }
}
