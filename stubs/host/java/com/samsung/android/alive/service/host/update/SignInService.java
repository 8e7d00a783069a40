/*
 * Stand-in for the device's sign-in (account) service that SAAccessTokenUtils binds
 * (com.osp.app.signin / com.msc.sa.service.RequestService), registered by the start: no account is
 * signed in, so a callback is registered but every access token request is answered with a
 * failure.
 */
package com.samsung.android.alive.service.host.update;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.RemoteException;

import com.msc.sa.aidl.ISACallback;
import com.msc.sa.aidl.ISAService;

import java.util.HashMap;
import java.util.Map;

public class SignInService extends ISAService.Stub {

    public static final ComponentName COMPONENT =
            new ComponentName("com.osp.app.signin", "com.msc.sa.service.RequestService");

    private final Map<String, ISACallback> mCallbacks = new HashMap<>();

    @Override
    public String registerCallback(String clientId, String clientSecret, String packageName,
            ISACallback callback) {
        String registrationCode = packageName + ":" + clientId;
        mCallbacks.put(registrationCode, callback);
        return registrationCode;
    }

    @Override
    public boolean requestAccessToken(int requestId, String registrationCode, Bundle data)
            throws RemoteException {
        ISACallback callback = mCallbacks.get(registrationCode);
        if (callback == null) {
            return false;
        }
        Bundle result = new Bundle();
        result.putString("error_code", "SAC_0102");
        result.putString("error_message", "not signed in");
        callback.onReceiveAccessToken(requestId, false, result);
        return true;
    }
}
