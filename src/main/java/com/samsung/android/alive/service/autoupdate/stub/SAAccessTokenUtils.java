/*
 * Binds to an external account service and, once it is bound, registers a callback and asks it for
 * an access token. requestAccessToken only starts the bind. The connection built by
 * getServiceConnection does the work in onServiceConnected and stores the service proxy, the
 * callback and the registration code in static fields that every call shares. No token is returned
 * here; any reply can only come through the callback object handed to the service.
 */
package com.samsung.android.alive.service.autoupdate.stub;

import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.msc.sa.aidl.ISACallback;
import com.msc.sa.aidl.ISAService;
import com.samsung.android.alive.service.autoupdate.sa.SACallback;

public class SAAccessTokenUtils {

    private static final String TAG = "SAAccessTokenUtils";

    private static final int REQUEST_ID_GET_ACCESS_TOKEN = 1;

    // It's an identification string for application in Samsung Account.
    public static final String REQUEST_ID = "YOUR_SA_APP_ID";
    /**
     * Static and replaced on each successful connection, so only the most recent callback, code
     * and proxy are kept.
     */
    private static ISACallback mSACallback;
    private static String mRegistrationCode;
    /**
     * Kept so the next requestAccessToken call can unbind it; onServiceDisconnected does not clear
     * it.
     */
    private static ServiceConnection mServiceConnection;

    private static com.msc.sa.aidl.ISAService mISaService;
    private static final String REGISTRATION_CODE = "1234";

    /**
     * Returns as soon as bindService is called. A fresh connection object is built on every call;
     * the one of the call before is unbound first, so bindings do not pile up.
     */
    public static void requestAccessToken(Context context) {
        Intent intent = new Intent("com.msc.action.samsungaccount.REQUEST_SERVICE");
        // An explicit component makes the intent reach only this package and service class.
        intent.setComponent(new ComponentName(
                "com.osp.app.signin",
                "com.msc.sa.service.RequestService"));

        if (mServiceConnection != null) {
            // unbindService throws IllegalArgumentException for a connection not bound on this
            // Context, so repeated calls need the same Context.
            context.unbindService(mServiceConnection);
        }
        mServiceConnection = getServiceConnection(context);

        context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Builds the connection that registers a callback with the Samsung Account service
     * and requests an access token once the service is bound.
     */
    private static ServiceConnection getServiceConnection(Context context) {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, "onServiceConnected: ");
                // Wraps the raw binder in a proxy; calls on it are cross-process and can throw
                // RemoteException.
                mISaService = ISAService.Stub.asInterface(service);
                mSACallback = new SACallback();
                try {
                    // The code the service returns identifies this client and is passed back with
                    // the token request below.
                    mRegistrationCode =
                            mISaService.registerCallback(REQUEST_ID, REGISTRATION_CODE, context.getPackageName(),
                                    mSACallback);
                    // Add additional data
                    String[] additionalData;
                    // A token is requested only when an account of the type com.osp.app.signin
                    // exists; otherwise the callback stays registered but nothing is asked for.
                    if (AccountManager.get(context).getAccountsByType(
                            "com.osp.app.signin").length > 0) {
                        // samsung account has been registered to accountManager
                        additionalData = new String[]{
                                "user_id", "email_id",
                                "server_url", "cc", "api_server_url",
                                "auth_server_url", "device_physical_address_text"
                        };

                        Bundle accountBundle = new Bundle();
                        String expiredAccessToken = "12345";
                        String scope = "galaxystore.openapi";
                        accountBundle.putString("expired_access_token", expiredAccessToken);
                        accountBundle.putString("scope", scope);
                        accountBundle.putStringArray("additional", additionalData);
                        // Tagged with request id 1 (REQUEST_ID_GET_ACCESS_TOKEN).
                        mISaService.requestAccessToken(REQUEST_ID_GET_ACCESS_TOKEN, mRegistrationCode, accountBundle);
                    } else {
                        Log.d(TAG, "onServiceConnected: accountManager has not been registered to Samsung account");
                    }

                } catch (Exception e) {
                    // Every exception is only printed. If registerCallback throws, the proxy and
                    // callback are already replaced but mRegistrationCode keeps its previous
                    // value.
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only logs; the static proxy is left pointing at the lost service.
                Log.d(TAG, "onServiceDisconnected: ");
            }
        };
    }
}
