/*
 * Keeps per-package upgrade status reports in step with the server and pushes the local app list
 * when it disagrees with the screen's app list. Start-up runs in three hops. onInit posts
 * readInitInfo to the db loop, which reads the persisted pending and last-reported lists and
 * parses the screen response. It then posts didInited to the main loop, which fills the maps,
 * registers listeners, calls markInited and replays updates that arrived earlier. After that,
 * updateState, refreshPendingApps and didReport feed pendingReports, and scheduleReport drains it
 * one request at a time, at most once per 30 s unless an error state asks for immediate sending.
 */
package com.dorsazo.server.api

import android.os.SystemClock
import ashy.earl.app.App
import ashy.earl.app.Module as AppComponent
import ashy.earl.task.NullaryTask as KotlinClosure0
import ashy.earl.task.UnaryTask as KotlinClosure1
import ashy.earl.task.BinaryTask as KotlinClosure2
import ashy.earl.task.TernaryTask as KotlinClosure3
import ashy.earl.task.ScheduledTask
import ashy.earl.retry.DeviceUtils
import ashy.earl.retry.Logger
import com.dorsazo.data.AppInfo
import com.dorsazo.data.ReportInfo
import com.dorsazo.data.ScreenInfo
import com.dorsazo.data.ScreenState
import com.dorsazo.data.UpgradeInfo
import com.dorsazo.data.PackageList
import com.dorsazo.netcore.ApiCall
import com.dorsazo.netcore.ApiException as NetCoreException
import com.dorsazo.pkg.PkgListener
import com.dorsazo.screen.ScreenListener
import com.dorsazo.network.Version
import com.dorsazo.server.client.SettingsStore
import com.dorsazo.server.netcore.NetCoreManager
import com.dorsazo.server.report.UmengReporter
import com.dorsazo.server.screen.ScreenInfoReporter
import com.dorsazo.server.screen.ScreenManager
import com.dorsazo.server.util.parseArray
import com.dorsazo.server.monitor.DiskMonitor
import kotlinx.serialization.builtins.ListSerializer
import org.json.JSONObject
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap

class PkgReporter : AppComponent() {

    private val cacheStore = SettingsStore.getInstance()

    private val screenManager = ScreenManager.getInstance()
    private val appInfoManager = PkgManager.getSelf()
    private val netCore = NetCoreManager.getInstance()

    /**
     * Keyed by AppInfo.pkg from the screen response; replaced wholesale on init and on each screen
     * info change, never edited in place.
     */
    private var screenAppInfos: Map<String, AppInfo> = emptyMap()
    /**
     * Non-null while a status request is in flight; scheduleReport starts nothing new until
     * didReport clears it.
     */
    private var reportTask: ScheduledTask? = null

    /**
     * Latest unconfirmed state per package, so a newer update overwrites an older one. Before init
     * it holds only updates buffered by updateState. After each change it is written to
     * "pkg_pending_report".
     */
    private val pendingReports = HashMap<String, ReportInfo>()
    /**
     * Last state the server accepted per package, persisted as "pkg_last_report"; pending entries
     * equal to it are dropped without a request.
     */
    private val lastReports = HashMap<String, ReportInfo>()
    /**
     * Uptime in ms when the last request was started. The initial -1 means none yet, but because
     * uptime counts from boot, a report in the first 30 s after boot is still delayed.
     */
    private var lastReportTime: Long = -1
    private var delayTask: ScheduledTask? = null

    override fun onInit() {
        if (Logger.isLoggable("package", 3)) {
            Logger.debug("package", null, "PkgReporter~ init...")
        }
        // parseScreenApps runs inside readInitInfo on the db scheduler, but didInited runs on the
        // main scheduler. The screen info response must be non-null here or onInit() throws.
        App.dbLoop.postTask(KotlinClosure1({ this.readInitInfo(it) }, screenManager.getResponse()!!))

    }

    override fun declareDependencies() {
        dependsOn(screenManager, appInfoManager, netCore)
    }

    /**
     * Runs on the db loop; missing cache keys yield empty lists. The screen response is parsed
     * here too, so didInited gets ready data.
     */
    private fun readInitInfo(screenResponse: String) {
        val reports = cacheStore.get("pkg_pending_report", cacheStore.typeOf(ListSerializer(ReportInfo.serializer()))) ?: emptyList()
        val lasts = cacheStore.get("pkg_last_report", cacheStore.typeOf(ListSerializer(ReportInfo.serializer()))) ?: emptyList()
        App.mainLoop.postTask(KotlinClosure3({ apps, pending, last -> didInited(apps, pending, last) }, parseScreenApps(screenResponse), reports, lasts))
    }

