// Stand-in for the account service's interface (com.msc.sa.aidl), with the calls that
// SAAccessTokenUtils makes; the service itself is the device's sign-in app.
package com.msc.sa.aidl;

import android.os.Bundle;
import com.msc.sa.aidl.ISACallback;

interface ISAService {
    String registerCallback(String clientId, String clientSecret, String packageName, ISACallback callback);
    boolean requestAccessToken(int requestId, String registrationCode, in Bundle data);
}
