package com.dorsazo.server.aidl;

import com.dorsazo.server.aidl.IServerCallback;

/** The service of the old, separate server app (com.dorsazo.server/.MService). */
interface IServerService {
    String getEnvNameCn();

    String getEnvNameEn();

    String getServerNodes(String type);

    String getDid();

    String getUserId();

    String getUserName();

    String getChatToken();

    String getAuthToken();

    void refreshToken();

    void registerCallback(IServerCallback callback);
}
