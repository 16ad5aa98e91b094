package com.dorsazo.ipc.pkg;

import com.dorsazo.data.AppInfo;
import com.dorsazo.data.PackageList;
import com.dorsazo.data.UpgradeInfo;

/** Changes of the server's packages; what: 1 added, 2 changed, 3 the full list, 4 removed. */
interface PackageCallback {
    void onAppInfoChanged(int what, in AppInfo appInfo, in List<AppInfo> full);
    void onUpgradeInfoChanged(int what, in UpgradeInfo upgradeInfo, in List<UpgradeInfo> full);
    void onWhiteListChanged(in PackageList list);
    void onEnvStateChanged(String env, String stage, String msg);
}
