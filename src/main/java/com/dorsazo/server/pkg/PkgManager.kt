/*
 * Keeps this device's inventory of installed apps, H5 packages and the ROM, fetches app, ROM and
 * white-list update data from the server, and drives each resulting upgrade through a single
 * download slot and a single install slot. Startup loads stored data on the db loop, then
 * didInited on the main loop publishes it, fires the three server checks and wires the IM and
 * package-change listeners. H5 file calls wait on a two-count latch, released by that step and by
 * the first debug-directory scan. Every accepted server reply is persisted and triggers a
 * background collectAppInfos, whose result didCollectAppMap diffs for listeners;
 * updateDownloadInstallState then rebuilds the upgrade map and refills the download and install
 * queues. Installs start only inside each item's time range as chosen by calCurrentInstall, and
 * finished downloads and installs feed back into the same loop.
 */
package com.dorsazo.server.pkg

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.text.TextUtils

import ashy.earl.common.app.App
import ashy.earl.common.app.Module
import ashy.earl.common.task.KotlinClosure0
import ashy.earl.common.task.KotlinClosure2
import ashy.earl.common.task.KotlinClosure3
import ashy.earl.common.task.KotlinClosure5
import ashy.earl.common.task.MarkTracker
import ashy.earl.common.task.Task
import ashy.earl.common.util.L
import ashy.earl.common.util.ModifyList
import ashy.earl.common.util.PackageChangeHelper
import ashy.earl.common.util.Retryable
import ashy.earl.common.util.Util
import ashy.earl.downloader.Downloader
import ashy.earl.downloader.data.Resource
import ashy.earl.magicshell.clientapi.MagicShellClient
import ashy.earl.magicshell.clientapi.PackageManagerModule
import ashy.earl.magicshell.clientapi.SystemPropertiesModule
import ashy.earl.magicshell.clientapi.UserHandle
import ashy.earl.magicshell.module.PackageConfig

import com.dorsazo.data.AppInfo
import com.dorsazo.data.AppUpdateInfos
import com.dorsazo.data.AppWhiteList
import com.dorsazo.data.H5AppJson
import com.dorsazo.data.Timerange
import com.dorsazo.data.UpgradeInfo
import com.dorsazo.data.WhiteList
import com.dorsazo.im.ImMsgInterupter
import com.dorsazo.im.SimpleImListener
import com.dorsazo.netcore.ApiCall as ApiBase
import com.dorsazo.netcore.NetCore
import com.dorsazo.netcore.ApiException as NetCoreException
import com.dorsazo.pkg.PkgListener
import com.dorsazo.server.client.SettingsStore as KvStorage
import com.dorsazo.server.im.ImManager
import com.dorsazo.server.netcore.NetCoreManager
import com.dorsazo.server.netcore.NtpManager
import com.dorsazo.server.screen.ScreenManager
import com.dorsazo.server.shell.CmdHandler
import com.dorsazo.server.shell.SimpleRemoteShell
import com.dorsazo.util.Version

import java.io.File
import java.io.FileNotFoundException
import java.util.Calendar
import java.util.concurrent.CountDownLatch

class PkgManager private constructor() : Module() {
    companion object {
        private const val TAG = "package"
        /**
         * by lazy uses the default synchronized mode, so concurrent first calls to get() still
         * build one instance, and construction, including the init block that creates the
         * downloader, waits for that first call.
         */
        private val SELF : PkgManager by lazy { PkgManager() }
        fun get(): PkgManager {
            return SELF
        }

        /** 需要进行version比对的pkg **/
        private val CHECK_PKGS: Array<String> = arrayOf(
                App.getPkg(),
                "ashy.earl.magicshell",
                "com.dorsazo.server",
                "com.dorsazo.launch",
                "com.settings.stepbystep",
                "com.dorsazo.autodebug",
                "com.dorsazo.settings",
                "com.shutuo.floating.window",
                "com.dorsazo.player",
                "com.dorsazo.dressingmirror",
                "com.dorsazo.roulettegame",
                "com.dorsazo.eduboard",
                "com.dorsazo.browse",
                "com.dorsazo.videodemo",
                "com.shutuo.store",
                "com.dorsazo.menu",
                "com.shutuo.beacon",
                "com.shutuo.recommend",
                "shutuo.printdemo",
                "com.dorsazo.face",
                "com.shutuo.detect",
                "com.shutuo.identify",
                "com.dorsazo.sdk"
        )

        private val KEEP_RUN_PKGS: Array<String> = arrayOf(
                "ashy.earl.magicshell",
                "com.dorsazo.server",
                "com.dorsazo.launch",
                "com.settings.stepbystep",
                "com.dorsazo.autodebug",
                "com.dorsazo.settings"
        )
    }

    /**
     * Sets up what init and later callbacks need. mReporter must exist before any updateAppState
     * call or IM command runs, since both use it. initAfter is given the screen and net-core
     * managers; the recheck methods later read the screen id and client info from them with !!, so
     * those must be ready by the time checks fire.
     */
    fun start() {
        mReporter = PkgReporter()
        mReporter.start()
        // Registered with the remote shell as "pkg"; the handler posts the full debugPkg dump as
        // the command result.
        val cmd = object : CmdHandler("pkg", "Check dorsazo pkg state") {
            override fun handleCmd(context: SimpleRemoteShell.RunContext, args: Array<String>) {
                context.postRst(debugPkg())
            }
        }
        SimpleRemoteShell.get().registEarlCmd(cmd)
        initAfter(mScreenManager, mNetCore)
    }

