package com.dorsazo.server.aidl;

import android.os.Bundle;

/** Events of the old server app's service. */
oneway interface IServerCallback {
    void onBasicInfoChange(String did, String apiKey);

    void onTokenChange(String authToken, String chatToken, String userId);

    void onServerNodeChange(in Bundle bundle);

    void onServerError(int error);
}
