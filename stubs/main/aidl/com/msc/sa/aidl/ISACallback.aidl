// Stand-in for the account service's callback interface (com.msc.sa.aidl), with the callbacks
// that SACallback implements.
package com.msc.sa.aidl;

import android.os.Bundle;

oneway interface ISACallback {
    void onReceiveAccessToken(int requestId, boolean isSuccess, in Bundle resultData);
    void onReceiveAuthCode(int requestId, boolean isSuccess, in Bundle resultData);
    void onReceiveSCloudAccessToken(int requestId, boolean isSuccess, in Bundle resultData);
    void onReceiveChecklistValidation(int requestId, boolean isSuccess, in Bundle resultData);
    void onReceiveDisclaimerAgreement(int requestId, boolean isSuccess, in Bundle resultData);
    void onReceivePasswordConfirmation(int requestId, boolean isSuccess, in Bundle resultData);
    void onReceiveRubinRequest(int requestId, boolean isSuccess, in Bundle resultData);
    void onReceiveRLControlFMM(int requestId, boolean isSuccess, in Bundle resultData);
}
