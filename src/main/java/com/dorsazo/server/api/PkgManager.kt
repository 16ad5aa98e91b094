/*
 * Tracks every app this device manages and drives its updates through to installation. The tracked
 * apps are installed Android packages, H5 packages unpacked under the h5_package directory, and a
 * single "rom" entry. Server requests for app updates, ROM updates and the white list run only
 * when a dispatch version is newer than the stored one; each result is persisted and triggers a
 * background re-collection of app infos. After each re-collection, refreshTasks rebuilds one
 * upgrade task per package. Tasks download one at a time into packageDir and then install one at a
 * time inside their time windows, and listeners get added, changed, removed or full-list events.
 * Most state is touched on the main loop, while appInfoList and debugH5Map are guarded by the
 * instance lock because other threads read them.
 */
package com.dorsazo.server.api

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import ashy.earl.app.App
import ashy.earl.app.Module
import ashy.earl.api.ApiCallback as ResultCallback
import ashy.earl.downloader.Downloader
import ashy.earl.downloader.data.Resource
import ashy.earl.downloader.HttpStatusException
import ashy.earl.magicshell.client.DeviceIdleClient
import ashy.earl.magicshell.client.PackageModule as ShellBinder
import ashy.earl.magicshell.client.MagicShellClient as ShellManager
import ashy.earl.magicshell.client.ShellUid
import ashy.earl.magicshell.client.SystemPropertiesClient as SystemProps
import ashy.earl.magicshell.common.ShellCodes
import ashy.earl.retry.DeviceUtils
import ashy.earl.retry.Logger
import ashy.earl.retry.ObserverList
import ashy.earl.retry.Scheduler
import ashy.earl.task.NullaryTask as KotlinClosure0
import ashy.earl.task.TernaryTask as KotlinClosure3
import ashy.earl.task.QuaternaryTask as KotlinClosure4
import ashy.earl.task.ScheduledTask
import ashy.earl.task.Tracker
import com.dorsazo.client.DefaultImListener
import com.dorsazo.client.MsgHandler as ImMsgHandler
import com.dorsazo.data.AppInfo
import com.dorsazo.data.AppUpdateInfos
import com.dorsazo.data.AppWhiteList
import com.dorsazo.data.DispatchVersion
import com.dorsazo.data.H5AppInfo
import com.dorsazo.data.PackageList
import com.dorsazo.data.ScreenInfo
import com.dorsazo.data.ScreenState
import com.dorsazo.data.TimeRange
import com.dorsazo.data.UpgradeInfo
import com.dorsazo.dispatch.VersionChangeListener as DispatchListener
import com.dorsazo.netcore.ApiException
import com.dorsazo.netcore.NetCore
import com.dorsazo.network.Version
import com.dorsazo.pkg.PkgListener
import com.dorsazo.screen.ScreenListener
import com.dorsazo.server.client.SettingsStore
import com.dorsazo.server.json.defaultJson
import com.dorsazo.server.dispatch.DispatchManager
import com.dorsazo.server.im.ImManager
import com.dorsazo.server.netcore.NetCoreManager
import com.dorsazo.server.netcore.NtpManager
import com.dorsazo.server.report.UmengReporter
import com.dorsazo.server.screen.ScreenManager
import com.dorsazo.server.network.MockMsgHandler
import com.dorsazo.server.network.ShellCommand as SimpleCommand
import kotlinx.serialization.json.Json
import java.io.EOFException
import java.io.File
import java.io.FileNotFoundException
import java.io.UnsupportedEncodingException
import java.net.ConnectException
import java.net.MalformedURLException
import java.net.NoRouteToHostException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.concurrent.CountDownLatch
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLKeyException
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLProtocolException

/**
 * Singleton reached through getSelf(). Most methods expect to run on the main loop;
 * collectAppInfos runs on the background loop and updateDebugH5Package runs on the file loop.
 */
class PkgManager private constructor() : Module() {

    /**
     * Set while the last dispatch version carried a positive chk_apk_update entry. When that entry
     * disappears, one extra check is forced before the flag is cleared.
     */
    private var hasApkDispatch = false
    /**
     * A check request is sent only when this is true and no request is in flight. It is cleared
     * just before sending. If it is set again while a request is in flight, the successful
     * callback's recheck picks it up. After a failed request it stays as it was until the next
     * trigger.
     */
    private var apkCheckPending = false
    /**
     * Non-null exactly while an app-update request is in flight; the result callback resets it to
     * null.
     */
    private var apkCheckTask: ScheduledTask? = null
    private var hasRomDispatch = false
    private var romCheckPending = false
    private var romCheckTask: ScheduledTask? = null
    private var hasWhiteDispatch = false
    private var whiteCheckPending = false
    private var whiteCheckTask: ScheduledTask? = null
    /**
     * Downloader handle for currentDownloadTask; null when nothing is downloading.
     */
    private var downloadTask: Downloader.PendingRequest? = null
    /**
     * Delayed scheduleInstall posted for the start of the nearest future install window.
     */
    private var installScheduleTask: ScheduledTask? = null
    /**
     * At most one installer exists at a time; scheduleInstall does nothing while this is set.
     */
    private var installTask: PkgInstaller? = null

    /**
     * Latest posted collect task; scheduleCollectAppInfos cancels the previous one so only the
     * newest snapshot is applied.
     */
    private var collectTask: ScheduledTask? = null
    private lateinit var reporter: PkgReporter
    /**
     * Last accepted server results, persisted under "pkg_app_update_infos",
     * "pkg_rom_update_infos2" and "pkg_white_list" and reloaded by initAppInfo.
     */
    private var updateInfos: AppUpdateInfos = AppUpdateInfos.getEmpty()
    private var romUpdateInfo: AppUpdateInfos.RomUpdateInfo =
        AppUpdateInfos.RomUpdateInfo.getDefault()
    private var whiteList: AppWhiteList = AppWhiteList.empty

    /**
     * Main-thread view of all collected apps keyed by package; "rom" is always present after a
     * collect.
     */
    private val appInfoMap = HashMap<String, AppInfo>()
    /**
     * Same values as appInfoMap, but replaced only under the instance lock so callers on other
     * threads can read it through getAppInfoList.
     */
    private val appInfoList = ArrayList<AppInfo>()

    /**
     * One upgrade task per package as built by refreshTasks. A later source (ROM, app list, white
     * list, manual) overwrites an earlier one with the same package.
     */
    private val updateInfoMap = HashMap<String, UpgradeInfo>()
    private val updateInfoList = ArrayList<UpgradeInfo>()
    /**
     * Upgrades added through setManualUpgrade, keyed by package and tagged with the requestBy of
     * whoever added them.
     */
    private val manualUpgradeMap = HashMap<String, UpgradeInfo>()

    /**
     * The first refresh that finds changes sends a single full-list event (code 3) instead of
     * per-item events.
     */
    private var firstLoad = true

    private val downloadPendingQueue = ArrayList<UpgradeInfo>()
    /**
     * UpgradeInfo.getEmpty() means "nothing downloading" and is compared by identity (!==), so any
     * other instance counts as an active download.
     */
    private var currentDownloadTask: UpgradeInfo = UpgradeInfo.getEmpty()

    private val installPendingQueue = ArrayList<UpgradeInfo>()
    /**
     * H5 apps found under h5DebugDir; openPackageFile serves these from the debug directory
     * instead of h5PackageDir.
     */
    private val debugH5Map = HashMap<String, H5AppInfo>()
    private val h5DebugDir = File("/data/local/tmp/dorsazo_h5_debug_apps/")

    private val dispatcher = DispatchManager.getInstance()
    private val listeners = ObserverList<PkgListener>()

    private val packageDir = File(App.context.filesDir, "package")
    /**
     * Sits next to the files directory, inside the app data directory, and holds one subdirectory
     * per H5 package.
     */
    private val h5PackageDir = File(App.context.filesDir.parentFile, "h5_package")

    /**
     * Downloads are written into packageDir and fetched with NetCore's OkHttp client.
     */
    private val downloader = Downloader().apply {
        configure(
            Downloader.Config(
                1,
                packageDir,
                "package"
            ) { NetCore.getNetCore().getOkHttp() }
        )
    }
    /**
     * Released by the first completion of updateDebugH5Package and by didInited. listPackageFiles
     * and openPackageFile block until both have happened.
     */
    private val initLatch = CountDownLatch(2)

    private val storage = SettingsStore.getInstance()
    private val screenManager = ScreenManager.getInstance()
    private val netCore = NetCoreManager.getInstance()
    private val imManager = ImManager.getInstance()

    /**
     * When the IM state becomes 5, all three checks are re-armed. Each check still returns early
     * if its request is in flight or the dispatch version shows the stored data is current.
     */
    private val imListener = object : DefaultImListener() {
        override fun onStateChanged(state: Int) {
            if (state == 5) {
                apkCheckPending = true
                recheckUpdate("im-online")
                romCheckPending = true
                recheckRomUpdate("im-online")
                whiteCheckPending = true
                recheckWhiteList("im-online")
            }
        }
    }
    /**
     * Routes IM messages to onImMessage, which returns true only for the commands it recognises.
     */
    private val imMessageCallback = ImMsgHandler { from, message ->
        onImMessage(from, message)
    }

