package ashy.earl.magicshell.module;

import ashy.earl.magicshell.module.IPackageCallback;

/** Module "package": installs (APK, ROM), data clears, application enabled settings. */
interface IPackageModule {
    boolean install(String apkPath, IPackageCallback callback, int flags, String installer, int userId);
    boolean installRom(String path);
    void clearData(String pkg, IPackageCallback callback, int userId);
    int getApplicationEnabledSetting(String pkg, int userId);
    void setApplicationEnabledSetting(String pkg, int state, int flags, int userId, String callingPkg);
}
