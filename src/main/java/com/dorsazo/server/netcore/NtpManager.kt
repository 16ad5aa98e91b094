/*
 * Keeps the device clock and time zone in line with network sources. Init loads a cached
 * TimezoneInfo from storage, then hooks shell-connection state, time and zone change broadcasts,
 * and network changes. Each of these can start a clock sync (SyncTimeTask on the "ntp" scheduler)
 * or a zone lookup (IpTimezoneProvider). A successful sync is kept in syncInfo, written to the
 * clock when it drifts, and released to awaitSyncInfo callers through a latch. Every sync result,
 * good or failed, queues the next attempt two hours later on the main loop, and a debug "ntp"
 * command prints state or forces both lookups.
 */
package com.dorsazo.server.netcore

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.ConditionVariable
import android.text.TextUtils
import ashy.earl.app.App
import ashy.earl.app.Module as AppModule
import ashy.earl.task.NullaryTask as KotlinClosure0
import ashy.earl.api.ApiCallback
import ashy.earl.task.Scheduler as MessageLoop
import ashy.earl.task.ScheduledTask as Task
import ashy.earl.retry.Logger as L
import ashy.earl.retry.NetworkMonitor as NetworkChangeHelper
import ashy.earl.retry.ObserverList
import ashy.earl.magicshell.client.MagicShellClient
import ashy.earl.magicshell.client.SystemPropertiesClient as SystemProps
import ashy.earl.magicshell.client.AlarmClient as TimeController
import com.dorsazo.data.TimeSyncInfo
import com.dorsazo.data.TimezoneInfo
import com.dorsazo.netcore.ApiCall as NetApi
import com.dorsazo.netcore.ApiException as NetCoreException
import com.dorsazo.netcore.NetCore as NetEngine
import com.dorsazo.server.network.ShellCommand as DebugCommand
import com.dorsazo.server.network.MockMsgHandler as DebugManager
import com.dorsazo.server.report.ReportManager
import com.dorsazo.server.client.SettingsStore as KvStore
import com.dorsazo.network.NetworkUtils2
import com.dorsazo.util.Utils
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs

/**
 * Reached only through instance, because the constructor is private.
 */
class NtpManager private constructor() : AppModule() {
    companion object {
        val instance: NtpManager
            get() = SELF

        /**
         * Built on the first read of instance; Kotlin's default lazy is synchronized, so
         * concurrent first reads share one object.
         */
        private val SELF: NtpManager by lazy { NtpManager() }
    }

    /**
     * maybeSync passes this scheduler to SyncTimeTask calls.
     */
    private val ntpTask: MessageLoop = MessageLoop.create("ntp")

    private val listeners = ObserverList<TimeSyncListener>()

    private val networkMonitor = NetworkChangeHelper.getInstance()

    private val storage = KvStore.getInstance()

    /**
     * Set by syncAction; didGotTimezone replies to it once and then clears it, so only a finished
     * zone lookup answers the debug command.
     */
    private var commandContext: DebugManager.RunContext? = null

    /**
     * Starts closed and is opened after the first successful sync, never closed again, so later
     * awaitSyncInfo calls return at once.
     */
    private val syncLatch = ConditionVariable(false)

    private var timezoneInfo = TimezoneInfo.emptyInstance
    /**
     * timezoneCall and syncCall are non-null while a request is in flight and block duplicate
     * requests; maybeSyncTask is the pending delayed resync.
     */
    private var timezoneCall: Task? = null
    private var syncInfo: TimeSyncInfo? = null
    private var syncCall: Task? = null
    private var maybeSyncTask: Task? = null

    /**
     * Blocks the caller up to timeout milliseconds for the first sync; returns null if the latch
     * is still closed when the wait ends.
     */
    fun awaitSyncInfo(timeout: Long): TimeSyncInfo? {
        return if (syncLatch.block(timeout)) {
            syncInfo
        } else {
            null
        }
    }

    /**
     * Non-blocking; null until a sync has succeeded.
     */
    fun getSyncInfo(): TimeSyncInfo? {
        return syncInfo
    }