    private fun didInited(screenAppInfos: List<AppInfo>, reports: List<ReportInfo>, lasts: List<ReportInfo>) {
        if (Logger.isLoggable("package", 3)) {
            Logger.debug("package", null, "PkgReporter~ didInited, ${screenAppInfos.size} screen apps, ${reports.size} pending report")
        }
        // Updates that arrived before setup are taken out first so the persisted pending list can
        // replace them. They are replayed after markInited() so they follow the normal
        // updateState path.
        val updates = ArrayList(pendingReports.values)
        pendingReports.clear()

        this.screenAppInfos = LinkedHashMap<String, AppInfo>().also {
            for (info in screenAppInfos) {
                it[info.pkg] = info
            }
        }
        for (info in reports) {
            pendingReports[info.pkg] = info
        }
        for (info in lasts) {
            lastReports[info.pkg] = info
        }

        // These three run before the listeners are added, so the first comparison and the first
        // report use the freshly loaded maps.
        reportScreenAppIfNeed("init")
        refreshPendingApps()
        scheduleReport("init", false)
        // deliver app info change
        appInfoManager.addListener(packageListener)
        screenManager.addScreenListener(screenListener)
        // Must precede the replay below, because updateState buffers again while isInited is
        // false.
        markInited()

        for (update in updates) {
            updateState(update.pkg, update.from, update.to, update.state, update.extra)
        }
    }

    /**
     * Fire-and-forget request whose result is ignored. It returns quietly when there is no screen
     * info, but requires client info to be present.
     */
    fun reportState(status: String, desc: String) {
        val screenInfo = screenManager.getScreenInfo() ?: return
        val session = screenInfo.id
        val client = netCore.getClientInfo()!!
        val did = client.did
        ReportUpgradePlanStatusRequest(session, did, status, desc).call(::ignoreCallback, policy = ApiCall.retryPolicy)
    }

    fun updateState(pkg: String, from: String, to: String, state: Int, extra: String) {
        val info = ReportInfo(pkg, from, to, state, extra)
        // 如果初始化完成前，则只缓存一份更新
        if (!isInited) {
            pendingReports[pkg] = info
            return
        }
        // Only pendingReports is checked here, so a state equal to the last confirmed one is
        // queued again. scheduleReport later drops it without a request.
        val latest = pendingReports[pkg]
        // 如果和上次状态一致则不处理
        if (info == latest) {
            return
        }
        val oldInfo = lastReports[pkg]
        if (Logger.isLoggable("ddd", 6)) {
            Logger.error("ddd", null, "reportUpdateState, new:$info, report:${latest}")
        }
        // State 4 without a pending or last error (3) is stored as reported without a request
        if (info.state == 4
            && (latest == null || latest.state != 3)
            && (oldInfo == null || oldInfo.state != 3)
        ) {
            pendingReports.remove(pkg)
            var items = ArrayList(pendingReports.values)
            cacheStore.put("pkg_pending_report", cacheStore.typeOf(ListSerializer(ReportInfo.serializer())), items, null)

            lastReports[pkg] = info
            items = ArrayList(lastReports.values)
            cacheStore.put("pkg_last_report", cacheStore.typeOf(ListSerializer(ReportInfo.serializer())), items, null)
        } else {
            pendingReports[pkg] = info
            val items = ArrayList(pendingReports.values)
            cacheStore.put("pkg_pending_report", cacheStore.typeOf(ListSerializer(ReportInfo.serializer())), items, null)

            // State 3 passes immediately=true, bypassing the 30 s throttle so errors go out at
            // once.
            scheduleReport("state-update-$pkg-${ReportInfo.stateName(state)}-$extra", state == 3)

            // Reports a ROM install for state 4 only when a target version exists: an empty from
            // gives "full", otherwise "diff".
            if (info.state == 4 && info.pkg == "rom") {
                val upgradeType = if (info.from.isEmpty()) "full" else "diff"
                if (info.to.isNotEmpty()) {
                    UmengReporter.getInstance().reportInstallRom("server", upgradeType)
                }
            }
        }
    }

    private val screenListener = object : ScreenListener {
        override fun onScreenInfo(info: ScreenInfo, apiStr: String) {
            // The JSON is parsed on the work scheduler, and the resulting map is applied on the
            // main scheduler.
            App.bgLoop.postTask(KotlinClosure0 { checkScreenAppInfos() })
        }

        override fun onState(state: ScreenState) {
            // do nothing
        }
    }

    /**
     * Any app info change triggers a fresh comparison with the screen list; upgrade and white-list
     * changes are ignored.
     */
    private val packageListener = object : PkgListener {
        override fun onAppInfoChanged(type: Int, change: AppInfo, full: List<AppInfo>) {
            reportScreenAppIfNeed("package change")
        }

        override fun onUpgradeInfoChanged(type: Int, change: UpgradeInfo, full: List<UpgradeInfo>) {}

        override fun onWhiteListChanged(list: PackageList) {}
    }

