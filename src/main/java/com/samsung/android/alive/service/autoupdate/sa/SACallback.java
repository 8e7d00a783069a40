/*
 * Receives the result of an access-token request through an AIDL callback stub and keeps the
 * returned values in fields. On success it copies the token, user, region and server values out of
 * the Bundle. On failure it keeps the error code and message, plus four requirement flags when the
 * code is SAC_0204. Only onReceiveAccessToken does any work; every other callback is empty. The
 * token and auth server URL are static, so all instances share them and they hold whatever the
 * latest successful response carried.
 */
package com.samsung.android.alive.service.autoupdate.sa;

import android.os.Bundle;
import android.util.Log;

import com.msc.sa.aidl.ISACallback;

public class SACallback extends ISACallback.Stub {

    private static final String TAG = SACallback.class.getSimpleName();

    private String mErrorCode;
    private String mErrorMessage;

    /**
     * These boxed Booleans stay null until a failure with code SAC_0204 arrives, so null means the
     * flags were never reported rather than false.
     */
    private Boolean mIsTncAcceptanceRequired;
    private Boolean mIsNameValidationRequired;
    private Boolean mIsEmailValidationRequired;
    private Boolean mIsMandatoryInputRequired;
    /**
     * This is static and public, so other code can read the latest token without a reference to
     * the callback instance; a failed response leaves it unchanged.
     */
    public static String mResultAccessTokenValue;
    private String mUserId;
    private String mUserBirthday;
    private String mcc;
    private String serverUrl;
    private String apiServerUrl;
    public static String authServerUrl;
    private String country3name;
    private String devicePhysicalAddressText;
    private String loginId;
    private String loginIdType;

    @Override
    public void onReceiveAccessToken(int requestId, boolean isSuccess, Bundle bundle) {
        Log.d(TAG, "onReceiveAccessToken: " + isSuccess);
        if (isSuccess) {
            // Bundle.getString yields null for an absent key, so each missing field overwrites any
            // earlier value with null.
            mResultAccessTokenValue = bundle.getString("access_token");
            mUserId = bundle.getString("user_id");
            mUserBirthday = bundle.getString("birthday");
            mcc = bundle.getString("mcc");
            serverUrl = bundle.getString("server_url");
            apiServerUrl = bundle.getString("api_server_url");
            authServerUrl = bundle.getString("auth_server_url");
            country3name = bundle.getString("cc");
            devicePhysicalAddressText = bundle.getString("device_physical_address_text");
            loginId = bundle.getString("login_id");
            loginIdType = bundle.getString("login_id_type");
            // Only whether a token or a personal value arrived is logged, not the value itself.
            Log.d(TAG, "accessToken received :" + (mResultAccessTokenValue != null));
            Log.d(TAG, "userId received :" + (mUserId != null));
            Log.d(TAG, "birthday received :" + (mUserBirthday != null));
            Log.d(TAG, "mcc :" + mcc);
            Log.d(TAG, "serverUrl :" + serverUrl);
            Log.d(TAG, "apiServerUrl :" + apiServerUrl);
            Log.d(TAG, "authServerUrl :" + authServerUrl);
            Log.d(TAG, "country3name :" + country3name);
            Log.d(TAG, "devicePhysicalAddressText received :" + (devicePhysicalAddressText != null));
            Log.d(TAG, "loginId received :" + (loginId != null));
            Log.d(TAG, "loginIdType :" + loginIdType);

        } else {
            // The error fields are written only here, and a later success does not clear them.
            mErrorCode = bundle.getString("error_code");
            mErrorMessage = bundle.getString("error_message");
            Log.d(TAG, "ErrorCode: " + mErrorCode);
            Log.d(TAG, "ErrorMessage: " + mErrorMessage);
            if (mErrorCode.equals("SAC_0204")) {
                // Bundle.getBoolean yields false for an absent key, so a flag the service omits is
                // stored as false, not null.
                mIsTncAcceptanceRequired = bundle.getBoolean("tnc_acceptance_required");
                mIsNameValidationRequired = bundle.getBoolean("name_verification_required");
                mIsEmailValidationRequired = bundle.getBoolean("email_validation_required");
                mIsMandatoryInputRequired = bundle.getBoolean("mandatory_input_required");
            }
        }
    }

    @Override
    public void onReceiveAuthCode(int requestId, boolean isSuccess, Bundle bundle) {}

    @Override
    public void onReceiveSCloudAccessToken(int requestId, boolean isSuccess, Bundle bundle) {}

    @Override
    public void onReceiveChecklistValidation(int requestId, boolean isSuccess, Bundle bundle) {}

    @Override
    public void onReceiveDisclaimerAgreement(int requestId, boolean isSuccess, Bundle bundle) {}

    @Override
    public void onReceivePasswordConfirmation(int requestId, boolean isSuccess, Bundle bundle) {}

    @Override
    public void onReceiveRubinRequest(int requestId, boolean isSuccess, Bundle bundle) {}

    @Override
    public void onReceiveRLControlFMM(int requestId, boolean isSuccess, Bundle bundle) {}
}