    /**
     * The cached zone is read synchronously and handed to didInit with no error, and didInit then
     * registers the listeners.
     */
    override fun onInit() {
        if (L.isLoggable("ntp", 3)) {
            L.d("ntp", null, "NtpManager~ init...")
        }
        storage.apply {
            didInit(get("ntp_time_zone_info", typeOf(TimezoneInfo.serializer())), null)
        }

        // No arguments replies with debugInfo; "--sync" posts syncAction to the main loop; any
        // other arguments are ignored.
        DebugManager.getInstance().register(object : DebugCommand("ntp", "Ntp info & sync") {
            override fun run(context: DebugManager.RunContext, args: Array<out String>?) {
                if (args == null || args.isEmpty()) {
                    DebugCommand.reply(context, debugInfo, 2000)
                    return
                }
                if (!DebugCommand.Args(args).hasOption("--sync")) {
                    return
                }
                App.mainLoop.postTask(KotlinClosure0 {
                    syncAction(context)
                })
            }
        })
    }

    /**
     * Clearing the token defeats the same-network check in fetchTimezone and forces a new lookup.
     * If fetchTimezone returns early, nothing replies until a later lookup completes.
     */
    private fun syncAction(context: DebugManager.RunContext) {
        maybeSync()
        timezoneInfo = timezoneInfo.copy(networkToken = "")
        fetchTimezone()
        context.print("Start sync time & time zone...")
        commandContext = context
    }

    /**
     * Both paths end in registerListeners; a null result falls back to the empty zone info.
     */
    private fun didInit(info: TimezoneInfo?, error: Throwable?) {
        if (error != null) {
            error.printStackTrace()
            registerListeners()
            return
        }
        timezoneInfo = info ?: TimezoneInfo.emptyInstance
        registerListeners()
    }

    /**
     * Runs once: isInited guards entry and markInited is called last. A clock sync starts before
     * the broadcast receiver and the zone lookup are set up.
     */
    private fun registerListeners() {
        if (isInited) {
            return
        }
        MagicShellClient.stateObservable().add(configListener)
        maybeSync()
        IntentFilter().let {
            it.addAction(Intent.ACTION_TIME_CHANGED)
            it.addAction(Intent.ACTION_TIMEZONE_CHANGED)
            App.context.registerReceiver(timeChangeReceiver, it)
        }

        fetchTimezone()
        networkMonitor.addListener(networkListener)
        markInited()
    }

    /**
     * Skipped when offline, when a lookup is in flight, or when no cell location is known.
     */
    private fun fetchTimezone() {
        if (!networkMonitor.isConnected() || timezoneCall != null) {
            return
        }

        val position = Utils.getNetworkLocation(App.context)
        if (position === Utils.NetworkLocation.empty()) {
            return
        }
        // For example mcc 460, mnc 1, cellId 4321 gives "460_1_4321".
        val networkToken = "${position.mcc}_${position.mnc}_${position.cellId}"
        val sysZone = SystemProps.get("persist.sys.timezone")
        // Same network and a timezone id is already set: nothing to look up.
        if (networkToken == timezoneInfo.networkToken && sysZone.contains("/")) {
            return
        }
        // The token is stored before the request completes. After a failure it is cleared, so the
        // same network is looked up again.
        timezoneInfo = timezoneInfo.copy(networkToken = networkToken)
        // Kept until didGotTimezone clears it, so repeated triggers are ignored meanwhile; the
        // call is made with App.bgLoop and the shared retry policy.
        timezoneCall = IpTimezoneProvider(networkToken)
                .call(ApiCallback(::didGotTimezone),
                        App.bgLoop,
                        NetApi.retryPolicy)
    }