    /**
     * Marks pending reports as done when the local app already shows the result. The condition
     * reads (version >= to and state 4) or state 3. For example, pending to "2.0" with local "2.1"
     * in state 4 becomes state 4 with empty extra, and local state 3 matches at any version.
     * Packages missing from the local map are skipped.
     */
    private fun refreshPendingApps() {
        val appInfos = appInfoManager.getAppInfoMap()
        // Changes are collected apart and merged afterwards, so pendingReports is not modified
        // while it is being iterated.
        val changes = HashMap<String, ReportInfo>()
        for (report in pendingReports.values) {
            val appInfo = appInfos[report.pkg] ?: continue
            if (Version(appInfo.version) >= Version(report.to) && appInfo.state == 4
                    || appInfo.state == 3) {
                changes[appInfo.pkg] = report.copy(state = 4, extra = "")
            }
        }
        if (changes.isEmpty()) {
            return
        }
        pendingReports.putAll(changes)
        val items = ArrayList(pendingReports.values)
        cacheStore.put("pkg_pending_report", cacheStore.typeOf(ListSerializer(ReportInfo.serializer())), items, null)
        scheduleReport("app-changed", false)
    }

    /**
     * Sends at most one pending report per call. Outside immediate mode it waits until 30 s have
     * passed since the previous start. For example, a last start at 100000 and now 110000 post a
     * retry with a 20000 ms delay.
     */
    private fun scheduleReport(name: String, immediately: Boolean) {
        if (pendingReports.isEmpty() || reportTask != null) {
            return
        }
        val now = SystemClock.uptimeMillis()
        if (now - lastReportTime < 30 * 1000 && !immediately) {
            val delay = 30 * 1000 - (now - lastReportTime)
            delayTask = KotlinClosure2({ reason, immediately -> scheduleReport(reason, immediately) }, "delay-report", false)
                .also {
                    App.mainLoop.postDelayed(it, delay)
                }
            return
        }
        // A request is being sent now, so a queued delayed retry is no longer needed.
        delayTask?.cancel()
        delayTask = null

        lastReportTime = now
        val session = screenManager.getScreenInfo()!!.id
        val did = netCore.getClientInfo()!!.did
        var report: ReportInfo
        // Takes the first entry in HashMap order, which is unspecified. Entries equal to the
        // confirmed one are removed and persisted until a differing entry is found or the map
        // empties.
        while (true) {
            if (pendingReports.isEmpty()) {
                return
            }
            report = pendingReports.values.iterator().next()
            if (lastReports[report.pkg] == report) {
                pendingReports.remove(report.pkg)
                val items = ArrayList(pendingReports.values)
                cacheStore.put("pkg_pending_report", cacheStore.typeOf(ListSerializer(ReportInfo.serializer())), items, null)
            } else {
                break
            }
        }
        if (Logger.isLoggable("package", 3)) {
            Logger.debug("package", null, "PkgReporter~ scheduleReport by $name, pending reports: ${pendingReports.size}")
        }
        reportTask = ReportPackageUpdateStatusRequest(session, did, report).call(
                ::didReport, policy = ApiCall.retryPolicy)
    }

    /**
     * On success the pending entry is removed only if it still equals the result, so a newer
     * update for the same package that came in during the request stays queued. On error nothing
     * changes, and the entry is retried by the recheck below under the throttle.
     */
    private fun didReport(result: ReportInfo?, error: NetCoreException?) {
        reportTask = null
        if (error == null) {
            if (pendingReports[result!!.pkg] == result) {
                pendingReports.remove(result.pkg)
                val items = ArrayList(pendingReports.values)
                cacheStore.put("pkg_pending_report", cacheStore.typeOf(ListSerializer(ReportInfo.serializer())), items, null)
            }
            lastReports[result.pkg] = result
            val items = ArrayList(lastReports.values)
            cacheStore.put("pkg_last_report", cacheStore.typeOf(ListSerializer(ReportInfo.serializer())), items, null)
        }
        scheduleReport("recheck-after-request", false)
    }

    /**
     * Runs on the bg loop; a null response leaves the current map untouched.
     */
    private fun checkScreenAppInfos() {
        val screenResponse = ScreenManager.getInstance().getResponse() ?: return
        val appInfos = parseScreenApps(screenResponse).associate { it.pkg to it }
        App.mainLoop.postTask(KotlinClosure1({ this.screenAppInfoChanged(it) }, appInfos))
    }

    private fun ignoreCallback(result: Boolean?, error: NetCoreException?) {
    }

    private fun screenAppInfoChanged(appInfos: Map<String, AppInfo>) {
        this.screenAppInfos = appInfos
        reportScreenAppIfNeed("screen-info-changed")
    }