    override fun onInit() {
        if (Logger.isLoggable("package", Log.DEBUG)) {
            Logger.info("package", null, "PkgManager~ init...")
        }

        // Loading stored infos and querying PackageManager happen on the background loop;
        // initAppInfo then posts didInited back to the main loop.
        App.bgLoop.postTask(KotlinClosure0(::initAppInfo))
        // Registered without a handler, so onReceive runs on the main thread. There it can read
        // the main-thread maps that buildDebugInfo prints, one non-empty line per log call.
        App.context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                for (line in buildDebugInfo().split('\n')) {
                    if (line.isEmpty()) {
                        continue
                    }
                    if (Logger.isLoggable("screen", Log.VERBOSE)) {
                        Logger.debug("screen", null, line)
                    }
                }
            }
        }, IntentFilter("ashy.earl.pkg"))

        // Starts a ROM install from a local file; broadcasts missing either the "path" or the
        // "version" extra are ignored.
        App.context.registerReceiver(
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent?) {
                    val path = intent?.getStringExtra("path") ?: return
                    val version = intent.getStringExtra("version") ?: return
                    manualInstallRom(path, version)
                }
            },
            // DUMP (the adb shell) reaches it, not other apps.
            IntentFilter("ashy.earl.updateRom"),
            Manifest.permission.DUMP,
            null
        )

        // Scans the debug H5 directory once at start and again on each
        // com.dorsazo.updateH5DebugApp broadcast, always on the file loop.
        App.fileLoop.postTask(KotlinClosure0(::updateDebugH5Package))
        App.context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                App.fileLoop.postTask(KotlinClosure0(this@PkgManager::updateDebugH5Package))
            }
        }, IntentFilter("com.dorsazo.updateH5DebugApp"))

        // Install windows are computed from wall-clock time, so a clock or time-zone change
        // re-runs scheduleInstall to pick a new next window.
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_TIME_CHANGED)
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED)
        App.context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                val action = intent?.action ?: return
                if (TextUtils.isEmpty(action)) {
                    return
                }
                if (Intent.ACTION_TIME_CHANGED == action || Intent.ACTION_TIMEZONE_CHANGED == action) {
                    scheduleInstall()
                }
            }
        }, filter)
        // Runs once at start, and again from screenListener whenever new screen info shows the
        // screen as unbound.
        checkUnbindUi()
        screenManager.addScreenListener(screenListener)
    }

    /**
     * Rebuilds debugH5Map from the subdirectories of h5DebugDir. A missing or empty directory
     * clears the map. The finally block counts the init latch down even if reading throws.
     */
    private fun updateDebugH5Package() {
        if (Logger.isLoggable("package", Log.VERBOSE)) {
            Logger.debug("package", null, "updateDebugH5Package")
        }

        try {
            if (!h5DebugDir.exists()) {
                synchronized(this) {
                    debugH5Map.clear()
                }
                return
            }

            val pkgDirs = h5DebugDir.listFiles()
            if (pkgDirs == null || pkgDirs.isEmpty()) {
                synchronized(this) {
                    debugH5Map.clear()
                }
                return
            }

            val debugAppMap = HashMap<String, H5AppInfo>()
            // Only directories whose app.json parses are kept; two directories declaring the same
            // pkg leave whichever was listed last.
            pkgDirs.forEach { pkgDir ->
                if (!pkgDir.isDirectory) {
                    return@forEach
                }

                val path = pkgDir.absolutePath
                val app = readH5PackageInfo(path)
                if (app == null) {
                    return@forEach
                }

                debugAppMap[app.pkg] = app
            }

            if (debugAppMap.isEmpty()) {
                synchronized(this) {
                    debugH5Map.clear()
                }
            } else {
                synchronized(this) {
                    // The shared map is replaced only when its contents differ, and always under
                    // the lock that openPackageFile also takes.
                    if (debugH5Map != debugAppMap) {
                        debugH5Map.clear()
                        debugH5Map.putAll(debugAppMap)
                    }
                }
            }
        } finally {
            initLatch.countDown()
        }
    }

    /**
     * Listeners may only be added on the main thread, the same thread the events are delivered on.
     */
    fun addListener(l: PkgListener): Boolean {
        DeviceUtils.assertMainThread()
        return listeners.add(l)
    }

    /**
     * Returns the shared list object itself, not a copy; the lock covers only this getter call.
     */
    @Synchronized
    fun getAppInfoList(): ArrayList<AppInfo> {
        return appInfoList
    }

    @Synchronized
    fun getUpdateInfoList(): ArrayList<UpgradeInfo> {
        return updateInfoList
    }

    @Synchronized
    fun getWhiteList(): PackageList {
        return whiteList.getSnapshot()
    }

    fun getAppInfoMap(): Map<String, AppInfo> {
        DeviceUtils.assertMainThread()
        return appInfoMap
    }

    /**
     * Builds the path only; nothing checks that the directory exists.
     */
    fun getH5PackageFile(pkg: String): File {
        return File(h5PackageDir, pkg)
    }

    /**
     * Blocks until init completes. An empty subPath lists the package root. A missing path or a
     * non-directory gives an empty array because File.list returns null for them. Only
     * h5PackageDir is consulted, never the debug directory.
     */
    fun listPackageFiles(pkg: String, subPath: String): Array<String> {
        initLatch.await()
        val path = if (subPath.isEmpty()) pkg else "$pkg/$subPath"
        return File(h5PackageDir, path).list() ?: arrayOf()
    }

    /**
     * Resolves the file inside the debug directory when a debug copy of pkg exists, otherwise
     * inside h5PackageDir. The canonical path must equal that root or lie under it, or a
     * SecurityException is thrown. For example, subpath "../../x" resolves above the root and
     * throws. A missing file returns null.
     */
    fun openPackageFile(pkg: String, subpath: String): ParcelFileDescriptor? {
        initLatch.await()
        var debugApp: H5AppInfo?
        synchronized(this) {
            debugApp = debugH5Map[pkg]
        }
        val file: File
        if (debugApp != null) {
            file = File(h5DebugDir, "$pkg/$subpath")
            val filePath = file.canonicalPath
            val debugPath = h5DebugDir.canonicalPath
            if (filePath != debugPath && !filePath.startsWith(debugPath + File.separator)) {
                throw SecurityException("Can't open $file")
            }
        } else {
            file = File(h5PackageDir, "$pkg/$subpath")
            val filePath = file.canonicalPath
            val packagePath = h5PackageDir.canonicalPath
            if (filePath != packagePath && !filePath.startsWith(packagePath + File.separator)) {
                throw SecurityException("Can't open $file")
            }
        }

        return try {
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        } catch (e: FileNotFoundException) {
            null
        }
    }

    /**
     * Main-thread lookup; null when the package was not collected.
     */
    fun getAppInfo(pkg: String): AppInfo? {
        DeviceUtils.assertMainThread()
        return appInfoMap[pkg]
    }

    /**
     * Replaces the whole set of manual upgrades owned by requestBy. A null or empty list removes
     * that owner's entries and recollects only if it had any. Otherwise, unchanged entries are
     * kept. A changed entry first emits a removed event (4) for its old value, then is stored.
     * Entries of this owner missing from the new list are dropped. Entries are keyed by package,
     * so another owner's entry for the same package gets overwritten.
     */
    fun setManualUpgrade(upgrade: List<UpgradeInfo>?, requestBy: String) {
        DeviceUtils.assertMainThread()
        if (Logger.isLoggable("PkgManager", Log.DEBUG)) {
            Logger.info("PkgManager", null, "setManualUpgrade, upgrade: $upgrade, requestBy:$requestBy")
        }

        if (upgrade == null || upgrade.isEmpty()) {
            val infos: List<UpgradeInfo> = manualUpgradeMap.values.filter {
                it.requestBy == requestBy
            }
            if (infos.isEmpty()) {
                return
            }
            infos.forEach {
                manualUpgradeMap.remove(it.pkg)
            }
            scheduleCollectAppInfos()
            return
        }

        // Working copy of this owner's entries; whatever is still left after the loop was not
        // resent and gets removed.
        val infoStored = manualUpgradeMap.filter {
            it.value.requestBy == requestBy
        }.toMutableMap()
        upgrade.forEach { info ->
            val old = infoStored.remove(info.pkg)
            if (old == info) {
                return@forEach
            }
            if (old != null) {
                listeners.forEach {
                    it.onUpgradeInfoChanged(4, old, emptyList())
                }
            }
            manualUpgradeMap[info.pkg] = info
        }
        infoStored.values.forEach {
            manualUpgradeMap.remove(it.pkg)
        }
        scheduleCollectAppInfos()
    }

    /**
     * Queues a ROM install from a local image file without any download. The entry is built in
     * state 4, the same state a finished download reaches, and is put at the front of the install
     * queue.
     */
    private fun manualInstallRom(filePath: String, incremental: String) {
        val file = File(filePath)
        if (!file.exists()) {
            val message = "PkgManager~ manInstallRom, file not exist: $filePath"
            if (Logger.isLoggable("package", Log.ERROR)) {
                Logger.error("package", null, message)
            }
            return
        }

        // The "mock-md5" marker identifies an already-queued manual ROM entry, so a second
        // broadcast is ignored while one waits.
        val found = installPendingQueue.find {
            it.type == 3 && it.md5 == "mock-md5"
        }
        if (found != null) {
            return
        }

        val from = Build.VERSION.INCREMENTAL
        val url = "file://$filePath"
        val size = file.length()
        val info = UpgradeInfo(
            "rom",
            "",
            3,
            from,
            incremental,
            filePath,
            url,
            "mock-md5",
            size,
            4,
            "",
            TimeRange.getDefault(),
            false,
            false
        )
        installPendingQueue.add(0, info)
        scheduleInstall()
    }

    /**
     * Text dump used by the debug broadcast, the "hulu_debug_pkg" IM command and the "pkg" shell
     * command. Apps and white-list entries are sorted by package name.
     */
    private fun buildDebugInfo(): String {
        val builder = StringBuilder()
        builder.append("---- App infos(" + appInfoMap.size + " apps) ----\n")
        appInfoMap.values.sortedBy { it.pkg }.forEach {
            builder.append(it.displayName() + " - " + AppInfo.typeName(it.type) + "-${it.pkg}[${it.name}]" + " - " + it.version + "\n")
        }
        builder.append("\n---- Update infos(" + updateInfoMap.size + " apps) ----\n")
        builder.append("ntp time: ${NtpManager.instance.getSyncInfo()}")
        updateInfoMap.values.forEach {
            builder.append(AppInfo.typeName(it.type) + "-" + it.pkg + " - " + UpgradeInfo.stateName(it.state) + "/" + it.stateDesc + "\n")
            builder.append("  " + it.from + " -> " + it.version + " (${it.size} bytes, ${it.md5}, ${it.timeRanges})\n")
        }
        builder.append("\n---- White list(" + whiteList.list.size + " apps) ----\n")
        whiteList.list.sortedBy { it.pkg }.forEach {
            builder.append("-" + it.pkg + "[" + it.name + "]\n")
        }
        builder.append("\n---- Debug h5 list(" + debugH5Map.size + " apps) ----\n")
        debugH5Map.values.forEach {
            builder.append("${it.pkg}[${it.version}] - ${it.path}\n")
        }
        return builder.toString()
    }

    /**
     * Changes the state and description of the task for pkg and reports the change. Nothing
     * happens when the package is missing from either appInfoMap or updateInfoMap, or when neither
     * value changes. A state of -2 keeps the current state and only updates the description.
     */
    private fun updateAppState(pkg: String, state: Int, desc: String) {
        var state = state
        val localApp = appInfoMap[pkg] ?: return
        val taskApp = updateInfoMap[pkg] ?: return
        if (state == -2) {
            state = taskApp.state
        }
        if (taskApp.stateDesc == desc && taskApp.state == state) {
            return
        }
        taskApp.state = state
        taskApp.stateDesc = desc
        if (Logger.isLoggable("package", Log.VERBOSE)) {
            Logger.debug(
                "package",
                null,
                "PkgManager~ updateAppState: " + AppInfo.typeName(taskApp.type) + "-" + taskApp.pkg + ": " + UpgradeInfo.stateName(taskApp.state) + "/" + taskApp.stateDesc
            )
        }
        // Map the upgrade state to the reporter's state code
        val reportState = when (state) {
            // States map to reporter codes; for example, 4 and 5 both report 1, and 9 reports 6.
            // Any unmapped state returns here after the task was already mutated, so it is neither
            // reported nor announced to listeners.
            1, 2 -> 0
            3 -> 2
            4, 5 -> 1
            6 -> 3
            7 -> 5
            8 -> 4
            9 -> 6
            else -> {
                return
            }
        }
        reporter.updateState(pkg, localApp.version, taskApp.version, reportState, desc)

        val list = emptyList<UpgradeInfo>()
        listeners.forEach {
            it.onUpgradeInfoChanged(2, taskApp, list)
        }
    }

    /**
     * Runs on the background loop. Missing stored values fall back to empty or default objects, so
     * the first start collects apps with no update data.
     */
    private fun initAppInfo() {
        val updateInfos = storage.get(
            "pkg_app_update_infos",
            storage.typeOf(AppUpdateInfos.serializer())
        ) ?: AppUpdateInfos("", emptyList())
        val romUpdateInfo = storage.get(
            "pkg_rom_update_infos2",
            storage.typeOf(AppUpdateInfos.RomUpdateInfo.serializer())
        ) ?: AppUpdateInfos.RomUpdateInfo.getDefault()
        val whiteList = storage.get(
            "pkg_white_list",
            storage.typeOf(AppWhiteList.serializer())
        ) ?: AppWhiteList.empty
        // Collects apps here, before switching threads, so didInited receives a complete map.
        val map = collectAppInfos(updateInfos, romUpdateInfo, whiteList)
        App.mainLoop
            .postTask(KotlinClosure4(
                ::didInited,
                updateInfos,
                romUpdateInfo,
                whiteList,
                map
            ))
    }

    /**
     * Publishes the loaded state on the main loop. The order matters: state is set before
     * listeners receive the full lists, the dispatch listener is added only after the stored
     * versions are loaded, and then the three checks are forced.
     */
    private fun didInited(
        updateInfos: AppUpdateInfos,
        romUpdateInfo: AppUpdateInfos.RomUpdateInfo,
        whiteList: AppWhiteList,
        infoMap: HashMap<String, AppInfo>
    ) {
        this.updateInfos = updateInfos
        this.romUpdateInfo = romUpdateInfo
        this.whiteList = whiteList
        appInfoMap.putAll(infoMap)
        synchronized(this) {
            appInfoList.addAll(infoMap.values)
        }
        markInited()
        listeners.forEach {
            it.onAppInfoChanged(3, AppInfo.getEmpty(), appInfoList)
            it.onWhiteListChanged(whiteList.getSnapshot())
        }

        // Once registered, dispatch versions are compared against the stored versions that were
        // just loaded.
        dispatcher.addListener(createDispatchListener())

        if (Logger.isLoggable("package", Log.DEBUG)) {
            Logger.info(
                "package",
                null,
                "PkgManager~ inited, ${appInfoMap.size} apps, white list:${whiteList.list.size} apps[${whiteList.version}], update list: ${updateInfos.list.size} apps[${updateInfos.versionName}], has rom update: ${romUpdateInfo.info.size > 0}" + " - " + romUpdateInfo.version
            )
        }

        apkCheckPending = true
        recheckUpdate("init")
        whiteCheckPending = true
        recheckWhiteList("init")
        romCheckPending = true
        recheckRomUpdate("init")

        imManager.addMsgHandler(imMessageCallback)
        imManager.addListener(imListener)

        Scheduler.get(App.context).addSubscriber(packageSubscriber)

        // Builds tasks from the stored infos right away, so downloads and installs resume without
        // waiting for the server.
        refreshTasks()
        clearUpFiles()
        // Second and last countdown needed before the package-file readers unblock.
        initLatch.countDown()
    }

    /**
     * When screen info exists and shows the screen unbound, drops type-2 entries from the
     * in-memory update list, deletes every collected type-2 package directory and recollects. The
     * trimmed list is not persisted.
     */
    private fun checkUnbindUi() {
        val screenInfo = screenManager.getScreenInfo() ?: return
        if (screenInfo.bind) {
            return
        }

        val update = ArrayList<AppUpdateInfos.AppUpdateInfo>()
        updateInfos.list.forEach { info ->
            if (info.type != 2) {
                update.add(info)
            }
        }
        updateInfos = updateInfos.copy(versionName = updateInfos.versionName, list = update)
        refreshTasks()

        appInfoList.forEach {
            if (it.type == 2) {
                deleteRecursively(File(h5PackageDir, it.pkg))
            }
        }
        scheduleCollectAppInfos()
    }

    /**
     * Deletes depth first. A file that cannot be deleted is logged and skipped, which then also
     * makes deleting its parent fail and get logged.
     */
    private fun deleteRecursively(file: File) {
        if (!file.exists()) {
            return
        }
        val children = file.listFiles()
        if (children != null && children.isNotEmpty()) {
            for (child in children) {
                if (child.isFile && !child.delete()) {
                    if (Logger.isLoggable("PkgManager", Log.ERROR)) {
                        Logger.error("PkgManager", null, "Can't delete $child")
                    }
                } else if (child.isDirectory) {
                    deleteRecursively(child)
                }
            }
        }
        if (!file.delete()) {
            if (Logger.isLoggable("PkgManager", Log.ERROR)) {
                Logger.error("PkgManager", null, "Can't delete $file")
            }
        }
    }

    /**
     * Only screen info matters here: an unbound screen triggers checkUnbindUi, while plain state
     * changes are ignored.
     */
    private val screenListener = object : ScreenListener {
        override fun onState(state: ScreenState) {
        }

        override fun onScreenInfo(info: ScreenInfo, apiStr: String) {
            if (!info.bind) {
                checkUnbindUi()
            }
        }
    }

    private fun createDispatchListener(): DispatchListener {
        return DispatchListener { version -> onDispatchVersion(version) }
    }

    /**
     * A null dispatch version is ignored; otherwise the white list, ROM and app checks are
     * evaluated in that order.
     */
    private fun onDispatchVersion(v: DispatchVersion?) {
        if (v == null) {
            return
        }

        applyWhiteDispatch(v)
        applyRomDispatch(v)
        applyApkDispatch(v)
    }

    /**
     * If chk_apk_update is absent or not positive, nothing happens unless it was present before;
     * in that case one forced check runs and the flag clears. If present, a check is requested
     * only when the stored version is lower. For example, stored 3 and dispatch 5 rechecks, while
     * dispatch 3 does nothing.
     */
    private fun applyApkDispatch(v: DispatchVersion) {
        val api = v.get("chk_apk_update")
        if (api == null || api.version <= 0) {
            if (!hasApkDispatch) {
                return
            }
            hasApkDispatch = false
            apkCheckPending = true
            recheckUpdate("dispatch-disable")
            return
        }

        hasApkDispatch = true
        if (updateInfos.version < api.version) {
            apkCheckPending = true
            recheckUpdate("dispatch-change[" + updateInfos.version + "-vs-" + api.version)
        }
    }

    /**
     * Sends at most one app-update request at a time. If the dispatch entry exists and the stored
     * version is already at least its value, this returns with the pending flag still set. An
     * absent entry lets the request through, which is how the dispatch-disable path gets its
     * check.
     */
    private fun recheckUpdate(reason: String) {
        if (apkCheckTask != null || !apkCheckPending) {
            return
        }

        val v = dispatcher.getVersion() ?: return
        val api = v.get("chk_apk_update")
        if (api != null && updateInfos.version >= api.version) {
            return
        }
        if (Logger.isLoggable("package", Log.DEBUG)) {
            Logger.info("package", null, "PkgManager~ recheckUpdate by $reason, ${appInfoMap.size} apps")
        }

        apkCheckPending = false
        // Screen info and client info are asserted non-null, so a check requires both to be
        // available.
        val screenInfo = screenManager.getScreenInfo()!!
        val clientInfo = netCore.getClientInfo()!!
        // An empty system property falls back to "shutuo".
        val systemCenv = SystemProps.get("ro.dorsazo.cenv")
        apkCheckTask = AppCheckRequest(
            screenInfo.id,
            clientInfo.did,
            systemCenv.ifEmpty { "shutuo" },
            netCore.firstEnv.nameEn,
            ArrayList<AppInfo>().apply {
                // Apps collected with state 2 (not found) are left out of the request.
                appInfoMap.values.forEach {
                    if (it.state == 2) {
                        return@forEach
                    }
                    add(it)
                }
            },
            !screenInfo.bind
        ).call(ResultCallback { info, error ->
            onAppUpdateChecked(
                info,
                error
            )
        })
    }

    /**
     * On error the old infos stay and no recheck runs. An identical result is ignored. Otherwise
     * the new infos are persisted, recheckUpdate handles any pending flag set during the request,
     * and apps are recollected because the app list is partly built from the update entries.
     */
    private fun onAppUpdateChecked(info: AppUpdateInfos?, err: ApiException?) {
        apkCheckTask = null
        if (err != null) {
            if (Logger.isLoggable("package", Log.WARN)) {
                Logger.warn("package", err, "PkgManager~ didCheckApi error")
            }
            return
        }
        if (updateInfos == info) {
            return
        }

        updateInfos = info ?: AppUpdateInfos.getEmpty()
        storage.put(
            "pkg_app_update_infos",
            storage.typeOf(AppUpdateInfos.serializer()), updateInfos, null
        )
        if (Logger.isLoggable("package", Log.DEBUG)) {
            Logger.info("package", null, "PkgManager~ App update info changed:$info")
        }
        recheckUpdate("recheck")
        scheduleCollectAppInfos()
    }

    /**
     * Same pattern as applyApkDispatch, driven by get_screen_white_apps and compared against the
     * white list's versionCode.
     */
    private fun applyWhiteDispatch(version: DispatchVersion) {
        val one = version.get("get_screen_white_apps")
        if (one == null || one.version <= 0) {
            if (!hasWhiteDispatch) {
                return
            }
            hasWhiteDispatch = false
            whiteCheckPending = true
            recheckWhiteList("dispatch-disable")
            return
        }

        hasWhiteDispatch = true
        if (whiteList.versionCode < one.version) {
            whiteCheckPending = true
            recheckWhiteList("dispatch-change[" + whiteList.version + "-vs-" + one.version)
        }
    }

    /**
     * Sends at most one white-list request; as with apps, a dispatch version not newer than the
     * stored versionCode leaves the pending flag set.
     */
    private fun recheckWhiteList(reason: String) {
        if (whiteCheckTask != null || !whiteCheckPending) {
            return
        }
        val v = dispatcher.getVersion() ?: return
        val one = v.get("get_screen_white_apps")
        if (one != null && whiteList.versionCode >= one.version) {
            return
        }
        if (Logger.isLoggable("package", Log.DEBUG)) {
            Logger.info("package", null, "PkgManager~ recheckWhiteList by $reason")
        }
        whiteCheckPending = false
        val screenId = screenManager.getScreenInfo()!!.id
        whiteCheckTask = ScreenWhiteAppsRequest(screenId).call(ResultCallback { info, error ->
            onWhiteListChecked(info, error)
        })
    }

    /**
     * Errors keep the old white list and identical results change nothing. A null result clears
     * the in-memory list to empty. Recollecting afterwards is needed because white-list packages
     * not found elsewhere are added as apps.
     */
    private fun onWhiteListChecked(info: AppWhiteList?, err: ApiException?) {
        whiteCheckTask = null
        if (err != null) {
            if (Logger.isLoggable("package", Log.WARN)) {
                Logger.warn("package", err, "PkgManager~ didCheckWhiteList error")
            }
            return
        }
        if (whiteList == info) {
            return
        }

        whiteList = info ?: AppWhiteList.empty
        if (Logger.isLoggable("package", Log.DEBUG)) {
            Logger.info("package", null, "PkgManager~ white list changed\uff1a$info")
        }

        storage.put(
            "pkg_white_list",
            storage.typeOf(AppWhiteList.serializer()), info, null
        )
        recheckWhiteList("recheck")
        scheduleCollectAppInfos()
    }

    /**
     * Same pattern as applyApkDispatch, driven by chk_rom_update and compared against the stored
     * ROM version.
     */
    private fun applyRomDispatch(v: DispatchVersion) {
        val api = v.get("chk_rom_update")
        if (api == null || api.version <= 0) {
            if (!hasRomDispatch) {
                return
            }
            hasRomDispatch = false
            romCheckPending = true
            recheckRomUpdate("dispatch-disable")
            return
        }
        hasRomDispatch = true
        if (romUpdateInfo.version < api.version) {
            romCheckPending = true
            recheckRomUpdate("dispatch-change[" + romUpdateInfo.version + "-vs-" + api.version)
        }
    }

    /**
     * Sends at most one ROM request. Only a bound screen consults the dispatch version; an unbound
     * screen checks whenever the pending flag is set.
     */
    private fun recheckRomUpdate(reason: String) {
        if (romCheckTask != null) {
            return
        }
        if (!romCheckPending) {
            return
        }
        val screenInfo = screenManager.getScreenInfo()!!
        if (screenInfo.bind) {
            val v = dispatcher.getVersion() ?: return
            val api = v.get("chk_rom_update")
            if (api != null && romUpdateInfo.version >= api.version) {
                return
            }
        }

        if (Logger.isLoggable("package", Log.DEBUG)) {
            Logger.info("package", null, "PkgManager~ recheckRomUpdate by $reason")
        }
        romCheckPending = false
        val clientInfo = netCore.getClientInfo()!!
        val env = netCore.firstEnv.nameEn
        // Environment names map to request codes: "hdl" stays "hdl", "wanda" becomes "wd", and
        // anything else becomes "shutuo".
        romCheckTask = RomCheckRequest(
            screenInfo.id,
            clientInfo.did,
            when (env) {
                "hdl" -> "hdl"
                "wanda" -> "wd"
                else -> "shutuo"
            },
            env,
            !screenInfo.bind
        ).call(
            ResultCallback { info, error ->
                onRomUpdateChecked(info, error)
            }
        )
    }

    /**
     * Unlike the app and white-list callbacks, this one has no equality check. Every successful
     * result is stored, rechecked and followed by a recollect, and a ROM allowed to update while
     * unbound is also reported.
     */
    private fun onRomUpdateChecked(info: AppUpdateInfos.RomUpdateInfo?, err: ApiException?) {
        romCheckTask = null
        if (err != null) {
            if (Logger.isLoggable("package", Log.WARN)) {
                Logger.warn("package", err, "PkgManager~ didCheckRomUpdate error")
            }
            return
        }

        romUpdateInfo = info ?: AppUpdateInfos.RomUpdateInfo.getDefault()
        storage.put(
            "pkg_rom_update_infos2",
            storage.typeOf(AppUpdateInfos.RomUpdateInfo.serializer()), info, null
        )
        if (Logger.isLoggable("package", Log.DEBUG)) {
            Logger.info("package", null, "PkgManager~ Rom update info changed:$info")
        }
        recheckRomUpdate("recheck")
        scheduleCollectAppInfos()

        if (info != null && info.info.updateWhenUnbind) {
            reporter.reportState("UnbindUpdate", "Got unbind rom update")
        }
    }

    /**
     * The three inputs are captured now, when the task is posted, so a later change needs another
     * call. Cancelling the previous task keeps an older snapshot from overwriting a newer one.
     */
    private fun scheduleCollectAppInfos() {
        collectTask?.cancel()

        val undoneTask = KotlinClosure3(
            ::collectAppInfos,
            updateInfos,
            romUpdateInfo,
            whiteList
        ).then(::didCollectAppMap)

        App.bgLoop.postTask(undoneTask)
        collectTask = undoneTask
    }

    /**
     * Builds the full app map. The first source to claim a package wins: the rom entry,
     * update-list entries, knownPackages, installed packages starting with "com.dorsazo", H5
     * package directories, then white-list entries. Manual upgrades come last and overwrite
     * instead of skipping. The pass also touches device settings for every type-1 app, so it has
     * side effects beyond building the map.
     */
    private fun collectAppInfos(
        updateInfos: AppUpdateInfos,
        romUpdateInfo: AppUpdateInfos.RomUpdateInfo,
        whiteList: AppWhiteList,
    ): HashMap<String, AppInfo> {
        val pm = App.context.packageManager!!
        val apps = HashMap<String, AppInfo>()
        // Type 3 always produces the rom entry with the running build's incremental version.
        apps["rom"] = createAppInfo("rom", pm, 3)

        updateInfos.list.forEach {
            if (apps[it.pkg] != null) {
                return@forEach
            }

            apps[it.pkg] = createAppInfo(it.pkg, pm, it.type)
        }

        knownPackages.forEach {
            if (apps[it] != null) {
                return@forEach
            }

            apps[it] = createAppInfo(it, pm, 1)
        }
        // Adds every installed package whose name starts with "com.dorsazo" that no earlier source
        // already listed.
        val allApps = pm.getInstalledPackages(0)
        if (allApps != null) {
            allApps.forEach {
                if (!it.packageName.startsWith("com.dorsazo")) {
                    return@forEach
                }
                if (apps[it.packageName] != null) {
                    return@forEach
                }

                apps[it.packageName] = createAppInfo(it.packageName, pm, 1)
            }
        }

        // Each H5 directory whose app.json parses is listed as type 2 with state 4, the same
        // values createAppInfo gives an existing H5 package.
        if (h5PackageDir.listFiles() != null) {
            h5PackageDir.listFiles()
                .forEach {
                    val app = getH5PackageInfo(it.name) ?: return@forEach
                    if (apps[app.pkg] != null) {
                        return@forEach
                    }
                    apps[app.pkg] = AppInfo(
                        app.pkg,
                        app.name,
                        app.version,
                        2,
                        4
                    )
                }
        }

        val appFromWhiteList = HashMap<String, AppWhiteList.WhiteApp>()
        whiteList.list.forEach {
            if (apps[it.pkg] != null) {
                return@forEach
            }

            apps[it.pkg] = createAppInfo(it.pkg, pm, it.type)
            appFromWhiteList[it.pkg] = it
        }

        val shellBinder = ShellBinder.getInstance()
        val systemFullPowerWhiteList = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            DeviceIdleClient.getInstance().fullPowerWhitelist ?: arrayOf()
        } else {
            arrayOf()
        }

        val manualUpgradeList = ArrayList(manualUpgradeMap.values)
        // Manual upgrades replace any earlier entry for their package, so the app type follows the
        // manual request.
        manualUpgradeList.forEach {
            apps[it.pkg] = createAppInfo(it.pkg, pm, it.type)
        }

        // Only type-1 apps get the shell and power checks. A query failure is logged and the loop
        // continues with the next app.
        apps.forEach { (k, v) ->
            if (v.type != 1) {
                return@forEach
            }

            try {
                val mode = shellBinder.query(k, ShellUid.get())
                // Any mode other than 0 or 1 is set to 1 through ShellBinder.
                if (1 != mode && mode != 0) {
                    val message = "PkgManager~ " + AppInfo.typeName(v.type) + "-" + k + ": " +
                            ShellCodes.name(1)
                    if (Logger.isLoggable("package", Log.DEBUG)) {
                        Logger.info("package", null, message)
                    }
                    shellBinder.set(k, 1, 0, ShellUid.get(), DeviceUtils.processName())
                }
            } catch (e: Throwable) {
                Logger.warn("package", e, "PkgManager~ enable $k failed")
            }

            // Only the com.dorsazo.server process on Android M or later changes the power-save
            // whitelist. Packages in systemPackages are added if missing, and other collected
            // packages are removed if present.
            if ("com.dorsazo.server" == DeviceUtils.processName() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (systemPackages.contains(k) && !systemFullPowerWhiteList.contains(k)) {
                    DeviceIdleClient.getInstance().addPowerSaveWhitelistApp(k)
                    if (Logger.isLoggable("package", Log.ERROR)) {
                        Logger.error("package", null, "PkgManager~ add $k to whitelist")
                    }
                } else if (!systemPackages.contains(k) && systemFullPowerWhiteList.contains(k)) {
                    DeviceIdleClient.getInstance().removePowerSaveWhitelistApp(k)
                    if (Logger.isLoggable("package", Log.ERROR)) {
                        Logger.error(
                            "package",
                            null,
                            "PkgManager~ remove $k from whitelist"
                        )
                    }
                }
            }
        }

        return apps
    }

    /**
     * Type 1 reads the label and versionName from PackageManager; its state is 4 when enabled, 3
     * when disabled, and 2 when the package is not installed. Type 2 reads app.json from
     * h5PackageDir, with state 2 when it is missing. Type 3 is the rom entry. Any other type
     * returns the shared empty AppInfo.
     */
    private fun createAppInfo(pkg: String, pm: PackageManager, type: Int): AppInfo {
        val app: AppInfo = AppInfo.getEmpty()
        if (type == 1) {
            try {
                val info = pm.getApplicationInfo(pkg, 0)
                val name = info.loadLabel(pm).toString()
                val version = pm.getPackageInfo(pkg, 0).versionName ?: ""
                val state = if (info.enabled) {
                    4
                } else {
                    3
                }
                return AppInfo(pkg, name, version, 1, state)
            } catch (ignore: PackageManager.NameNotFoundException) {
            }
            return AppInfo(pkg, "", "", 1, 2)
        }

        if (type == 2) {
            val appInfo =
                getH5PackageInfo(pkg) ?: return AppInfo(pkg, "", "", 2, 2)
            return AppInfo(pkg, appInfo.name, appInfo.version, 2, 4)
        }

        if (type == 3) {
            val version = Build.VERSION.INCREMENTAL
            return AppInfo("rom", "rom", version, 3, 4)
        }

        return app
    }

    /**
     * Takes a directory path even though the parameter is named pkg, and reads app.json inside it.
     * Any read or parse failure returns null.
     */
    private fun readH5PackageInfo(pkg: String): H5AppInfo? {
        try {
            val json = DeviceUtils.readFile("$pkg/app.json") ?: return null
            return Json.defaultJson().decodeFromString(H5AppInfo.serializer(), json)
        } catch (ignore: Throwable) {
            return null
        }
    }

    /**
     * Looks only in h5PackageDir, never in the debug directory.
     */
    fun getH5PackageInfo(pkg: String): H5AppInfo? {
        return readH5PackageInfo("$h5PackageDir/$pkg")
    }

    /**
     * A collect error is printed and rethrown. An unchanged map only refreshes tasks. Otherwise
     * the maps are diffed, replaced and announced. For example, old {a, b} and new {b', c} yield c
     * added, b changed (if b' differs) and a removed.
     */
    private fun didCollectAppMap(map: HashMap<String, AppInfo>?, error: Throwable?) {
        collectTask = null
        if (error != null) {
            error.printStackTrace()
            throw error
        }
        if (appInfoMap == map!!) {
            refreshTasks()
            return
        }

        val mapAdded = ArrayList<AppInfo>()
        val mapChanged = ArrayList<AppInfo>()
        val mapRemoved = ArrayList<AppInfo>()
        synchronized(this) {
            map.values.forEach { info ->
                val applied = appInfoMap.remove(info.pkg)
                if (applied == null) {
                    mapAdded.add(info)
                } else if (applied != info) {
                    mapChanged.add(info)
                }
            }
            mapRemoved.addAll(appInfoMap.values)
            appInfoMap.clear()
            appInfoMap.putAll(map)
            appInfoList.clear()
            appInfoList.addAll(map.values)
        }

        val list = emptyList<AppInfo>()
        mapAdded.forEach {
            listeners.forEach { l ->
                l.onAppInfoChanged(1, it, list)
            }
        }

        mapChanged.forEach {
            listeners.forEach { l ->
                l.onAppInfoChanged(2, it, list)
            }
        }

        mapRemoved.forEach {
            listeners.forEach { l ->
                l.onAppInfoChanged(4, it, list)
            }
        }

        if (Logger.isLoggable("PkgManager", Log.ERROR)) {
            Logger.error("PkgManager", null, "didCollectAppMap--------------")
        }

        refreshTasks()
        clearUpFiles()
    }

    /**
     * Rebuilds the upgrade tasks from the ROM info, the app update list, upgradable white-list
     * entries and manual upgrades. It then announces the differences and re-sorts every task into
     * the download or install queue by state. The running download and running install are kept
     * only if their package still has a matching task.
     */
    private fun refreshTasks() {
        val romUpdateInfo = romUpdateInfo.info
        val updateInfos = updateInfos
        val whiteList = whiteList
        val activeInfoMap = updateInfoMap
        // Existing task objects are reused and mutated by createAppTask and createRomTask, so map
        // equality alone cannot detect state changes. This snapshot, taken before the rebuild,
        // can.
        val activeStates = activeInfoMap.mapValues { it.value.state }
        val latestInfoMap = appInfoMap
        val latestUpdateInfoMap = HashMap<String, UpgradeInfo>()
        val allUpdateInfoList = ArrayList<UpgradeInfo>()

        if (romUpdateInfo.size > 0) {
            val app = latestInfoMap[romUpdateInfo.pkg] ?: return
            val task = createRomTask(romUpdateInfo, app)
            val screenInfo = screenManager.getScreenInfo()
            // A ROM task is included when screen info is unknown, the screen is bound, or the ROM
            // allows updating while unbound.
            if (screenInfo == null || screenInfo.bind || task.updateWhenUnbind) {
                allUpdateInfoList.add(task)
                latestUpdateInfoMap[romUpdateInfo.pkg] = task
            }
        }

        updateInfos.list.forEach {
            val app = latestInfoMap[it.pkg] ?: return
            val task = createAppTask(it, app)
            allUpdateInfoList.add(task)
            latestUpdateInfoMap[task.pkg] = task
        }

        whiteList.list.forEach { whiteApp ->
            // Only white apps with both a version and a download url are upgradable
            if (whiteApp.pVersion.isEmpty() || whiteApp.pUrl.isEmpty()) {
                return@forEach
            }

            val app = latestInfoMap[whiteApp.pkg] ?: return
            val task = createAppTask(whiteApp.toAppInfo(), app)
            allUpdateInfoList.add(task)
            latestUpdateInfoMap[task.pkg] = task
        }

        manualUpgradeMap.values.forEach {
            val app = latestInfoMap[it.pkg] ?: return
            val task = if (it.pkg == "rom") {
                createRomTask(toUpdateInfo(it), app)
            } else {
                createAppTask(toUpdateInfo(it), app)
            }
            allUpdateInfoList.add(task)
            latestUpdateInfoMap[task.pkg] = task
        }

        // Nothing is announced or re-queued when the same tasks come back with the same states.
        if (latestUpdateInfoMap == activeInfoMap && latestUpdateInfoMap.all { activeStates[it.key] == it.value.state }) {
            return
        }

        // After the first load, the old tasks are diffed against the new ones. A task counts as
        // changed if it differs or if its state differs from the snapshot; old tasks left over are
        // announced as removed (4).
        if (!firstLoad) {
            val mapAdded = ArrayList<UpgradeInfo>()
            val mapChanged = ArrayList<UpgradeInfo>()
            latestUpdateInfoMap.values.forEach {
                val old = updateInfoMap.remove(it.pkg)
                if (old == null) {
                    mapAdded.add(it)
                } else if (old != it || activeStates[it.pkg] != it.state) {
                    mapChanged.add(it)
                }
            }
            val mapRemoved = ArrayList(updateInfoMap.values)
            val list = emptyList<UpgradeInfo>()
            mapAdded.forEach {
                listeners.forEach { l ->
                    l.onUpgradeInfoChanged(1, it, list)
                }
            }
            mapChanged.forEach {
                listeners.forEach { l ->
                    l.onUpgradeInfoChanged(2, it, list)
                }
            }
            mapRemoved.forEach {
                listeners.forEach { l ->
                    l.onUpgradeInfoChanged(4, it, list)
                }
            }
        } else {
            firstLoad = false
            listeners.forEach {
                it.onUpgradeInfoChanged(3,
                    UpgradeInfo.getEmpty(), allUpdateInfoList)
            }
        }

        // Both queues are rebuilt from scratch below, so their earlier contents never carry over.
        updateInfoMap.clear()
        this.updateInfoList.clear()
        downloadPendingQueue.clear()
        installPendingQueue.clear()
        updateInfoMap.putAll(latestUpdateInfoMap)
        this.updateInfoList.addAll(latestUpdateInfoMap.values)

        allUpdateInfoList.forEach {
            when (it.state) {
                // State 1 goes to the download queue. States 2 and 3 are re-queued for download
                // unless they belong to the running download, so a failed download gets retried.
                1 -> {
                    downloadPendingQueue.add(it)
                }
                2, 3 -> {
                    if (!currentDownloadTask.matches(it)) {
                        if (Logger.isLoggable("package", Log.ERROR)) {
                            Logger.error("package", null, "PkgManager~ package state error: $it")
                        }
                        downloadPendingQueue.add(it)
                    }
                }
                // States 4 and 9 wait for install. States 5 and 6 are re-queued unless the active
                // installer owns them.
                4, 9 -> {
                    installPendingQueue.add(it)
                }
                5, 6 -> {
                    val task = installTask
                    if (task != null && task.app.matches(it)) {
                        return@forEach
                    }
                    if (Logger.isLoggable("package", Log.ERROR)) {
                        Logger.error("package", null, "PkgManager~ package install state error: $it")
                    }
                    installPendingQueue.add(it)
                }
                // For state 8, the downloaded file is deleted and the downloader is told to
                // re-check its downloads when the deletion succeeds.
                8 -> {
                    val file = File(it.path)
                    if (file.exists() && file.delete()) {
                        downloader.checkDownloads()
                    }
                }
                else -> {
                }
            }
        }

        // A running download still matched by a task stays running and is taken out of the queue;
        // otherwise it is cancelled and cleared.
        if (currentDownloadTask !== UpgradeInfo.getEmpty()) {
            val info = latestUpdateInfoMap[currentDownloadTask.pkg]
            if (info != null && info.matches(currentDownloadTask)) {
                allUpdateInfoList.remove(info)
                latestUpdateInfoMap.remove(info.pkg)
                downloadPendingQueue.remove(info)
            } else {
                downloader.cancel(downloadTask!!)
                currentDownloadTask = UpgradeInfo.getEmpty()
                downloadTask = null
            }
        }

        // The running installer follows the same rule: it keeps running if still matched, and is
        // cancelled otherwise.
        val task = installTask
        if (task != null) {
            val info = latestUpdateInfoMap[task.app.pkg]
            if (info != null && info.matches(task.app)) {
                allUpdateInfoList.remove(info)
                latestUpdateInfoMap.remove(info.pkg)
                installPendingQueue.remove(info)
            } else {
                task.cancel()
                installTask = null
            }
        }
        scheduleDownload()
        scheduleInstall()
    }

    /**
     * Converts a manual UpgradeInfo into the server-entry form, so manual requests pass through
     * the same task builders.
     */
    private fun toUpdateInfo(upgradeInfo: UpgradeInfo): AppUpdateInfos.AppUpdateInfo {
        return AppUpdateInfos.AppUpdateInfo(
            upgradeInfo.type,
            upgradeInfo.url,
            upgradeInfo.size,
            upgradeInfo.from,
            upgradeInfo.version,
            upgradeInfo.pkg,
            upgradeInfo.md5,
            upgradeInfo.timeRanges,
            upgradeInfo.updateWhenUnbind,
            upgradeInfo.forceUpdate,
            upgradeInfo.requestBy
        )
    }

    /**
     * A full ROM image (empty from) whose version is at most the running one becomes a state-8
     * "installed" task and is reported. A diff whose base differs from the running version becomes
     * state 7. For example, a diff from 100 while the device runs 102 gives state 7. Otherwise the
     * existing matching task is reused with its progress, or a new state-1 task is made.
     */
    private fun createRomTask(info: AppUpdateInfos.AppUpdateInfo, app: AppInfo): UpgradeInfo {
        if (info.from.isEmpty() && Version(info.version) <= Version(app.version)) {
            reporter.updateState("rom", info.from, info.version, 4, "installed")
            return UpgradeInfo(
                "rom",
                "",
                3,
                info.from,
                info.version,
                "",
                info.url,
                info.md5,
                info.size,
                8,
                "installed",
                info.timeRanges,
                info.updateWhenUnbind,
                info.forceUpdate,
                info.requestBy,
            )
        }

        if (info.from.isNotEmpty() && app.version != info.from) {
            val message = "PkgManager~ rom diff-update base version miss-match: " + info.from + " vs real[" + app.version + "]"
            if (Logger.isLoggable("package", Log.WARN)) {
                Logger.warn("package", null, message)
            }
            return UpgradeInfo(
                "rom",
                "",
                3,
                info.from,
                info.version,
                "",
                info.url,
                info.md5,
                info.size,
                7,
                "rom diff-update base version miss-match: " + info.from + " vs real[" + app.version + "]",
                info.timeRanges,
                info.updateWhenUnbind,
                info.forceUpdate,
                info.requestBy,
            )
        }
        return (updateInfoMap[info.pkg]?.takeIf {
            info.matches(it)
        } ?: UpgradeInfo(
            "rom",
            "",
            3,
            info.from,
            info.version,
            "",
            info.url,
            info.md5,
            info.size,
            1,
            "",
            info.timeRanges,
            info.updateWhenUnbind,
            info.forceUpdate,
            info.requestBy,
        ))
    }

    /**
     * Reuses the existing task when it matches, otherwise starts a new one at state 1. If the app
     * is missing (state 2), an installed-state 8 drops back to 1 so it gets installed again. For
     * an installed app (state 3 or 4), a version at or above the target moves the task to 8 and
     * reports it once; a lower version moves 8 back to 1. For example, installed 2.1 against
     * target 2.0 gives 8.
     */
    private fun createAppTask(info: AppUpdateInfos.AppUpdateInfo, app: AppInfo): UpgradeInfo {
        var changedInfo: UpgradeInfo? = updateInfoMap[info.pkg]
        if (changedInfo == null || !info.matches(changedInfo)) {
            changedInfo = UpgradeInfo(
                info.pkg,
                "",
                info.type,
                info.from,
                info.version,
                "",
                info.url,
                info.md5,
                info.size,
                1,
                "",
                info.timeRanges,
                info.updateWhenUnbind,
                info.forceUpdate,
                info.requestBy,
            )
        }

        if (app.state == 2) {
            if (changedInfo.state == 8) {
                changedInfo.state = 1
            }
        } else if (app.state == 3 || app.state == 4) {
            if (Version(app.version) >= Version(changedInfo.version) && changedInfo.state != 8) {
                changedInfo.state = 8
                reporter.updateState(info.pkg, info.from, info.version, 4, "installed")
            }
            if (Version(app.version) < Version(changedInfo.version) && changedInfo.state == 8) {
                changedInfo.state = 1
            }
        }
        return changedInfo
    }

    /**
     * Starts the next queued download if none is running. Non-http(s) urls are marked state 3 and
     * skipped by recursing, so the recursion depth equals the number of consecutive bad urls.
     */
    private fun scheduleDownload() {
        if (downloadTask != null || downloadPendingQueue.isEmpty()) {
            return
        }

        currentDownloadTask = downloadPendingQueue.removeAt(0)
        // The file name encodes kind, package and versions, which clearUpFiles later parses.
        val file = File(packageDir, getPackageFileName(currentDownloadTask))
        val url = currentDownloadTask.url
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            downloadTask = null
            if (Logger.isLoggable("package", Log.WARN)) {
                Logger.warn("package", null, "PkgManager~ scheduleDownload skip by url error: $currentDownloadTask")
            }
            updateAppState(
                currentDownloadTask.pkg,
                3,
                "unsupported download url: $url"
            )
            currentDownloadTask = UpgradeInfo.getEmpty()
            scheduleDownload()
            return
        }
        downloadTask = downloader.load(
            Downloader.Request(
                currentDownloadTask.url,
                file,
                currentDownloadTask.md5
            ),
            downloadListener
        )
        if (Logger.isLoggable("package", Log.DEBUG)) {
            Logger.info(
                "package",
                null,
                "PkgManager~ scheduleDownload for " + AppInfo.typeName(currentDownloadTask.type) + "-" + currentDownloadTask.pkg + ", download pending: " + downloadPendingQueue.size + " apps"
            )
        }
        updateAppState(
            currentDownloadTask.pkg,
            2,
            "download-starting"
        )
    }

    private val downloadListener = object : Downloader.Listener {

        // Progress state updates are throttled to at most one every 5000 ms of elapsed realtime.
        private var lastProgressTime = 0L

        override fun onStarted(request: Downloader.Request) {
        }

        override fun onProgress(request: Downloader.Request, current: Long, total: Long) {
            val message = "onProgress, $current/$total"
            if (Logger.isLoggable("package", Log.VERBOSE)) {
                Logger.debug(
                    "package",
                    null,
                    message
                )
            }

            // Callbacks arriving after the download was cleared or cancelled are ignored.
            downloadTask ?: return

            val now = SystemClock.elapsedRealtime()
            if (now - lastProgressTime > 5000) {
                lastProgressTime = now
                // Integer percent: 250 of 1000 gives 25, and an unknown total (0) gives -1.
                val percent = if (total > 0L) current * 100 / total else -1L
                updateAppState(
                    currentDownloadTask.pkg,
                    2,
                    "$current/$total - $percent%"
                )
            }
        }

        // Maps the failure to a category string and puts it on the task as state 3. With waitRetry
        // the task stays current for the downloader's retry; without it the next queued download
        // starts.
        override fun onFailed(
            request: Downloader.Request,
            error: Throwable,
            waitRetry: Boolean,
            tracker: Tracker
        ) {
            val message = "onError, " + request.url
            if (Logger.isLoggable("package", Log.ERROR)) {
                Logger.error("package", error, message)
            }

            downloadTask ?: return

            // Specific classes are tested before their superclasses. The SSL subtypes come before
            // SSLException, and ConnectException and NoRouteToHostException come before
            // SocketException, so the more precise name wins.
            var name = "unknow/" + error.message
            if (error is FileNotFoundException) {
                // A FileNotFoundException whose message contains "No space left on device" is
                // classed as a space problem rather than a network one.
                name = if (error.message?.contains("No space left on device") == true) {
                    "no-space/"
                } else {
                    "network/file-not-found"
                }
            } else if (error is HttpStatusException) {
                name = "network/http-code/" + error.statusCode
            } else if (error is SocketTimeoutException) {
                name = "network/socket-time-out"
            } else if (error is ConnectException) {
                name = "network/connect"
            } else if (error is NoRouteToHostException) {
                name = "network/no-route-to-host"
            } else if (error is EOFException) {
                name = "network/end-of-file-unexpect"
            } else if (error is MalformedURLException) {
                name = "network/malformed-url"
            } else if (error is ProtocolException) {
                name = "network/protocol"
            } else if (error is SSLHandshakeException) {
                name = "network/ssl-handshake"
            } else if (error is SSLKeyException) {
                name = "network/ssl-key"
            } else if (error is SSLPeerUnverifiedException) {
                name = "network/ssl-peer-unverified"
            } else if (error is SSLProtocolException) {
                name = "network/ssl-protocol"
            } else if (error is SSLException) {
                name = "network/ssl"
            } else if (error is UnsupportedEncodingException) {
                name = "network/unsupported-encoding"
            } else if (error is UnknownHostException) {
                name = "network/unknow-host"
            } else if (error is SocketException) {
                name = "network/socket"
            }

            updateAppState(
                currentDownloadTask.pkg,
                3,
                name
            )

            if (waitRetry) {
                return
            }
            currentDownloadTask = UpgradeInfo.getEmpty()
            downloadTask = null
            scheduleDownload()
        }

        override fun onFinished(
            request: Downloader.Request,
            resource: Resource,
            tracker: Tracker
        ) {
            // Only the callback for the current request counts. A stale request, or no active
            // task, returns without touching state.
            downloadTask?.takeIf {
                it.request === request && currentDownloadTask !== UpgradeInfo.getEmpty()
            } ?: return

            val message = "onFinish, $resource"
            if (Logger.isLoggable("package", Log.VERBOSE)) {
                Logger.debug(
                    "package",
                    null,
                    message
                )
            }
            // The downloaded path is stored on the task before it moves to state 4 and joins the
            // install queue.
            currentDownloadTask.path = resource.path
            updateAppState(
                currentDownloadTask.pkg,
                4,
                "downloaded"
            )

            installPendingQueue.add(currentDownloadTask)
            currentDownloadTask = UpgradeInfo.getEmpty()
            downloadTask = null
            scheduleDownload()
            scheduleInstall()
            // After every finished download, the free space on /data is checked.
            trimStorage()
        }
    }

    /**
     * Deletes everything in the external Android/data/<process>/package directory. In packageDir
     * it deletes files whose names cannot be parsed or whose version is already installed. If
     * anything was deleted there, the downloader re-checks its downloads.
     */
    private fun clearUpFiles() {
        var hasError = false
        val directory = File(Environment.getExternalStorageDirectory(),
            "Android/data/" + DeviceUtils.processName() + "/" + "package")
        directory.listFiles()?.forEach {
            it.delete()
        }
        val files = packageDir.listFiles() ?: return
        files.forEach {
            val name = it.name
            val index = name.lastIndexOf('.')
            if (index == -1) {
                it.delete()
                hasError = true
                return@forEach
            }
            // Splits the name without its extension on underscores. For example,
            // "app_full_com.x_1.2.apk" gives [app, full, com.x, 1.2], and the version compared is
            // 1.2.
            val purename = name.substring(0, index)
            val parts = purename.split("_")
            if (parts.size < 3) {
                it.delete()
                hasError = true
                return@forEach
            }

            val from: String
            // For full names, from is the last version field: index 2 for rom and index 3
            // otherwise. For diff names it is index 4 for rom and index 5 otherwise. In both cases
            // that is the target version after "to".
            if (parts[1] == "full") {
                from = if (parts[0] == "rom" && parts.size >= 3) {
                    parts[2]
                } else if (parts.size >= 4) {
                    parts[3]
                } else {
                    ""
                }
            } else if (parts[1] == "diff") {
                from = if (parts[0] == "rom" && parts.size >= 5) {
                    parts[4]
                } else if (parts.size >= 6) {
                    parts[5]
                } else {
                    ""
                }
            } else {
                it.delete()
                hasError = true
                return@forEach
            }
            val fromVersion = Version(from)
            if (fromVersion.isZero()) {
                it.delete()
                hasError = true
                return@forEach
            }

            // Drop packages whose version is already installed
            when (parts[0]) {
                "app", "h5" -> {
                    val app = appInfoMap[parts[2]]
                    if (Logger.isLoggable("ddd", Log.ERROR)) {
                        Logger.error("ddd", null, "clearup- $app")
                    }
                    // App and H5 files are removed once the collected app is of type 1 or 2, has
                    // state 4, and its version is at least the one in the file name.
                    if (app != null && (app.type == 1 || app.type == 2) && app.state == 4) {
                        val version = Version(app.version)
                        if (version >= fromVersion) {
                            it.delete()
                            hasError = true
                        }
                    }
                }
                "rom" -> {
                    // A ROM file is removed once the running incremental version reaches the
                    // version in its name.
                    val version = Version(Build.VERSION.INCREMENTAL)
                    if (version >= fromVersion) {
                        it.delete()
                        hasError = true
                    }
                }
            }
        }
        if (hasError) {
            downloader.checkDownloads()
        }
    }

    /**
     * Examples: a type-1 full update of com.x to 1.2 is "app_full_com.x_1.2.apk", and a ROM diff
     * from 100 to 101 is "rom_diff_100_to_101.img". Unknown types use AppInfo.typeName as the
     * prefix and a .pkg extension.
     */
    private fun getPackageFileName(info: UpgradeInfo): String {
        @Suppress("CascadeIf")
        if (info.type == 1) {
            return if (info.from.isEmpty()) {
                "app_full_" + info.pkg + "_" + info.version + ".apk"
            } else {
                "app_diff_" + info.pkg + "_" + info.from + "_to_" + info.version + ".diff"
            }
        } else if (info.type == 2) {
            return if (info.from.isEmpty()) {
                "h5_full_" + info.pkg + "_" + info.version + ".zip"
            } else {
                "h5_diff_" + info.pkg + "_" + info.from + "_to_" + info.version + ".diff"
            }
        } else if (info.type == 3) {
            return if (info.from.isEmpty()) {
                "rom_full_" + info.version + ".img"
            } else {
                "rom_diff_" + info.from + "_to_" + info.version + ".img"
            }
        }
        return if (info.from.isEmpty()) {
            AppInfo.typeName(info.type) + "_full_" + info.pkg + "_" + info.version + ".pkg"
        } else {
            AppInfo.typeName(info.type) + "_diff_" + info.pkg + "_" + info.from + "_to_" + info.version + ".diff"
        }
    }

    /**
     * Takes the time of day (and, if bydayOfWeek, the day of week) from to, and applies it to the
     * date of from in the default time zone. Milliseconds are zeroed. For example, from Wednesday
     * 15:00 and to at 02:30 gives Wednesday 02:30.
     */
    private fun calcTriggerTime(c: Calendar, from: Long, to: Long, bydayOfWeek: Boolean): Long {
        c.timeInMillis = to
        val hour = c.get(Calendar.HOUR_OF_DAY)
        val minute = c.get(Calendar.MINUTE)
        val second = c.get(Calendar.SECOND)
        val dayOfWeek = c.get(Calendar.DAY_OF_WEEK)
        c.timeInMillis = from
        c.set(Calendar.HOUR_OF_DAY, hour)
        c.set(Calendar.MINUTE, minute)
        c.set(Calendar.SECOND, second)
        c.set(Calendar.MILLISECOND, 0)
        if (bydayOfWeek) {
            c.set(Calendar.DAY_OF_WEEK, dayOfWeek)
            return c.timeInMillis
        }
        return c.timeInMillis
    }

    /**
     * Walks the install queue in order and returns the first entry that may install now, paired
     * with now. Otherwise it returns the entry with the earliest future start and that start, or
     * null. Manual requesters (requestBy starting "manual") install at once. Waiting entries get
     * state 9 with the reason.
     */
    private fun findNextInstallTask(now: Long): Pair<UpgradeInfo, Long>? {
        if (installPendingQueue.isEmpty()) {
            return null
        }

        val c = Calendar.getInstance()
        var minNext = Long.MAX_VALUE
        var minNextInfo: UpgradeInfo? = null

        val iter = installPendingQueue.iterator()
        while (iter.hasNext()) {
            val next = iter.next()
            if (next.requestBy.startsWith("manual")) {
                return next to now
            }
            // Entries not allowed to update while unbound need a time range and only look at the
            // first one; with no ranges they never install from here.
            if (!next.updateWhenUnbind) {
                if (next.timeRanges.isEmpty()) {
                    continue
                }
                val timeRange = next.timeRanges[0]
                if ("single" == timeRange.type) {
                    // Window checks require NetCore to consider the clock valid; until then the
                    // entry shows "time not sync".
                    if (!NetCore.isTimeValid(now)) {
                        updateAppState(
                            next.pkg,
                            9,
                            "time not sync"
                        )
                    } else if (now in timeRange.from..timeRange.to) {
                        return next to now
                    } else if (now < timeRange.from) {
                        if (timeRange.from < minNext) {
                            minNext = timeRange.from
                            minNextInfo = next
                        }
                        updateAppState(
                            next.pkg,
                            9,
                            timeRange.toString()
                        )
                    } else {
                        updateAppState(
                            next.pkg,
                            9,
                            timeRange.toString()
                        )
                    }
                } else if ("every-day" == timeRange.type) {
                    if (!NetCore.isTimeValid(now)) {
                        updateAppState(
                            next.pkg,
                            9,
                            "time not sync"
                        )
                    } else {
                        // Check today
                        var todayFrom = calcTriggerTime(c, now, timeRange.from, false)
                        val todayTo = calcTriggerTime(c, now, timeRange.to, false)
                        if (now in todayFrom..todayTo) {
                            return next to now
                        } else if (now < todayFrom && todayFrom < minNext) {
                            minNext = todayFrom
                            minNextInfo = next
                        } else if (now > todayTo) {
                            // checking tomorrow to install
                            todayFrom += 24 * 3600 * 1000L
                            if (todayFrom < minNext) {
                                minNext = todayFrom
                                minNextInfo = next
                            }
                        }
                        updateAppState(
                            next.pkg,
                            9,
                            timeRange.toString()
                        )
                    }
                } else if ("every-week" == timeRange.type) {
                    if (!NetCore.isTimeValid(now)) {
                        updateAppState(
                            next.pkg,
                            9,
                            "time not sync"
                        )
                    } else {
                        // Check today
                        var todayFrom = calcTriggerTime(c, now, timeRange.from, true)
                        val todayTo = calcTriggerTime(c, now, timeRange.to, true)
                        if (now in todayFrom..todayTo) {
                            return next to now
                        } else if (now < todayFrom && todayFrom < minNext) {
                            minNext = todayFrom
                            minNextInfo = next
                        } else if (now > todayTo) {
                            // checking next week to install
                            todayFrom += 7 * 24 * 3600 * 1000L
                            if (todayFrom < minNext) {
                                minNext = todayFrom
                                minNextInfo = next
                            }
                        }
                        updateAppState(
                            next.pkg,
                            9,
                            timeRange.toString()
                        )
                    }
                } else if ("next-boot" == timeRange.type) {
                    // "next-boot" installs only within the first 15 minutes of uptime.
                    if (SystemClock.uptimeMillis() <= 15 * 60 * 1000L) {
                        return next to now
                    } else {
                        updateAppState(
                            next.pkg,
                            9,
                            "wait next boot"
                        )
                    }
                }
                continue
            }
            val screenInfo = screenManager.getScreenInfo()
            // Entries allowed to update while unbound install at once when the screen is unbound
            // or within 15 minutes of uptime; otherwise they wait without a computed time.
            if (screenInfo != null && (!screenInfo.bind || SystemClock.uptimeMillis() <= 15 * 60 * 1000L)) {
                return next to now
            }
            continue
        }

        if (minNextInfo != null) {
            return minNextInfo to minNext
        }
        return null
    }

    /**
     * Nothing happens while an installer exists. If the chosen start lies in the future, this
     * method re-posts itself for that moment.
     */
    private fun scheduleInstall() {
        if (installTask != null) {
            return
        }

        val now = System.currentTimeMillis()
        val next = findNextInstallTask(now) ?: return
        if (now < next.second) {
            installScheduleTask = App.mainLoop
                .postTaskDelayed(KotlinClosure0(::scheduleInstall), next.second - now)
            return
        }

        installScheduleTask?.cancel()
        installScheduleTask = null
        val info = next.first
        installPendingQueue.remove(info)

        val installTask = PkgInstaller(info, installListener)
        this.installTask = installTask
        // Types 1 and 3 need the shell installed. Without it, the installer is created but not
        // started, and the task is left in state 5.
        if (ShellManager.getInstance().state == ShellManager.STATE_NOT_INSTALLED && (info.type == 1 || info.type == 3)) {
            if (Logger.isLoggable("package", Log.DEBUG)) {
                Logger.info(
                    "package",
                    null,
                    "PkgManager~ need start install(shell not install) for " + AppInfo.typeName(info.type) + "-" + info.pkg + ", install pending: " + installPendingQueue.size + " apps"
                )
            }
            updateAppState(info.pkg, 5, "")
        } else {
            // A started install also checks free space and moves the task to state 6.
            installTask.start()
            trimStorage()
            if (Logger.isLoggable("package", Log.DEBUG)) {
                Logger.info(
                    "package",
                    null,
                    "PkgManager~ scheduleInstall for " + AppInfo.typeName(info.type) + "-" + info.pkg + ", install pending: " + installPendingQueue.size + " apps"
                )
            }
            updateAppState(info.pkg, 6, "")
        }
    }

    /**
     * Returns true for the four recognised commands and false for unparsable or other messages.
     * "device_appupt" re-arms the white-list check, "do_upgrade" the app check and
     * "do_rom_upgrade" the ROM check.
     */
    private fun onImMessage(from: String, msg: String): Boolean {
        val json = imManager.parseJsonMsg(msg) ?: return false
        val cmd = json.optString("cmd") ?: return false

        when (cmd) {
            "device_appupt" -> {
                whiteCheckPending = true
                recheckWhiteList("im-$cmd")
                return true
            }
            "hulu_debug_pkg" -> {
                imManager.sendMsg(from, buildDebugInfo())
                return true
            }

            "do_upgrade" -> {
                apkCheckPending = true
                recheckUpdate("im-$cmd")
                reporter.reportState("IM", "receive do_upgrade")
                return true
            }

            "do_rom_upgrade" -> {
                romCheckPending = true
                recheckRomUpdate("im-$cmd")
                reporter.reportState("IM", "receive do_upgrade")
                return true
            }
        }

        return false
    }

    /**
     * When /data has 400 MiB (419,430,400 bytes) or less free, broadcasts a trim request carrying
     * 400 and this process name.
     */
    fun trimStorage() {
        val threshold = 400 * 1024 * 1024L
        if (DeviceUtils.availableSpace("/data") > threshold) {
            return
        }

        val trim = Intent("ashy.earl.trim")
        trim.putExtra("data", 400)
        trim.putExtra("from", DeviceUtils.processName())
        App.context.sendBroadcast(trim)
    }

    /**
     * Creates the reporter that updateAppState, createRomTask and other paths use, so those paths
     * can run only after this call. It also registers the "pkg" shell command that prints
     * buildDebugInfo.
     */
    fun scheduleStateCheck() {
        dependsOn(screenManager, netCore)
        reporter = PkgReporter()
        reporter.start()

        val cmd = object : SimpleCommand("pkg", "Check dorsazo pkg state", arrayOf()) {
            override fun run(context: MockMsgHandler.RunContext, args: Array<String>?) {
                context.print(buildDebugInfo())
            }
        }
        MockMsgHandler.getInstance().register(cmd)
        EnvSwitchManager.instance.start()
    }

    companion object {
        /**
         * Always collected as type 1, even when not installed, in which case they get state 2.
         */
        private val knownPackages = arrayOf(
            DeviceUtils.processName(),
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
            "com.dorsazo.sdk",
            "com.android.webview"
        )

        /**
         * Packages added to the device power-save whitelist by collectAppInfos; any other
         * collected type-1 package is removed from it.
         */
        private val systemPackages = arrayOf(
            "ashy.earl.magicshell",
            "com.dorsazo.server",
            "com.dorsazo.server_recovery",
            "com.dorsazo.hardware",
            "com.dorsazo.player",
            "com.dorsazo.launch"
        )

        private val SELF: PkgManager by lazy {
            PkgManager()
        }

        @JvmStatic
        fun getSelf(): PkgManager {
            return SELF
        }
    }

    /**
     * Each outcome clears the installer, schedules the next install and recollects apps so the new
     * version is seen. A skipped install counts as state 8 and any other error as state 7.
     */
    private val installListener = object : PkgInstaller.Listener {
        override fun onError(e: PkgInstaller.InstallException) {
            e.printStackTrace()

            val task = installTask ?: return
            if (e.skipped) {
                updateAppState(task.app.pkg, 8, e.message + "")
            } else {
                updateAppState(task.app.pkg, 7, e.message.toString())
            }
            installTask = null
            scheduleInstall()
            scheduleCollectAppInfos()
        }

        override fun onSuccess() {
            val task = installTask ?: return
            updateAppState(task.app.pkg, 8, "installed")
            installTask = null
            scheduleInstall()
            scheduleCollectAppInfos()

            // An empty from means a full package; otherwise the install is reported as a diff.
            val kind = if (task.app.from.isEmpty()) {
                "full"
            } else {
                "diff"
            }
            UmengReporter.getInstance().reportInstallApp(task.app.pkg, "server", kind)
        }

        override fun onProgress(msg: String) {
            val task = installTask ?: return
            updateAppState(task.app.pkg, 6, msg)
        }
    }

    /**
     * Every scheduler message delivered to this subscriber triggers a recollect of app infos.
     */
    private val packageSubscriber = object : Scheduler.Subscriber(125) {
        override fun onMessage(message: Scheduler.Message) {
            scheduleCollectAppInfos()
        }
    }
}