    /**
     * On success the whole info, token included, is replaced by the result, saved, and applied
     * before the debug reply.
     */
    private fun didGotTimezone(info: TimezoneInfo?, error: NetCoreException?) {
        timezoneCall = null
        if (error != null) {
            error.printStackTrace()
            timezoneInfo = timezoneInfo.copy(networkToken = "")
            return
        }
        timezoneInfo = info!!
        storage.apply {
            put(
                    "ntp_time_zone_info",
                    typeOf(TimezoneInfo.serializer()),
                    info,
                    null
            )
        }
        refreshTimezone()
        commandContext?.let {
            DebugCommand.reply(it, debugInfo, 2000)
        }
        commandContext = null
    }

    /**
     * Does nothing while a sync is in flight; otherwise it drops any queued retry, so at most one
     * delayed sync is pending.
     */
    private fun maybeSync() {
        if (syncCall != null) {
            return
        }
        maybeSyncTask?.cancel()
        maybeSyncTask = null
        syncCall = SyncTimeTask()
                .call(ApiCallback(::didSyncTime),
                        ntpTask,
                        NetApi.retryPolicy)
    }

    private class SyncTimeTask : NetApi<TimeSyncInfo>("sync-time") {
        override fun doExecute(engine: NetEngine): TimeSyncInfo {
            return engine.getNetworkTime(10000)
        }
    }

    /**
     * The failure path queues a retry after 1000 * 3600 * 2 = 7,200,000 ms and leaves the latch
     * closed.
     */
    private fun didSyncTime(info: TimeSyncInfo?, error: NetCoreException?) {
        syncCall = null
        if (error != null) {
            val msg = "NtpManager~ didSyncTime error: $error"
            if (L.isLoggable("ntp", 6)) {
                L.e("ntp", error, msg)
            }
            maybeSyncTask?.cancel()
            maybeSyncTask = App.mainLoop.postTaskDelayed(KotlinClosure0(::maybeSync), 1000L * 3600 * 2)
            return
        }
        // The clock is set before the latch opens, so waiters resume after the time is applied.
        syncInfo = info!!
        applySyncedTime()
        syncLatch.open()
        maybeSyncTask?.cancel()
        // Sync again in two hours.
        maybeSyncTask = App.mainLoop.postTaskDelayed(KotlinClosure0(::maybeSync), 1000L * 3600 * 2)
    }

    /**
     * Writes the clock only when it is 3000 ms or more from the synced time: system 10,000 vs
     * synced 12,500 differs by 2,500 and is skipped; 14,000 differs by 4,000 and is set. Listeners
     * hear only of real changes.
     */
    private fun applySyncedTime() {
        val info = syncInfo ?: return
        val now = info.now()
        if (abs(System.currentTimeMillis() - now) < 3000) {
            val msg = "NtpManager~ no need set time: ${info.toDebugLog()}"
            if (L.isLoggable("ntp", 2)) {
                L.v("ntp", null, msg)
            }
            return
        }
        val msg = "NtpManager~ set time to ${info.toDebugLog()}"
        if (L.isLoggable("ntp", 3)) {
            L.d("ntp", null, msg)
        }
        TimeController.getInstance().setTime(info.now())

        listeners.forEach {
            it.onTimeSync(info)
        }
    }

    /**
     * Both branches of the loop break, so only the first entry of zoneInfos is examined: if it
     * matches the current zone nothing happens, otherwise it is set.
     */
    private fun refreshTimezone() {
        val info = timezoneInfo
        if (info.zoneInfos.isEmpty()) {
            return
        }
        val sysZone = SystemProps.get("persist.sys.timezone")

        for (zone in info.zoneInfos) {
            if (sysZone == zone.timezone) {
                break
            }
            val msg = "NtpManager~ set timezone to ${zone.timezone} from $zone"
            if (L.isLoggable("ntp", 3)) {
                L.d("ntp", null, msg)
            }
            TimeController.getInstance().setTimeZone(zone.timezone)
            break
        }
    }

    /**
     * Each time the shell client reports connected, the stored time and zone are applied again.
     */
    private val configListener = MagicShellClient.StateListener { state ->
        if (state == MagicShellClient.STATE_CONNECTED) {
            applySyncedTime()
            refreshTimezone()
        }
    }

