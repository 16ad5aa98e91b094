package com.dorsazo.ipc.pkg;

import android.os.ParcelFileDescriptor;
import com.dorsazo.data.AppInfo;
import com.dorsazo.data.PackageList;
import com.dorsazo.data.UpgradeInfo;
import com.dorsazo.ipc.pkg.PackageCallback;

/** The server's "package" service: its packages, upgrades, white list, H5 files and env switch. */
interface IPackageManager {
    List<AppInfo> getAppInfoList();
    List<UpgradeInfo> getUpdateInfoList();
    PackageList getWhiteList();
    void switchEnv(String env);
    void register(PackageCallback callback, int cookie);
    String[] listPackageFiles(String pkg, String dir);
    ParcelFileDescriptor openPackageFile(String pkg, String filePath);
    void setManualUpgrade(in List<UpgradeInfo> info);
}
