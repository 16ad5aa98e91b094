package com.dorsazo.aidl.netcore;

import com.dorsazo.aidl.netcore.NetCoreCallback;
import com.dorsazo.data.ClientInfo;
import com.dorsazo.data.DnsResult;
import com.dorsazo.data.EnvInfo;
import com.dorsazo.data.ErrorInfo;
import com.dorsazo.data.Lookup;
import com.dorsazo.data.NetCoreConfig;
import com.dorsazo.data.TimeSyncInfo;
import com.dorsazo.data.Token;
import com.dorsazo.data.UserInfo;

/** The server's "netcore" module: its netcore data for the other processes. */
interface NetCoreApi {
    void registerCallback(NetCoreCallback callback, int priority);

    EnvInfo getEnvInfo();

    Lookup getLookup();

    ClientInfo getClientInfo();

    UserInfo getUserInfo();

    Token getToken();

    TimeSyncInfo getTimeSyncInfo();

    DnsResult lookupDnsEntry(String key);

    List<String> getDnsServers();

    NetCoreConfig getConfig();

    void cacheDnsEntry(in DnsResult dns);

    void resetAndFetch();

    boolean isBlocked(String method);

    ErrorInfo getLastError();

    void reportApiRequest(String call, int type, int bq, int bs, int tq, String status);
}