    /**
     * Every network change retries the zone lookup; the clock sync is retried here only until the
     * first success, after which the two-hour cycle takes over.
     */
    private val networkListener = NetworkChangeHelper.NetworkListener { _, _, _ ->
        fetchTimezone()
        if (syncInfo == null) {
            maybeSync()
        }
    }

    /**
     * Reacts to clock or zone changes made elsewhere on the device; empty or other actions are
     * ignored.
     */
    private val timeChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (TextUtils.isEmpty(action)) {
                return
            }
            if (Intent.ACTION_TIME_CHANGED == action || Intent.ACTION_TIMEZONE_CHANGED == action) {
                val msg = "NtpManager~ time changed - action:$action"
                if (L.isLoggable("ntp", 5)) {
                    L.w("ntp", null, msg)
                }
                checkResync()
            }
        }
    }

    /**
     * Returns if no sync has succeeded yet, and reapplies the synced time only when drift reaches
     * 3000 ms.
     */
    private fun checkResync() {
        val info = syncInfo ?: return
        val now = info.now()
        if (abs(System.currentTimeMillis() - now) < 3000) {
            return
        }
        applySyncedTime()
    }

    /**
     * offset is in milliseconds: 19,800,000 gives 5 hours and 30 minutes, "UTC+05:30"; -18,000,000
     * gives "UTC-05:00". A fixed locale keeps the digits independent of the device locale.
     */
    private fun formatUtcOffset(offset: Int): String {
        val hh = 60 * 60 * 1000L
        val absOffset = abs(offset).toLong()
        val hh2 = absOffset / hh
        val mm2 = absOffset % hh / (60 * 1000)
        return if (offset >= 0) {
            java.lang.String.format(Locale.CHINA, "UTC+%02d:%02d", hh2, mm2)
        } else {
            java.lang.String.format(Locale.CHINA, "UTC-%02d:%02d", hh2, mm2)
        }
    }

    /**
     * Same arithmetic with a "DST" prefix; 3,600,000 gives "DST+01:00".
     */
    private fun formatDstOffset(offset: Int): String {
        val hh = 60 * 60 * 1000L
        val absOffset = abs(offset).toLong()
        val hh2 = absOffset / hh
        val mm2 = absOffset % hh / (60 * 1000)
        return if (offset >= 0) {
            java.lang.String.format(Locale.CHINA, "DST+%02d:%02d", hh2, mm2)
        } else {
            java.lang.String.format(Locale.CHINA, "DST-%02d:%02d", hh2, mm2)
        }
    }

    /**
     * Built on each read: a sync section (or a not-synced marker), then the network token and one
     * line per zone entry.
     */
    private val debugInfo: String
        get() {
            val info = syncInfo
            val result = StringBuilder()
            if (info == null) {
                result.append("\n---ntp not sync---\n")
            } else {
                val tz = Calendar.getInstance().timeZone
                result.append("\n---ntp info")
                        .append('(')
                        .append("Synced ").append(ReportManager.formatUptime(info.syncUptime))
                        .append(')')
                        .append("---\n")
                val dateStr = NetworkUtils2.formatTime(info.now())
                result.append("Time: ").append(dateStr).append(" ")
                        .append(tz.getID())
                        .append("|")
                        .append(tz.displayName)
                        .append("|")
                        .append(formatUtcOffset(tz.rawOffset))
                        .append("|")
                        .append(formatDstOffset(tz.dstSavings))
                        .append("\n")
                        .append("Accuracy: ").append(info.rtt).append(" ms")
                        .append("\n")
                        .append("Source: ").append(info.url)
                        .append("\n")
            }

            val zoneInfo = timezoneInfo
            result.append("---time zone---\n")
            result
                    .append("Network: ").append(zoneInfo.networkToken)
            zoneInfo.zoneInfos.forEach {
                result
                        .append("\n").append(it.source).append("=> ").append(it.location)
                        .append(", ").append(it.timezone)
                        .append(", ").append(it.lat).append(",").append(it.lon)
            }

            return result.toString()
        }
}