    /**
     * Reads only the first element of "data", taking its "app_info" object and then the
     * "other_info" array entries. Any parse failure yields an empty list.
     */
    private fun parseScreenApps(screenResponse: String): List<AppInfo> {
        if (screenResponse.isEmpty()) {
            return emptyList()
        }
        try {
            val data = JSONObject(screenResponse)
            val screens = data.optJSONArray("data") ?: return emptyList()
            // multi screen ???
            val screenInfo = screens.optJSONObject(0) ?: return emptyList()

            val appInfoObj = screenInfo.optJSONObject("app_info") ?: return emptyList()
            val appInfos = ArrayList<AppInfo>()
            val appInfo = parseAppInfo(appInfoObj)
            if (appInfo != null) {
                appInfos.add(appInfo)
            }
            parseArray(appInfoObj.optJSONArray("other_info"), appInfos) { parseAppInfo(it) }

            return appInfos
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        return emptyList()
    }

    private fun parseAppInfo(data: JSONObject): AppInfo? {
        // Entries without "boundle_id" are skipped. The AppInfo always gets 1 as its fourth
        // argument.
        val pkg = data.optString("boundle_id", null) ?: return null
        val version = data.optString("version") ?: ""
        val name = data.optString("name") ?: ""
        // 2: not installed, 4: installed
        val state = if (version == "not-install" || version.isEmpty() || version == "notInstalled") {
            2
        } else {
            4
        }
        return AppInfo(pkg, name, version, 1, state)
    }

    /**
     * Outside the "com.dorsazo.server" process, only the local entry for the current process name
     * is compared. getValue throws if that entry is missing.
     */
    private fun reportScreenAppIfNeed(source: String) {
        screenManager.getScreenInfo() ?: return
        var localInfos: Map<String, AppInfo> = appInfoManager.getAppInfoMap()
        if (DeviceUtils.processName() != "com.dorsazo.server") {
            localInfos = mapOf(DeviceUtils.processName() to localInfos.getValue(DeviceUtils.processName()))
        }

        // For example, local {a: 4 "1.0"} against server {a: 4 "1.1"} gives an empty set, and 0 !=
        // 1, so the local list is sent.
        val matching = collectMatchingKeys(localInfos, screenAppInfos)
        // The caller skips reporting when the agreeing keys number exactly the server entries and
        // include every local key. For
        // example, local {a: 4 "1.0"} and server {a: 4 "1.0"} give {a}, size 1 == 1, so nothing is
        // sent.
        if (matching.size == screenAppInfos.size && matching.containsAll(localInfos.keys)) {
            return
        }

        if (Logger.isLoggable("package", 3)) {
            Logger.debug("package", null, "PkgReporter~ reportScreenAppIfNeed by $source, ${localInfos.size} app infos.")
        }
        // Only keys outside the matching set are logged, showing just the disagreements.
        if (Logger.isLoggable("report", 6)) {
            Logger.error("report", null, "PkgReporter -----------Local infos-----------")
            localInfos.forEach { (key, value) ->
                if (key !in matching) {
                    Logger.error("report", null, "$key -> $value")
                }
            }
            Logger.error("report", null, "PkgReporter -----------Server infos-----------")
            screenAppInfos.forEach { (key, value) ->
                if (key !in matching) {
                    Logger.error("report", null, "$key -> $value")
                }
            }
        }

        // Pushes the whole local map, not only the differing keys, and then refreshes the disk
        // monitor.
        ScreenInfoReporter.instance.setApps(localInfos)
        DiskMonitor.instance.refresh()
    }

    companion object {
        /**
         * The set holds keys where both sides agree: local not installed (2) and
         * server absent or not installed, or local state 4 or 3 and server installed (4) with an
         * equal version. Server-only keys are added when their package name is empty or their
         * state is 2.
         */
        private fun collectMatchingKeys(local: Map<String, AppInfo>, server: Map<String, AppInfo>): HashSet<String> {
            val set = HashSet<String>()
            // Works on a copy so that removing each local key leaves only server-only entries for
            // the second loop.
            val tmp = HashMap(server)
            for (e in local) {
                val app1 = e.value
                val app2 = tmp.remove(e.key)
                if (app1.state == 2 && (app2 == null || app2.state == 2)) {
                    set.add(e.key)
                }
                if ((app1.state == 4 || app1.state == 3) && app2 != null
                        && app2.state == 4 && app1.version == app2.version) {
                    set.add(e.key)
                }
            }
            // Server entries left here had no local counterpart. Those already matched are
            // skipped, and entries with a non-empty pkg and a state other than 2 stay out of the
            // set.
            for (e in tmp) {
                if (e.key in set) {
                    continue
                }
                if (e.value.pkg.isNotEmpty() && e.value.state != 2) {
                    continue
                }
                set.add(e.key)
            }
            return set
        }
    }

}