    /**
     * Two loads run in parallel: initAppInfo on the db loop, which finishes with didInited on the
     * main loop, and the first debug H5 scan on the bg loop. Each counts mInitBlocker down once.
     * The receivers are registered without a handler, so they run on the main thread, where
     * debugPkg and manInstallRom then work alongside the other main-loop state changes.
     */
    override fun init() {
        L.d(TAG, "PkgManager~ init...")
        App.getDbLoop().postTask {
            initAppInfo()
        }
        App.getAppContext().registerReceiver(object: BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Logs each non-empty line of the dump as its own verbose entry under the "screen"
                // tag.
                debugPkg().split('\n').forEach {
                    if (it.isEmpty()) {
                        return@forEach
                    }
                    L.v("screen", it)
                }
            }
        }, IntentFilter("ashy.earl.pkg"))
        // DUMP (the adb shell) reaches it, not other apps.
        App.getAppContext().registerReceiver(object: BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Both the "path" and the "version" extras are required; a broadcast missing
                // either is ignored without logging.
                val path = intent?.getStringExtra("path") ?: return
                val version = intent.getStringExtra("version") ?: return
                manInstallRom(path, version)
            }
        }, IntentFilter("ashy.earl.updateRom"), Manifest.permission.DUMP, null)

        App.getBgLoop().postTask {
            updateDebugH5Package()
        }
        // Rescans on demand. Later scans also call countDown, which has no effect once the latch
        // has reached zero.
        App.getAppContext().registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                App.getBgLoop().postTask {
                    updateDebugH5Package()
                }
            }
        }, IntentFilter("com.dorsazo.updateH5DebugApp"))

        // calCurrentInstall computes install windows from wall-clock time, so a clock or timezone
        // change re-runs scheduleInstall to work out again which item is due and when.
        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED)
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED)
        App.getAppContext().registerReceiver(object: BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action == null) {
                    return
                }
                val action = intent.action ?: return
                if (TextUtils.isEmpty(action)) {
                    return
                }
                if (Intent.ACTION_TIME_CHANGED == action
                        || Intent.ACTION_TIMEZONE_CHANGED == action) {
                    scheduleInstall()
                }
            }
        }, intentFilter)
    }

    // [Background Thread] Reload the debug h5 apps from mH5DebugDir.
    private fun updateDebugH5Package() {
        L.v(TAG, "updateDebugH5Package")
        // The finally block counts the latch down on every exit, including the early returns for a
        // missing or empty directory and any exception. This keeps listH5Files and openFile from
        // staying blocked on this scan.
        try {
            if (!mH5DebugDir.exists()) {
                synchronized(this) {
                    mH5DebugApps.clear()
                }
                return
            }
            // listFiles returns null when the path is not a directory or cannot be read; that case
            // is handled like an empty directory.
            val files = mH5DebugDir.listFiles()
            if (files == null || files.isEmpty()) {
                synchronized(this) {
                    mH5DebugApps.clear()
                }
                return
            }
            // The new map is built without the lock and only copied in under synchronized(this),
            // so openFile never sees it half-filled.
            val debugApps = HashMap<String, H5AppJson>()
            for (file in files) {
                if (!file.isDirectory) {
                    continue
                }
                // Only subdirectories with a readable app.json count. The key is the pkg declared
                // in app.json, not the directory name, and if two directories declare the same
                // pkg, the one listed later wins.
                val info = readH5PkgInfo(file.absolutePath) ?: continue
                debugApps[info.pkg] = info
            }
            synchronized(this) {
                if (debugApps.isEmpty()) {
                    mH5DebugApps.clear()
                } else if (mH5DebugApps != debugApps) {
                    mH5DebugApps.clear()
                    mH5DebugApps.putAll(debugApps)
                }
            }
        } finally {
            mInitBlocker.countDown()
        }
    }

    /**
     * Assigned in the init block at the bottom of the class, after mSaveDir has been initialised,
     * because the downloader is configured with that directory.
     */
    private val mDownloader: Downloader
    private lateinit var mReporter: PkgReporter
    /**
     * Count of two: one from the first updateDebugH5Package run and one from didInited. Until both
     * have happened, listH5Files and openFile block in await().
     */
    private val mInitBlocker = CountDownLatch(2)
    private val mKv = KvStorage.get()
    private val mScreenManager = ScreenManager.get()
    private val mNetCore = NetCoreManager.get()
    private val mIm = ImManager.get()

    /**
     * Non-null while the app-update request is in flight; recheckUpdate returns early then, so at
     * most one such request runs at a time.
     */
    private var mCheckAppTask: Task? = null
    /**
     * Set by each trigger and cleared only when a request is actually sent. A trigger that arrives
     * while a request is in flight therefore leaves it set for the next recheckUpdate call.
     */
    private var mNeedCheckUpdate = false
    private var mAppUpdateInfos = AppUpdateInfos.EMPTY
    /**
     * Number of collectAppInfos runs posted by recheckAppInfos whose didCollectAppMap reply has
     * not yet arrived. While it is above zero, updateDownloadInstallState returns quietly instead
     * of throwing when a pkg is missing from mAppInfos.
     */
    private var mAppChecking = 0

    /**
     * Same in-flight and pending-flag pattern as the app-update check, applied to the ROM check;
     * mRomUpdateInfo yields an upgrade entry only when its size is above zero.
     */
    private var mCheckRomTask: Task? = null
    private var mNeedCheckRom = false
    private var mRomUpdateInfo = AppUpdateInfos.AppUpdateInfo.ROM_EMPTY

    /**
     * Same pattern for the white-list check; mWhiteList also feeds collectAppInfos and the
     * white-list upgrade entries.
     */
    private var mCheckWhiteTask: Task? = null
    private var mNeedCheckWhite = false
    private var mWhiteList = AppWhiteList.EMPTY

    /**
     * Main-loop map keyed by pkg; its values are mirrored into mAppInfoList under the lock for
     * callers on other threads.
     */
    private val mAppInfos = HashMap<String, AppInfo>()
    private val mAppInfoList = ArrayList<AppInfo>()

    /**
     * Keyed by pkg and rebuilt together with mUpgradeList by updateDownloadInstallState. The
     * UpgradeInfo objects in it are reused across rebuilds, and updateAppState changes their state
     * and extra in place.
     */
    private val mUpgradeInfos = HashMap<String, UpgradeInfo>()
    private val mUpgradeList = ArrayList<UpgradeInfo>()

    // 首次有升级需要提醒
    private var mFirstUpgradeNotify = true

    /**
     * FIFO queue: scheduleDownload takes from index 0. Whenever no download is active,
     * mDownloading is UpgradeInfo.EMPTY and mDownloadingRequest is null.
     */
    private val mDownloadPendingQueue = ArrayList<UpgradeInfo>()
    private var mDownloading = UpgradeInfo.EMPTY
    private var mDownloadingRequest: Downloader.RequestHolder? = null
    /**
     * Delayed wake-up that scheduleInstall posts when the nearest install window is still ahead.
     */
    private var mScheduleInstallTask: Task? = null

    /**
     * Items waiting to install. mInstaller is non-null while one item holds the install slot,
     * whether it has started or is waiting for the shell.
     */
    private val mInstallPendingQueue = ArrayList<UpgradeInfo>()
    private var mInstaller: PkgInstaller? = null

    /** key为 pkg. **/
    private val mH5DebugApps = HashMap<String, H5AppJson>()
    /**
     * For a pkg present in mH5DebugApps, openFile serves files from this directory instead of
     * mH5PackageDir.
     */
    private val mH5DebugDir = File("/data/local/tmp/dorsazo_h5_debug_apps/")

    /**
     * Listeners are added and notified on the main thread. The kind codes passed below are 1 for
     * added, 2 for changed, 3 for the full list and 4 for removed.
     */
    private val mListeners = ModifyList<PkgListener>()
    fun addPkgListener(l: PkgListener): Boolean {
        Util.throwIfNotMainThread()
        return mListeners.add(l)
    }

    /**
     * Returns the live list object, not a copy, so the caller sees later rebuilds of it.
     */
    @Synchronized
    fun getPkgList(): ArrayList<AppInfo> {
        return mAppInfoList
    }

    @Synchronized
    fun getUpgradeList(): ArrayList<UpgradeInfo> {
        return mUpgradeList
    }

    /**
     * Returns the client view of whatever white list is held now; didCheckWhiteList replaces
     * mWhiteList as a whole.
     */
    @Synchronized
    fun getWhiteList(): WhiteList {
        return mWhiteList.clientList
    }

    /**
     * Main thread only, because didCollectAppMap drains and refills mAppInfos there; the returned
     * map is that live map.
     */
    fun getPkgMap(): Map<String, AppInfo> {
        Util.throwIfNotMainThread()
        return mAppInfos
    }

    /**
     * Only builds the path under h5_package; the directory need not exist, and debug apps are not
     * considered here.
     */
    fun getH5Dir(pkg: String): File {
        return File(mH5PackageDir, pkg)
    }

    /**
     * Waits for startup, then lists the package's directory or a subdirectory of it; a missing
     * path yields an empty array. Unlike openFile, it always uses mH5PackageDir.
     */
    fun listH5Files(pkg: String, subPath: String): Array<String> {
        mInitBlocker.await()
        val path = if (subPath.isEmpty()) pkg else "$pkg/$subPath"
        return File(mH5PackageDir, path).list() ?: return emptyArray()
    }

    /**
     * Blocks until startup loading finishes, then resolves pkg/subpath under the debug directory
     * when pkg is a registered debug app, and under h5_package otherwise. The canonical path must
     * stay under the chosen root, so a subpath such as "../../other/file" ends in
     * SecurityException. A file that does not exist returns null.
     */
    fun openFile(pkg: String, subpath: String): ParcelFileDescriptor? {
        mInitBlocker.await()
        val file : File
        if (synchronized (this) { mH5DebugApps[pkg] } != null) {
            file = File(mH5DebugDir, "$pkg/$subpath")
            // Appending the separator to the root stops a sibling path, such as a directory named
            // dorsazo_h5_debug_apps2, from passing the prefix test.
            if (file.canonicalPath.startsWith(mH5DebugDir.canonicalPath + File.separator).not()) throw SecurityException("Can't open $file")
        } else {
            file = File(mH5PackageDir, "$pkg/$subpath")
            if (file.canonicalPath.startsWith(mH5PackageDir.canonicalPath + File.separator).not()) throw SecurityException("Can't open $file")
        }
        return try {
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        } catch (e: FileNotFoundException) {
            null
        }
    }

    fun getAppInfo(pkg: String): AppInfo? {
        Util.throwIfNotMainThread()
        return mAppInfos[pkg]
    }

    /**
     * Queues a ROM install from a local file, with no download step. The "mock-md5" marker on a
     * type-3 entry stops a second request from queueing while one is pending.
     * updateDownloadInstallState clears mInstallPendingQueue and refills it from server-derived
     * entries, so this entry stays queued only until the next rebuild.
     */
    private fun manInstallRom(filePath: String, version: String) {
        val file = File(filePath)
        if (!file.exists()) {
            L.e(TAG, "PkgManager~ manInstallRom, file not exist: $filePath")
            return
        }
        for (p in mInstallPendingQueue) {
            if (p.type == 3 && p.md5 == "mock-md5") {
                return
            }
        }
        // Built with state 4 and Timerange.FULLDAY; fromVersion is the running build's incremental
        // version.
        val upgradeInfo = UpgradeInfo(
            // pkg, name, type, fromVersion, toVersion, filePath, url, md5, size, state, extra, timerange
            "rom", "", 3, Build.VERSION.INCREMENTAL, version,
            filePath, "file://$filePath", "mock-md5", file.length(),
            4,  "", Timerange.FULLDAY)
        // Inserted at the head: calCurrentInstall returns the first item whose window contains
        // now, so this entry wins over others that are already due.
        mInstallPendingQueue.add(0, upgradeInfo)
        scheduleInstall()
    }

    private val mH5PackageDir = File(App.getAppContext().filesDir.parentFile, "h5_package")
    /**
     * Text dump used by the shell command, the IM "hulu_debug_pkg" command and the "ashy.earl.pkg"
     * broadcast. Apps are listed by descending state and white-list entries by descending type.
     */
    private fun debugPkg() : String {
        val ss = StringBuilder()
        ss.append("---- App infos(${mAppInfos.size} apps) ----\n")
        for (p in mAppInfos.values.sortedByDescending { it.state }) {
            ss.append("${p.stateStr2()} - ${AppInfo.typeToString(p.type)}-${p.pkg}[${p.name}] - ${p.version}\n")
        }
        ss.append("\n---- Update infos(${mUpgradeInfos.size} apps) ----\n")
        ss.append("ntp time: ${NtpManager.get().getSync()}")
        for (u in mUpgradeInfos.values) {
            ss.append("${AppInfo.typeToString(u.type)}-${u.pkg} - ${UpgradeInfo.stateToString(u.state)}/${u.extra}\n")
            ss.append("  ${u.fromVersion} -> ${u.toVersion} (${u.fileSize} bytes, ${u.md5}, ${u.timerange})\n")
        }

        ss.append("\n---- White list(${mWhiteList.list.size} apps) ----\n")
        for (p in mWhiteList.list.sortedByDescending { it.type }) {
            ss.append("-${p.pkg}[${p.name}]\n")
        }

        ss.append("\n---- Debug h5 list(${mH5DebugApps.size} apps) ----\n")
        for (p in mH5DebugApps.values) {
            ss.append("${p.pkg}[${p.name}] - ${p.version}\n")
        }
        return ss.toString()
    }

    /**
     * Records a new upgrade state and extra text, then reports and notifies. Passing -2 keeps the
     * current state and changes only extra. Nothing happens when the pkg is missing from mAppInfos
     * or mUpgradeInfos, or when state and extra are both unchanged, so repeated calls with the
     * same values report only once.
     */
    private fun updateAppState(pkg: String, newState: Int, extra: String) {
        // -2: keep the current upgrade state
        val state = if (newState == -2) {
            mUpgradeInfos[pkg]?.state ?: return
        } else {
            newState
        }
        // For example, "rom" is always in mAppInfos but is in mUpgradeInfos only while a server
        // ROM update is loaded; otherwise, calls for the manual ROM entry from manInstallRom
        // change nothing.
        val appInfo = mAppInfos[pkg] ?: return
        val upgradeInfo = mUpgradeInfos[pkg] ?: return
        if (upgradeInfo.extra == extra && upgradeInfo.state == state) {
            return
        }
        // Changes the shared object in place, so the same instance held in mUpgradeList and in the
        // queues shows the new state at once.
        upgradeInfo.state = state
        upgradeInfo.extra = extra
        L.v(TAG, "PkgManager~ updateAppState: ${AppInfo.typeToString(upgradeInfo.type)}-${upgradeInfo.pkg}: ${UpgradeInfo.stateToString(upgradeInfo.state)}/${upgradeInfo.extra}")
        // Upgrade state -> reported state
        val reportState = when (state) {
            // Maps to the reported codes: for example, upgrade state 4 or 5 is reported as 1 and
            // state 9 as 6. Any state outside 1 to 9 is stored but neither reported nor sent to
            // listeners, because the else branch returns.
            1, 2 -> 0
            3 -> 2
            4, 5 -> 1
            6 -> 3
            7 -> 5
            8 -> 4
            9 -> 6
            else -> return
        }
        // Reports the installed version against the target version, then sends a change event
        // (kind 2) with an empty list to each listener.
        mReporter.reportUpdateState(pkg, appInfo.version, upgradeInfo.toVersion, reportState, extra)
        val emptyList = emptyList<UpgradeInfo>()
        for (l in mListeners) {
            l.onUpdateChanged(2, upgradeInfo, emptyList)
        }
    }

    /**
     * Runs on the db loop. It reads the three stored server results, falling back to empty values,
     * and collects app info directly on this thread, so mAppChecking is not involved. Everything
     * is handed to didInited on the main loop, which is where the fields are assigned during
     * startup.
     */
    private fun initAppInfo() {
        // Load update info.
        var appUpdateInfos = mKv.readData("pkg_app_update_infos", AppUpdateInfos.serializer())
                ?: AppUpdateInfos("", emptyList())

        // A missing ROM record falls back to ROM_EMPTY, the same value didCheckRomUpdate stores
        // for a null reply.
        var romUpdateInfo = mKv.readData("pkg_rom_update_infos", AppUpdateInfos.AppUpdateInfo.serializer())
                ?: AppUpdateInfos.AppUpdateInfo.ROM_EMPTY

        // Load white list.
        val whiteList = mKv.readData("pkg_white_list", AppWhiteList.serializer())
                ?: AppWhiteList.EMPTY

        // This call may also re-enable packages through PackageManagerModule, which is why it runs
        // here rather than on the main loop.
        val appMap = collectAppInfos(appUpdateInfos, romUpdateInfo, whiteList)

        // 尝试获取上一次更新时的应用信息
        val lastUpdateInfo = mKv.readData("pkg_last_update", AppUpdateInfos.AppUpdateInfo.serializer())
                ?: AppUpdateInfos.AppUpdateInfo.EMPTY

        // KotlinClosure5 carries the five loaded values to the main loop, so no field is written
        // from the db loop.
        App.getMainLoop().postTask(KotlinClosure5(::didInited, appUpdateInfos, romUpdateInfo, whiteList, appMap, lastUpdateInfo))
    }

    // [Main Thread] task from initAppInfo
    private fun didInited(appUpdateInfos: AppUpdateInfos, romUpdateInfo: AppUpdateInfos.AppUpdateInfo,
                          whiteList: AppWhiteList, appMap: HashMap<String, AppInfo>,
                          lastUpdateInfo: AppUpdateInfos.AppUpdateInfo) {
        // The fields are assigned first, so that markInited, the listener calls and the rechecks
        // below all see the loaded state.
        mAppUpdateInfos = appUpdateInfos
        mRomUpdateInfo = romUpdateInfo
        mWhiteList = whiteList
        mAppInfos.putAll(appMap)
        synchronized(this) {
            // The published list is filled under the lock because getPkgList may be called from
            // other threads.
            mAppInfoList.addAll(appMap.values)
        }

        markInited()

        // Each listener receives the full app list (kind 3) and the client white list once, before
        // any incremental events.
        for (l in mListeners) {
            l.onPkgChanged(3, AppInfo.EMPTY, mAppInfoList)
            l.onWhiteListChanged(mWhiteList.getClientList())
        }
        L.d(TAG, "PkgManager~ inited, ${mAppInfos.size} apps," +
                " white list:${mWhiteList.list.size} apps," +
                " update list: ${mAppUpdateInfos.list.size} apps," +
                " has rom update: ${mRomUpdateInfo.size > 0}," +
                " lastUpdate: ${lastUpdateInfo.pkg}/${lastUpdateInfo.version}")
        if (lastUpdateInfo !== AppUpdateInfos.AppUpdateInfo.EMPTY) {
            val info = mAppInfos[lastUpdateInfo.pkg]
            if (info != null && Version(info.version) >= Version(lastUpdateInfo.version)) {
                // success
            }
        }
        // Each recheck sends only when its flag is set, so the flags are set first; the three
        // requests then run in parallel.
        mNeedCheckUpdate = true
        recheckUpdate("init")
        mNeedCheckWhite = true
        recheckWhiteList("init")
        mNeedCheckRom = true
        recheckRomUpdate("init")

        // The IM and package-change listeners are added only now, after the maps are filled, so
        // their callbacks never see empty startup state.
        mIm.addInterrupter(mImInterrupt)
        mIm.addListener(mImListener)
        PackageChangeHelper.get(App.getAppContext()).addListener(mPackageListener)
        // Builds the first upgrade map from the stored server data, then deletes downloads that
        // the installed versions already satisfy.
        updateDownloadInstallState()
        clearup()

        // The second of the two latch counts; H5 file calls are released once the debug scan has
        // also finished.
        mInitBlocker.countDown()
    }

    private val mImListener = object : SimpleImListener() {
        // On reconnect, all three server checks are requested again; a check already in flight
        // keeps its flag set and is skipped for now.
        override fun onStateChanged(state: Int) {
            // 5: im online
            if (state == 5) {
                mNeedCheckUpdate = true
                recheckUpdate("im-online")
                mNeedCheckRom = true
                recheckRomUpdate("im-online")
                mNeedCheckWhite = true
                recheckWhiteList("im-online")
            }
        }
    }

    private val mImInterrupt = object : ImMsgInterupter {
        // Returns true to consume a recognised server command. A message that is not
        // server-command JSON, or carries an unknown cmd, returns false and is left unconsumed.
        override fun handleMsg(from : String, msg: String) : Boolean {
            val json = mIm.optServerCmdJson(msg) ?: return false
            when (json.optString("cmd")) {
                "do_upgrade" -> {
                    mNeedCheckUpdate = true
                    recheckUpdate("im-" + json.optString("cmd"))
                    mReporter.updatePlanState("IM", "receive do_upgrade")
                    return true
                }
                "do_rom_upgrade" -> {
                    mNeedCheckRom = true
                    recheckRomUpdate("im-" + json.optString("cmd"))
                    mReporter.updatePlanState("IM", "receive do_upgrade")
                    return true
                }
                "hulu_debug_pkg" -> {
                    // Sends the debugPkg dump back to whoever sent the command.
                    mIm.sendMsg(from, debugPkg())
                    return true
                }
                "device_appupt" -> {
                    mNeedCheckWhite = true
                    recheckWhiteList("im-" + json.optString("cmd"))
                    return true
                }
                else -> {
                    return false
                }
            }
        }
    }

    /**
     * Sends at most one app-update query. It returns if a query is already in flight or no trigger
     * is pending, then clears the flag before sending. The query lists every known app except
     * those in state 2, which collectAppInfo assigns when the package is missing, together with
     * the screen id, device id, platform and env name.
     */
    private fun recheckUpdate(from: String) {
        if (mCheckAppTask != null) {
            return
        }
        if (!mNeedCheckUpdate) {
            return
        }
        L.d(TAG, "PkgManager~ recheckUpdate by $from, ${mAppInfos.size} apps")
        mNeedCheckUpdate = false
        // Both !! require screen info and client info to be present when this runs; otherwise a
        // NullPointerException is thrown on the main loop.
        val id = mScreenManager.getScreenInfo()!!.id
        val client = mNetCore.clientInfo()!!
        // An empty system property falls back to "shutuo".
        var platform = SystemPropertiesModule.get("ro.dorsazo.cenv")
        if (platform.isEmpty()) {
            platform = "shutuo"
        }
        val nameEn = mNetCore.env().nameEn

        val appInfos = ArrayList<AppInfo>()
        for (info in mAppInfos.values) {
            // Skip apps that are not installed.
            if (info.state == 2) {
                continue
            }
            appInfos.add(info)
        }
        // The request runs on the api loop, and didCheckApi receives either the result or the
        // error.
        mCheckAppTask = ApiCheckAppUpgrade(id, client.did, platform, nameEn, appInfos).makeRequest(
                KotlinClosure2(::didCheckApi, null, null),
                App.getApiLoop(), ApiBase.getDefaultPolicy())
    }

    // [Main Thread] task from recheckUpdate
    private fun didCheckApi(appUpdateInfos: AppUpdateInfos?, error: NetCoreException?) {
        // Cleared first so the next trigger can send again, even after an error. On error the flag
        // has already been cleared, so nothing re-queries until another trigger arrives.
        mCheckAppTask = null
        if (error != null) {
            L.w(TAG, error, "PkgManager~ didCheckApi error")
            return
        }
        // An equal result changes nothing: no save, no recollection and no upgrade rebuild.
        if (mAppUpdateInfos == appUpdateInfos) {
            return
        }
        val real = appUpdateInfos ?: AppUpdateInfos.EMPTY
        mAppUpdateInfos = real
        mKv.saveDataAsync("pkg_app_update_infos",
                mKv.getConvert(AppUpdateInfos.serializer()), real, null)
        L.d(TAG, "PkgManager~ App update info changed:$appUpdateInfos")
        // recheckAppInfos raises mAppChecking before updateDownloadInstallState runs. A pkg that
        // is new in the reply and still missing from mAppInfos therefore makes the rebuild return
        // instead of throw, and didCollectAppMap runs the rebuild again once the collected map
        // differs.
        recheckAppInfos()
        updateDownloadInstallState()
    }

    /**
     * Same single-flight and pending-flag guards as recheckUpdate; only the screen id is sent.
     */
    private fun recheckWhiteList(from: String) {
        if (mCheckWhiteTask != null) {
            return
        }
        if (!mNeedCheckWhite) {
            return
        }
        L.d(TAG, "PkgManager~ recheckWhiteList by $from")
        mNeedCheckWhite = false
        val id = mScreenManager.getScreenInfo()!!.id
        mCheckWhiteTask = ApiGetWhiteList(id).makeRequest(
                KotlinClosure2(::didCheckWhiteList, null, null),
                App.getApiLoop(), ApiBase.getDefaultPolicy())
    }

    // [Main Thread] task from recheckWhiteList
    private fun didCheckWhiteList(whiteList: AppWhiteList?, error: NetCoreException?) {
        // Cleared first so later triggers can send again. An equal list changes nothing; otherwise
        // the list is stored and saved, and both the app infos and the upgrade entries are
        // recomputed.
        mCheckWhiteTask = null
        if (error != null) {
            L.w(TAG, error, "PkgManager~ didCheckWhiteList error")
            return
        }
        if (mWhiteList == whiteList) {
            return
        }
        mWhiteList = whiteList ?: AppWhiteList.EMPTY
        L.d(TAG, "PkgManager~ white list changed：$whiteList")
        mKv.saveDataAsync("pkg_white_list",
                mKv.getConvert(AppWhiteList.serializer()), whiteList, null)
        recheckAppInfos()
        updateDownloadInstallState()
    }

    /**
     * Same guards as recheckUpdate. The env name is sent as-is and is also mapped to a short code,
     * with every unlisted name mapped to the default "shutuo".
     */
    private fun recheckRomUpdate(from: String) {
        if (mCheckRomTask != null) {
            return
        }
        if (!mNeedCheckRom) {
            return
        }
        L.d(TAG, "PkgManager~ recheckRomUpdate by $from")
        mNeedCheckRom = false
        val id = mScreenManager.getScreenInfo()!!.id
        val client = mNetCore.clientInfo()!!
        val nameEn = mNetCore.env().nameEn
        val miNameEn = when (nameEn) {
            "wanda" -> "wd"
            "hdl" -> "hdl"
            else -> "shutuo"
        }
        mCheckRomTask = ApiCheckRomUpdate(id, client.did, miNameEn, nameEn).makeRequest(
                KotlinClosure2(::didCheckRomUpdate, null, null),
                App.getApiLoop(), ApiBase.getDefaultPolicy())
    }

    // [Main Thread] task from recheckRomUpdate
    private fun didCheckRomUpdate(romUpdateInfo: AppUpdateInfos.AppUpdateInfo?, error: NetCoreException?) {
        // Unlike the app and white-list replies, this one has no equality check: every successful
        // reply is saved and triggers a recollection and a rebuild.
        mCheckRomTask = null
        if (error != null) {
            L.w(TAG, error, "PkgManager~ didCheckRomUpdate error")
            return
        }

        mRomUpdateInfo = romUpdateInfo ?: AppUpdateInfos.AppUpdateInfo.ROM_EMPTY
        mKv.saveDataAsync("pkg_rom_update_infos",
                mKv.getConvert(AppUpdateInfos.AppUpdateInfo.serializer()), romUpdateInfo, null)
        L.d(TAG, "PkgManager~ Rom update info changed:$romUpdateInfo")
        recheckAppInfos()
        updateDownloadInstallState()
    }

    /**
     * Snapshots the three inputs on the main loop, computes the app map on the bg loop and replies
     * to didCollectAppMap. The counter is raised here on the main loop, where the reply is also
     * handled, so it stays above zero for as long as the collection is pending.
     */
    private fun recheckAppInfos() {
        val updateInfos = mAppUpdateInfos
        val romUpdateInfo = mRomUpdateInfo
        val whiteList = mWhiteList
        val task = KotlinClosure3(::collectAppInfos, updateInfos, romUpdateInfo, whiteList)
                .reply(::didCollectAppMap)
        App.getBgLoop().postTask(task)
        mAppChecking++
    }

    // [Main Thread]
    private fun updateDownloadInstallState() {
        // Rebuilds the whole upgrade map from the ROM info, the update list and the white list
        // against mAppInfos. It then diffs the map against the previous one for listeners and
        // refills both queues from the resulting states. A pkg missing from mAppInfos aborts the
        // rebuild: quietly while a collection is pending, otherwise by throwing
        // IllegalStateException.
        val romUpdateInfo = mRomUpdateInfo
        val updateInfos = mAppUpdateInfos
        val whiteList = mWhiteList
        val oldUpgradeInfos = mUpgradeInfos
        // States are copied now because the old UpgradeInfo objects are reused below and their
        // state may be changed in place; comparing the objects alone would miss such changes.
        val oldStates = oldUpgradeInfos.mapValues { it.value.state }
        val infos = mAppInfos

        val newUpgradeInfos = HashMap<String, UpgradeInfo>()
        val upgradeInfoList = ArrayList<UpgradeInfo>()

        // The ROM entry has three outcomes. A target no newer than the running build gives state
        // 8. A diff update whose base differs from the running build gives state 7 with the reason
        // in extra, for example from "100" while running "99" with target "101". Otherwise the
        // previous entry is kept if checkUpgradeInfo accepts it, preserving its progress, and a
        // fresh state-1 entry is made if not.
        if (romUpdateInfo.size > 0) {
            val ownInfo = infos[romUpdateInfo.pkg]
            if (ownInfo == null) {
                // Returning here leaves mUpgradeInfos and the queues untouched; didCollectAppMap
                // calls this again when the pending collection brings a changed map.
                if (mAppChecking > 0) { // pending check app new version task
                    return
                }
                throw IllegalStateException("No rom info & checking task!")
            }
            var u : UpgradeInfo
            if (Version(romUpdateInfo.version) <= Version(ownInfo.version)) {
                //rom已为最新版本
                u = UpgradeInfo("rom", "", 3,
                        romUpdateInfo.from, romUpdateInfo.version, "", romUpdateInfo.url,
                        romUpdateInfo.md5, romUpdateInfo.size, 8,
                        "", romUpdateInfo.convertRange())
            } else if (romUpdateInfo.from.isNotEmpty() && ownInfo.version != romUpdateInfo.from) {
                val error = "rom diff-update base version miss-match: ${romUpdateInfo.from} vs real[${ownInfo.version}]"
                L.w(TAG, "PkgManager~ $error")
                u = UpgradeInfo("rom", "", 3,
                        romUpdateInfo.from, romUpdateInfo.version, "", romUpdateInfo.url,
                        romUpdateInfo.md5, romUpdateInfo.size, 7,
                        error, romUpdateInfo.convertRange())
            } else {
                var oldInfo = oldUpgradeInfos[romUpdateInfo.pkg]
                if (oldInfo?.let{romUpdateInfo.checkUpgradeInfo(it)} != true) {
                    oldInfo = UpgradeInfo("rom", "", 3,
                            romUpdateInfo.from, romUpdateInfo.version, "", romUpdateInfo.url,
                            romUpdateInfo.md5, romUpdateInfo.size, 1,
                            "", romUpdateInfo.convertRange())
                }

                u = oldInfo
            }
            upgradeInfoList.add(u)
            newUpgradeInfos[romUpdateInfo.pkg] = u
        }

        for (i in updateInfos.list) {
            val ownInfo = infos[i.pkg]
            if (ownInfo == null) {
                if (mAppChecking > 0) { // pending check app new version task
                    return
                }
                throw IllegalStateException("No ${i.pkg} info & checking task!")
            }
            var oldInfo = oldUpgradeInfos[i.pkg]
            // The previous entry, with its state and file path, is kept only when checkUpgradeInfo
            // accepts it; any other case starts over at state 1.
            if (oldInfo == null || i.checkUpgradeInfo(oldInfo) != true) {
                oldInfo = UpgradeInfo(i.pkg, "", i.type, i.from, i.version,
                        "", i.url, i.md5, i.size, 1,
                        "", i.convertRange())
            }

            // Aligns the entry with what is installed. Not installed (state 2): an entry marked 8
            // goes back to 1 so it downloads again. Installed (3 or 4): the entry becomes 8 when
            // the installed version is at or above the target, and goes back to 1 if it was 8 but
            // the installed version is now lower. For example, installed "1.2", target "1.3" and
            // previous state 8 gives 1.
            when (ownInfo.state) {
                    2 -> {
                        // Not installed: download again.
                        if (oldInfo.state == 8) {
                            oldInfo.state = 1
                        }
                    }
                    3, 4 -> {
                        //检查版本是否最新
                        if (Version(ownInfo.version).compareTo(Version(oldInfo.toVersion)) >= 0) {
                            if (oldInfo.state != 8) {
                                oldInfo.state = 8
                            }
                        }
                        if (Version(ownInfo.version).compareTo(Version(oldInfo.toVersion)) < 0 && oldInfo.state == 8) {
                            oldInfo.state = 1
                        }
                    }
            }

            upgradeInfoList.add(oldInfo)
            newUpgradeInfos[oldInfo.pkg] = oldInfo
        }

        for (w in whiteList.list) {
            // White-list entries lacking either a version or a URL carry no upgrade and are
            // skipped.
            if (w.pVersion.isEmpty() || w.pUrl.isEmpty()) continue // Skip

            val ownInfo = infos[w.pkg]
            if (ownInfo == null) {
                if (mAppChecking > 0) { // pending check app new version task
                    return
                }
                throw IllegalStateException("No ${w.pkg} info & checking task!")
            }
            var oldInfo = oldUpgradeInfos[w.pkg]
            // White-list entries have no md5, size 0 and a full-day range; fromVersion is the
            // installed version, which is empty when the app is absent.
            if (oldInfo == null || w.checkUpgradeInfo(oldInfo) != true) {
                oldInfo = UpgradeInfo(w.pkg, w.name, w.type, ownInfo.version, w.pVersion,
                        "", w.pUrl, "", 0, 1,
                        "", Timerange.FULLDAY)
            }

            when (ownInfo.state) {
                    2 -> {
                        // Not installed: download again.
                        if (oldInfo.state == 8) {
                            oldInfo.state = 1
                        }
                    }
                    3, 4 -> {
                        //检查版本是否最新
                        if (Version(ownInfo.version).compareTo(Version(oldInfo.toVersion)) >= 0) {
                            if (oldInfo.state != 8) {
                                oldInfo.state = 8
                            }
                        }
                        if (Version(ownInfo.version).compareTo(Version(oldInfo.toVersion)) < 0 && oldInfo.state == 8) {
                            oldInfo.state = 1
                        }
                    }
            }

            upgradeInfoList.add(oldInfo)
            newUpgradeInfos[oldInfo.pkg] = oldInfo
        }

        // Nothing has changed when the maps hold equal entries and no reused entry had its state
        // changed above; the queues and in-flight work are then left as they are.
        if (newUpgradeInfos == oldUpgradeInfos && newUpgradeInfos.all { oldStates[it.key] == it.value.state }) {
            return
        }
        // The first change after start sends one full-list event (kind 3); later changes are sent
        // per entry as add, change or remove.
        if (mFirstUpgradeNotify) {
            mFirstUpgradeNotify = false
            for (l in mListeners) {
                l.onUpdateChanged(3, UpgradeInfo.EMPTY, upgradeInfoList)
            }
        } else {
            val addList = ArrayList<UpgradeInfo>()
            val changedList = ArrayList<UpgradeInfo>()
            val removeList = ArrayList<UpgradeInfo>()

            for (i in newUpgradeInfos.values) {
                // oldUpgradeInfos is mUpgradeInfos itself, so remove() drains it and whatever is
                // left afterwards is the set of removed entries. A reused object compares equal to
                // itself, so the saved state is what catches in-place changes.
                val old = oldUpgradeInfos.remove(i.pkg)
                if (old == null) {
                    addList.add(i)
                } else if (old != i || oldStates[i.pkg] != i.state) {
                    changedList.add(i)
                }
            }
            removeList.addAll(oldUpgradeInfos.values)
            val emptyList = emptyList<UpgradeInfo>()
            for (i in addList) {
                for (l in mListeners) {
                    l.onUpdateChanged(1, i, emptyList)
                }
            }
            for (i in changedList) {
                for (l in mListeners) {
                    l.onUpdateChanged(2, i, emptyList)
                }
            }
            for (i in removeList) {
                for (l in mListeners) {
                    l.onUpdateChanged(4, i, emptyList)
                }
            }
        }

        // The live map, the list and both queues are rebuilt from scratch, so queue contents
        // always follow the latest states; items queued elsewhere, such as a manual ROM install,
        // are dropped here.
        oldUpgradeInfos.clear()
        mUpgradeList.clear()
        mDownloadPendingQueue.clear()
        mInstallPendingQueue.clear()
        oldUpgradeInfos.putAll(newUpgradeInfos)
        mUpgradeList.addAll(newUpgradeInfos.values)

        // Dispatch by state. State 1 waits for download. State 2 or 3 must be the active download,
        // or it is requeued with an error log. State 4 or 9 waits for install. State 5 or 6 must
        // belong to the active installer, or it is requeued. State 8 deletes any downloaded file
        // and asks the downloader to recheck disk; a fresh entry has an empty filePath, which
        // names no existing file.
        for (i in upgradeInfoList) {
            when (i.state) {
                1 -> {
                    mDownloadPendingQueue.add(i)
                }
                2, 3 -> {
                    if (mDownloading.checkUpgradeInfo(i) != true) {
                        L.e(TAG, "PkgManager~ package state error: $i")
                        mDownloadPendingQueue.add(i)
                    }
                }
                4, 9 -> {
                    mInstallPendingQueue.add(i)
                }
                5, 6 -> {
                    if (mInstaller == null || mInstaller!!.app.checkUpgradeInfo(i) != true) {
                        L.e(TAG, "PkgManager~ package install state error: $i")
                        mInstallPendingQueue.add(i)
                    }
                }
                8 -> {
                    val file = File(i.filePath)
                    if (file.exists()) {
                        if (file.delete()) {
                            mDownloader.recheckDisk()
                        }
                    }
                }
            }
        }

        // A download whose entry has disappeared or no longer matches is cancelled and its slot
        // freed. The !! relies on mDownloadingRequest being set whenever mDownloading is not
        // EMPTY.
        if (mDownloading != UpgradeInfo.EMPTY) {
            val m = newUpgradeInfos[mDownloading.pkg]
            if (m == null || m.checkUpgradeInfo(mDownloading) != true) {
                mDownloader.cancel(mDownloadingRequest!!)
                mDownloading = UpgradeInfo.EMPTY
                mDownloadingRequest = null
            }
        }
        // Likewise, an installer whose entry is gone or has changed is cancelled, which frees the
        // install slot.
        if (mInstaller != null) {
            val m = newUpgradeInfos[mInstaller!!.app.pkg]
            if (m == null || m.checkUpgradeInfo(mInstaller!!.app) != true) {
                mInstaller!!.cancel()
                mInstaller = null
            }
        }

        // These run last so both schedulers see the refilled queues and the freed slots.
        scheduleDownload()
        scheduleInstall()
    }

    /**
     * Runs on the bg loop, or on the db loop at startup, and apart from the re-enabling at the end
     * it only reads its arguments, the package manager and files. The first source to add a pkg
     * decides its entry, in this order: "rom"; update-list packages with their server type;
     * CHECK_PKGS as type 1; other installed com.dorsazo packages; H5 directories; white-list
     * packages with their type.
     */
    private fun collectAppInfos(appUpdateInfos: AppUpdateInfos,
                                romUpdateInfo: AppUpdateInfos.AppUpdateInfo,
                                whiteList: AppWhiteList): HashMap<String, AppInfo> { // Background Thread
        val pm = App.getAppContext().packageManager
        val infoMap = HashMap<String, AppInfo>()
        infoMap["rom"] = collectAppInfo("rom", pm, 3)
        //从远程更新列表信息填充信息
        for (i in appUpdateInfos.list) {
            // A pkg already present keeps its first entry, so a CHECK_PKGS package that is also on
            // the update list uses the server's type.
            if (infoMap[i.pkg] != null) {
                continue
            }
            infoMap[i.pkg] = collectAppInfo(i.pkg, pm, i.type)
        }
        //从包含在CHECK_PKGS中的包信息填充信息
        for (p in CHECK_PKGS) {
            if (infoMap[p] != null) {
                continue
            }
            infoMap[p] = collectAppInfo(p, pm, 1)
        }
        //从已安装的com.instwall包填充信息
        for (p in pm.getInstalledPackages(0) ?: emptyList()) {
            // From the installed list, only package names starting with "com.dorsazo" are added.
            if (!p.packageName.startsWith("com.dorsazo") || infoMap[p.packageName] != null) {
                continue
            }
            infoMap[p.packageName] = collectAppInfo(p.packageName, pm, 1)
        }
        //从H5安装包信息填充信息
        mH5PackageDir.listFiles()?.let {files ->
            for (file in files) {
                // Each entry of h5_package is looked up by its file name, but the map key is the
                // pkg declared in its app.json. Entries without a readable app.json are skipped,
                // and H5 apps found here are stored with state 4.
                val info = readH5AppInfo(file.name) ?: continue
                if (infoMap[info.pkg] != null) {
                    continue
                }
                infoMap[info.pkg] =
                        AppInfo(info.pkg, info.name, info.version, 2, 4)
            }
        }

        val whiteListMap = HashMap<String, AppWhiteList.WhiteApp>()

        // White-list packages not found in any earlier source are added with the type the white
        // list gives.
        for (w in whiteList.list) {
            if (infoMap[w.pkg] != null) {
                continue
            }
            infoMap[w.pkg] = collectAppInfo(w.pkg, pm, w.type)
            whiteListMap[w.pkg] = w
        }

        // Re-enable apps that are disabled (1: enabled, 0: default).
        val module = PackageManagerModule.get()
        // Only type-1 entries are checked, and this app itself is skipped; a setting other than 1
        // or 0 is replaced with 1.
        for (item in infoMap.entries) {
            if (item.key == App.getPkg()) {
                continue
            }
            val whiteApp = whiteListMap[item.key]
            if (item.value.type != 1) {
                continue
            }
            try {
                val state = module.getApplicationEnabledSetting(item.key, UserHandle.myUserId())
                if (1 != state && 0 != state) {
                    L.d(TAG, "PkgManager~ ${AppInfo.typeToString(item.value.type)}-${item.key}: ${PackageConfig.componentEnabledStateToString(1)}")
                    module.setApplicationEnabledSetting(item.key, 1, 0, UserHandle.myUserId(), App.getPkg())
                }
            } catch (e: Throwable) {
                L.w(TAG, e, "PkgManager~ enable ${item.key} failed")
            }
        }

        return infoMap
    }

    /**
     * Builds one AppInfo for the given type. Type 1 asks the PackageManager and gives state 4 when
     * enabled, 3 when disabled, and 2 with an empty name and version when not installed. Type 3 is
     * the ROM, versioned by Build.VERSION.INCREMENTAL. Type 2 reads the H5 app.json and gives
     * state 2 when it is unreadable. Any other type gives AppInfo.EMPTY, which the caller still
     * stores under the requested pkg.
     */
    private fun collectAppInfo(pkg: String, pm: PackageManager, type: Int): AppInfo {
        when (type) {
            1 -> {
                try {
                    val appInfo = pm.getApplicationInfo(pkg, 0)
                    val name = appInfo.loadLabel(pm).toString()
                    // versionName can be null, in which case an empty string is used.
                    val version = pm.getPackageInfo(pkg, 0)?.versionName ?: ""
                    val state = if (appInfo.enabled) {
                        4
                    } else {
                        3
                    }
                    return AppInfo(pkg, name, version, type, state)
                } catch (e: PackageManager.NameNotFoundException) {
                    return AppInfo(pkg, "", "", type, 2)
                }
            }
            3 -> {
                return AppInfo("rom", "rom", Build.VERSION.INCREMENTAL, type, 4)
            }
            2 -> {
                val info = readH5AppInfo(pkg) ?: return AppInfo(pkg, "", "", type, 2)
                return AppInfo(pkg, info.name, info.version, type, 4)
            }
            else -> {
                return AppInfo.EMPTY
            }
        }
    }

    /**
     * Returns null both for a missing app.json and for any read or parse failure, so callers
     * cannot tell the two apart; the text is parsed with the non-strict Json instance.
     */
    private fun readH5PkgInfo(dir: String): H5AppJson? {
        try {
            val text = Util.readAsString("$dir/app.json") ?: return null
            return kotlinx.serialization.json.Json.nonstrict.parse(H5AppJson.serializer(), text)
        } catch (e: Throwable) {
            return null
        }
    }

    /**
     * Reads app.json from disk on every call; nothing is cached.
     */
    fun readH5AppInfo(pkg: String): H5AppJson? {
        return readH5PkgInfo("$mH5PackageDir/$pkg")
    }

    // [Main Thread] task from collectAppInfos
    @Throws(Throwable::class)
    private fun didCollectAppMap(newInfos: HashMap<String, AppInfo>?, error: Throwable?) {
        // Decremented before anything can throw, so the counter stays accurate even when the
        // collection failed. An error or a null map is rethrown on the main loop.
        mAppChecking--
        if (error != null) {
            error.printStackTrace()
            throw error
        }
        val oldInfos = mAppInfos
        if (newInfos == null) {
            throw NullPointerException()
        }
        // Map equality compares entries, so an identical collection produces no events and no
        // upgrade rebuild.
        if (oldInfos == newInfos) {
            return
        }

        val addList = ArrayList<AppInfo>()
        val changedList = ArrayList<AppInfo>()
        val removeList = ArrayList<AppInfo>()
        // oldInfos is mAppInfos itself. remove() drains it while classifying entries, the
        // leftovers become removals, and then both it and mAppInfoList are refilled inside the
        // same lock that guards getPkgList.
        synchronized(this) {
            for (i in newInfos.values) {
                val old = oldInfos.remove(i.pkg)
                if (old == null) {
                    addList.add(i)
                } else if (old != i) {
                    changedList.add(i)
                }
            }
            removeList.addAll(oldInfos.values)

            oldInfos.clear()
            oldInfos.putAll(newInfos)
            mAppInfoList.clear()
            mAppInfoList.addAll(newInfos.values)
        }
        // Listeners are notified after the lock is released: additions (kind 1) first, then
        // changes (2), then removals (4).
        val emptyList = emptyList<AppInfo>()
        for (i in addList) {
            for (l in mListeners) {
                l.onPkgChanged(1, i, emptyList)
            }
        }
        for (i in changedList) {
            for (l in mListeners) {
                l.onPkgChanged(2, i, emptyList)
            }
        }
        for (i in removeList) {
            for (l in mListeners) {
                l.onPkgChanged(4, i, emptyList)
            }
        }

        // Installed versions and states feed the upgrade states, so every real change to the app
        // map rebuilds the upgrade map.
        updateDownloadInstallState()
    }

    private fun scheduleDownload() {
        if (mDownloadingRequest == null && mDownloadPendingQueue.size > 0) {
            mDownloading = mDownloadPendingQueue.removeAt(0)
            // The target file name comes from genFileName; clearup later parses that name to
            // decide when the file can be deleted.
            val file = File(mSaveDir, genFileName(mDownloading))

            val url = mDownloading.url
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                mDownloadingRequest = null

                L.w(TAG, "PkgManager~ scheduleDownload skip by url error: $mDownloading")
                updateAppState(mDownloading.pkg, 3, "unsupported download url: $url")
                mDownloading = UpgradeInfo.EMPTY
                scheduleDownload()
                return
            }

            // The entry's md5 goes with the request; white-list entries carry an empty md5.
            mDownloadingRequest = mDownloader.download(
                    Downloader.Request(mDownloading.url, file, mDownloading.md5),
                    mDownloadListener)
            L.d(TAG, "PkgManager~ scheduleDownload for ${AppInfo.typeToString(mDownloading.type)}-${mDownloading.pkg}, " +
                    "download pending: ${mDownloadPendingQueue.size} apps")
        }
    }

    /**
     * Retry path: restarts the current entry into the same file, but only while a download is
     * still marked active; a cancelled or finished download leaves nothing to restart.
     */
    private fun redownload() {
        if (mDownloadingRequest == null || mDownloading === UpgradeInfo.EMPTY) {
            return
        }
        val file = File(mSaveDir, genFileName(mDownloading))
        mDownloadingRequest = mDownloader.download(
                Downloader.Request(mDownloading.url, file, mDownloading.md5),
                mDownloadListener)
        L.d(TAG, "PkgManager~ redownload ${AppInfo.typeToString(mDownloading.type)}-${mDownloading.pkg}")
    }

    private val mDownloadListener = object : Downloader.Listener {
        // Time of the last reported progress, used to report at most once every 5 seconds.
        private var mLastProgress = 0L
        override fun onStart(info: Downloader.Request) {
        }
        // A callback that arrives after the slot was freed only stops retrying. Otherwise the
        // entry is marked state 3 with the message, and mPolicy is asked for a retry. While a
        // retry is pending the slot stays held for redownload; when none is granted, the slot is
        // freed and the next entry starts.
        override fun onError(info: Downloader.Request, error: Throwable, readerMarks: MarkTracker) {
            L.e(TAG, error, "onError, ${info.url}")
            if (mDownloadingRequest == null) {
                mPolicy.cancelRetry(mRetry)
                return
            }
            updateAppState(mDownloading.pkg, 3, "${error.message}")
            mPolicy.cancelRetry(mRetry, false)
            if (mPolicy.retry(mRetry, error)) {
                return
            }
            mDownloading = UpgradeInfo.EMPTY
            mDownloadingRequest = null
            scheduleDownload()
        }
        override fun onProgress(info: Downloader.Request, loaded: Long, total: Long) {
            L.v(TAG, "onProgress, $loaded/$total")
            if (mDownloadingRequest == null) {
                return
            }
            val now = SystemClock.elapsedRealtime()
            // Example: 2_500_000 loaded of a 10_000_000 total reports "25%"; when total is 0 or
            // unknown the percentage is -1. Events within the 5-second gap are only logged.
            if (now - mLastProgress > 5_000) {
                mLastProgress = now
                val p = if (total > 0) loaded * 100 / total else -1
                updateAppState(mDownloading.pkg, 2, "$loaded/$total - $p%")
            }
        }
        override fun onFinish(info: Downloader.Request, resource: Resource, readerMarks: MarkTracker) {
            // Only the finish of the current request counts; a late finish from a cancelled or
            // replaced request fails the identity check and is ignored.
            if (mDownloadingRequest?.request !== info || mDownloading === UpgradeInfo.EMPTY) {
                return
            }
            L.v(TAG, "onFinish, $resource")
            // The downloaded path is stored on the entry itself, so the state-8 cleanup in
            // updateDownloadInstallState deletes the real file.
            mDownloading.filePath = resource.path
            updateAppState(mDownloading.pkg, 4, "downloaded")
            mInstallPendingQueue.add(mDownloading)
            mDownloading = UpgradeInfo.EMPTY
            mDownloadingRequest = null

            // Clears any pending retry, then fills the free download slot and tries to install the
            // new item.
            mPolicy.cancelRetry(mRetry)
            scheduleDownload()
            scheduleInstall()
        }
    }

    /**
     * Holds one installer at a time. calCurrentInstall picks the item and the time it may start: a
     * future time posts a delayed call back to this method, and the current time starts the item
     * now.
     */
    private fun scheduleInstall() {
        if (mInstaller != null) {
            return
        }
        val now = System.currentTimeMillis()
        val installInfo = calCurrentInstall(now)
        if (installInfo != null) {
            if (now < installInfo.second) {
               mScheduleInstallTask = App.getMainLoop().postTaskDelayed(KotlinClosure0(::scheduleInstall), installInfo.second - now)
                return
            }
            // An earlier delayed wake-up is cancelled once an item actually starts.
            mScheduleInstallTask?.cancel()
            mScheduleInstallTask = null

            val info = installInfo.first
            // remove() matches by equality; the entry is taken out of the queue before the
            // installer owns it.
            mInstallPendingQueue.remove(info)
            mInstaller = PkgInstaller(info, mInstallListener)
            // When MagicShellClient reports state 4 and the item is an app or the ROM, the
            // installer is created but not started, and the entry gets state 5. mInstaller stays
            // set, so later calls return at the first check.
            val client = MagicShellClient.get()
            // 4: shell not installed
            if (client.getState() == 4 && (info.type == 1 || info.type == 3)) {
                L.d(TAG, "PkgManager~ need start install(shell not install) for ${AppInfo.typeToString(info.type)}-${info.pkg}, install pending: ${mInstallPendingQueue.size} apps")
                updateAppState(info.pkg, 5, "")
            } else {
                mInstaller!!.start()
                L.d(TAG, "PkgManager~ scheduleInstall for ${AppInfo.typeToString(info.type)}-${info.pkg}, install pending: ${mInstallPendingQueue.size} apps")
                updateAppState(info.pkg, 6, "")
            }
        }
    }

    private val mInstallListener = object : PkgInstaller.InstallListener {
        // On success the entry is marked 8, the stored "pkg_last_update" key is removed, the slot
        // is freed and the next install is tried. App infos are recollected because versions
        // changed, and downloaded files the new versions satisfy are deleted.
        override fun onInstallOk() {
            mInstaller?.let {
                updateAppState(it.app.pkg, 8, "installed")
                mKv.removeKeysAsync("pkg_last_update")
                mInstaller = null
                scheduleInstall()
                recheckAppInfos()
                clearup()
            }
        }
        override fun onInstallError(e: PkgInstaller.InstallException) {
            e.printStackTrace()
            // mInstaller?.let drops callbacks that arrive after the installer was cancelled and
            // cleared. An error saying the new version is already installed still counts as state
            // 8; any other error is state 7 with the message. Either way the slot is freed and app
            // infos are recollected.
            mInstaller?.let {
                if (e.alreadyInstallNewVersion) {
                    updateAppState(it.app.pkg, 8, "${e.message}")
                } else {
                    updateAppState(it.app.pkg, 7, e.message.toString())
                }
                mInstaller = null
                scheduleInstall()
                recheckAppInfos()
            }
        }
        // Progress text is stored in extra with state 6; updateAppState reports only when the text
        // differs from the last one.
        override fun onInstallProgress(msg: String) {
            mInstaller?.let {
                updateAppState(it.app.pkg, 6, msg)
            }
        }
    }

    /**
     * Deletes files in the download directory that are unparseable or already satisfied. Names
     * follow genFileName: "app_full_com.x_1.2.apk" splits into app, full, com.x and 1.2, so the
     * target is at index 3; "app_diff_com.x_1.1_to_1.2.diff" puts it at index 5;
     * "rom_full_100.img" at index 2; and "rom_diff_99_to_100.img" at index 4.
     */
    private fun clearup() {
        val files = mSaveDir.listFiles() ?: return
        var needRecheck = false
        outer@ for (f in files) {
            val name = f.name
            //格式为: 全量包: type_full_pkg_version.pkg, 差分包: type_diff_pkg_from-version_to_toversion.diff
            val last = name.lastIndexOf('.')
            // A name without an extension cannot come from genFileName and is deleted.
            if (last == -1) {
                f.delete()
                needRecheck = true
                continue
            }
            // 去掉扩展名
            val names = name.substring(0, last).split("_")
            if (names.size < 3) {
                f.delete()
                needRecheck = true
                continue
            }
            // A name that is neither full nor diff is deleted here; one too short for its form
            // yields an empty version string.
            val version : String = if (names[1] == "full") {
                if (names[0] == "rom" && names.size >= 3) names[2] else if (names.size >= 4) names[3] else ""
            } else if (names[1] == "diff") {
                if (names[0] == "rom" && names.size >= 5) names[4] else if (names.size >= 6) names[5] else ""
            } else {
                f.delete()
                needRecheck = true
                continue
            }
            val toVersion = Version(version)
            if (toVersion.isEmpty()) {
                f.delete()
                needRecheck = true
                continue
            }
            when (names[0]) {
                "rom" -> {
                    // A ROM file is deleted once the running build has reached its target.
                    if (Version(Build.VERSION.INCREMENTAL) >= toVersion) {
                        f.delete()
                        needRecheck = true
                    }
                }
                "app", "h5" -> {
                    // Only app and h5 names are checked against mAppInfos, and such a file goes
                    // when the app has state 4 at or above the target version; names with any
                    // other prefix are kept.
                    val info = mAppInfos[names[2]]
                    L.e("ddd", "clearup- $info")
                    if (info != null && (info.type == 1 || info.type == 2)) {
                        if (info.state == 4) {
                            if (Version(info.version) >= toVersion) {
                                f.delete()
                                needRecheck = true
                            }
                        }
                    }
                }
            }
        }

        // The downloader is asked to recheck disk once, after all the deletions.
        if (needRecheck) {
            mDownloader.recheckDisk()
        }
    }

    /**
     * A name is full when fromVersion is empty and diff otherwise. For example, type 1 pkg com.x
     * from "" to "1.2" gives "app_full_com.x_1.2.apk", and type 3 from "99" to "100" gives
     * "rom_diff_99_to_100.img". clearup parses exactly these shapes, so any change here must be
     * mirrored there.
     */
    private fun genFileName(info: UpgradeInfo): String {
        val full = info.fromVersion.isEmpty()
        return when (info.type) {
            //格式为: 全量包: type_full_pkg_version.pkg, 差分包: type_diff_pkg_from-version_to_toversion.diff
            1 -> if (full) "app_full_${info.pkg}_${info.toVersion}.apk" else "app_diff_${info.pkg}_${info.fromVersion}_to_${info.toVersion}.diff"
            2 -> if (full) "h5_full_${info.pkg}_${info.toVersion}.zip" else "h5_diff_${info.pkg}_${info.fromVersion}_to_${info.toVersion}.diff"
            3 -> if (full) "rom_full_${info.toVersion}.img" else "rom_diff_${info.fromVersion}_to_${info.toVersion}.img"
            else             -> if (full) "${AppInfo.typeToString(info.type)}_full_${info.pkg}_${info.toVersion}.pkg" else "${AppInfo.typeToString(info.type)}_diff_${info.pkg}_${info.fromVersion}_to_${info.toVersion}.diff"
        }
    }

    /**
     * Moves the time of day of `time`, and when keepWeekDay also its day of week, onto the date of
     * currentTime, with milliseconds zeroed and in the calendar's time zone. For example, a range
     * start at 02:30:00 with now at 14:00 gives today at 02:30:00.000. The passed calendar is
     * reused and left changed.
     */
    private fun formatTime(c: Calendar, currentTime: Long, time: Long, keepWeekDay: Boolean): Long {
        c.timeInMillis = time
        val h = c.get(Calendar.HOUR_OF_DAY)
        val m = c.get(Calendar.MINUTE)
        val s = c.get(Calendar.SECOND)
        val d = c.get(Calendar.DAY_OF_WEEK)

        c.timeInMillis = currentTime
        c.set(Calendar.HOUR_OF_DAY, h)
        c.set(Calendar.MINUTE, m)
        c.set(Calendar.SECOND, s)
        c.set(Calendar.MILLISECOND, 0)

        if (keepWeekDay) {
            // Setting DAY_OF_WEEK moves the date within the calendar's current week, so the result
            // can lie before or after currentTime.
            c.set(Calendar.DAY_OF_WEEK, d)
            return c.timeInMillis
        } else {
            return c.timeInMillis
        }
    }

    /**
     * Picks the next install. The first queued item whose first range contains now is returned
     * with now; otherwise the item with the earliest upcoming start is returned with that start;
     * null means nothing qualifies. Items with no range or an unknown mode are skipped, and
     * waiting items get state 9 with the range or the reason as extra.
     */
    private fun calCurrentInstall(currentTime: Long): Pair<UpgradeInfo, Long>? {
        if (mInstallPendingQueue.isEmpty()) {
            return null
        }
        val c = Calendar.getInstance()
        var nearestInfo : UpgradeInfo? = null
        // The largest Long, so any real start time is nearer.
        var nearestTime = 0x7f_ff_ff_ff_ff_ff_ff_ff

        for (i in mInstallPendingQueue) {
            if (i.timerange.isEmpty()) continue
            val r = i.timerange[0]
            when (r.mode) {
                /**
                 * 单次 升级
                 **/
                "single" -> {
                    // The clock-based modes require NetCore.checkTimeSynced; until it passes, the
                    // item waits with "time not sync" and is left out of the nearest-start search.
                    if (!NetCore.checkTimeSynced(currentTime)) {
                        updateAppState(i.pkg, 9, "time not sync")
                        continue
                    }
                    // An absolute range, inclusive at both ends; a range already past leaves the
                    // item waiting with no wake-up time.
                    if (currentTime in r.start..r.end) {
                        // 如果时间在范围内, 返回
                        return Pair(i, currentTime)
                    } else if (currentTime < r.start) {
                        // 保存时间最近的范围
                        if (r.start < nearestTime) {
                            nearestTime = r.start
                            nearestInfo = i
                        }
                        updateAppState(i.pkg, 9, "$r")
                    } else {
                        updateAppState(i.pkg, 9, "$r")
                    }
                }
                /**
                 * 每天 升级
                 **/
                "every-day" -> {
                    if (!NetCore.checkTimeSynced(currentTime)) {
                        updateAppState(i.pkg, 9, "time not sync")
                        continue
                    }
                    // Uses today's window. For example, a 02:00 to 04:00 range checked at 05:00 is
                    // past its end, so the next start is tomorrow at 02:00 (start plus 86,400,000
                    // ms); checked at 01:00, the next start is today at 02:00.
                    val start = formatTime(c, currentTime, r.start, false)
                    val end = formatTime(c, currentTime, r.end, false)
                    if (currentTime in start..end) {
                        return Pair(i, currentTime)
                    } else if (currentTime < start) {
                        if (start < nearestTime) {
                            nearestTime = start
                            nearestInfo = i
                        }
                    } else if (currentTime > end) {
                        if (start + 24 * 3600 * 1000 < nearestTime) {
                            nearestTime = (start + 24 * 3600 * 1000)
                            nearestInfo = i
                        }
                    }
                    updateAppState(i.pkg, 9, "$r")
                }
                /**
                 * 每周 升级
                 **/
                "every-week" -> {
                    if (!NetCore.checkTimeSynced(currentTime)) {
                        updateAppState(i.pkg, 9, "time not sync")
                        continue
                    }
                    // Same idea by day of week: a window already past this week moves 604,800,000
                    // ms (7 days) ahead. Both this product and the daily one fit in an Int without
                    // overflow.
                    val start = formatTime(c, currentTime, r.start, true)
                    val end = formatTime(c, currentTime, r.end, true)
                    if (currentTime in start..end) {
                        return Pair(i, currentTime)
                    } else if (currentTime < start) {
                        if (start < nearestTime) {
                            nearestTime = start
                            nearestInfo = i
                        }
                    } else if (currentTime > end) {
                        if (start + 7 * 24 * 3600 * 1000 < nearestTime) {
                            nearestTime = (start + 7 * 24 * 3600 * 1000)
                            nearestInfo = i
                        }
                    }
                    updateAppState(i.pkg, 9, "$r")
                }
                "next-boot" -> {
                    // 5*60*1000*3 is 900,000 ms, so the item installs only within the first 15
                    // minutes of SystemClock.uptimeMillis; after that it waits, and no wake-up
                    // time is recorded for it.
                    if (SystemClock.uptimeMillis() <= 5 * 60 * 1000 * 3) {
                        return Pair(i, currentTime)
                    } else {
                        updateAppState(i.pkg, 9, "wait next boot")
                    }
                }
            }
        }
        // The nearest future start is returned even when it belongs to an item later in the queue,
        // and scheduleInstall sleeps until then.
        if (nearestInfo != null) {
            return Pair(nearestInfo, nearestTime)
        }
        return null
    }

    /**
     * Any package change reported by PackageChangeHelper triggers a fresh collection of app infos.
     */
    private val mPackageListener = object : PackageChangeHelper.PackageListener(125) {
        override fun onPackageChagned(extraInfo: PackageChangeHelper.ExtraInfo) {
            recheckAppInfos()
        }
    }

    private val mPolicy = PkgPolicy()
    /**
     * Serves both as the download target directory and as the directory that clearup scans.
     */
    private val mSaveDir = File(App.getAppContext().filesDir, "package")
    /**
     * A granted retry calls redownload, which restarts the current entry.
     */
    private val mRetry = object : Retryable<Throwable>(TAG, "PkgManager", "pkg-download", mPolicy) {
        override fun retryImpl() {
            redownload()
        }
    }

    /**
     * Runs after the property initialisers above it, so mSaveDir is already set; the downloader is
     * configured with that directory and TAG.
     */
    init {
        mDownloader = Downloader()
        mDownloader.init(Downloader.Config(1, mSaveDir, TAG))
    }
}
