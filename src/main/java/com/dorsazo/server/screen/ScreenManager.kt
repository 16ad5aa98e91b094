/*
 * Keeps this device's screen record and its config in step with the server and acts on them: it
 * caches both in SettingsStore, tells listeners, downloads default media, opens a bind UI, rotates
 * the display and sets volume. On start, onInit has initImpl read the cached values on the file
 * loop, and didInited applies them on the main loop before checking the server. Fetches are gated
 * by dispatch versions and by a dirty flag plus an in-flight task per kind. Results land in
 * didGotScreenInfo and didGotConfigInfo, which persist, notify and chain the next check. IM
 * messages, network changes and two shell commands feed the same check paths.
 */
package com.dorsazo.server.screen

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.Process
import android.util.Log
import ashy.earl.app.App
import com.dorsazo.server.app.BaseService
import ashy.earl.app.Module
import ashy.earl.api.ApiCallback
import ashy.earl.task.NullaryTask as KotlinClosure0
import ashy.earl.task.UnaryTask as KotlinClosure1
import ashy.earl.task.BinaryTask as KotlinClosure2
import ashy.earl.task.QuinaryTask as KotlinClosure5
import ashy.earl.task.ScheduledTask
import ashy.earl.task.Tracker as TaskTracker
import ashy.earl.retry.DeviceUtils
import ashy.earl.retry.Logger
import ashy.earl.retry.NetworkMonitor
import ashy.earl.retry.ObserverList
import ashy.earl.downloader.Downloader
import ashy.earl.downloader.data.Resource
import ashy.earl.magicshell.client.MagicShellClient as MagicShell
import ashy.earl.magicshell.client.PackageModule
import ashy.earl.magicshell.client.DisplayClient as RotateModule
import ashy.earl.magicshell.client.Shell as ShellModule
import com.dorsazo.client.MsgHandler as MsgListener
import com.dorsazo.client.DefaultImListener
import com.dorsazo.data.ConfigInfo
import com.dorsazo.data.ScreenState as DeviceState
import com.dorsazo.data.DispatchVersion
import com.dorsazo.data.ScreenInfo
import com.dorsazo.dispatch.VersionChangeListener
import com.dorsazo.netcore.ApiCall as NetApi
import com.dorsazo.netcore.NetCore
import com.dorsazo.netcore.ApiException as NetCoreException
import com.dorsazo.network.Version
import com.dorsazo.remoteprop.RemotePropLoader
import com.dorsazo.screen.ConfigListener
import com.dorsazo.screen.ScreenListener
import com.dorsazo.server.api.PkgManager
import com.dorsazo.server.app.AppServer
import com.dorsazo.server.app.ServerBootstrap
import com.dorsazo.server.client.SettingsStore
import com.dorsazo.server.dispatch.DispatchManager
import com.dorsazo.server.im.ImManager
import com.dorsazo.server.netcore.NetCoreManager
import com.dorsazo.server.monitor.DiskMonitor
import com.dorsazo.server.network.ShellCommand
import com.dorsazo.server.network.MockMsgHandler as ShellServer
import java.io.File
import java.net.NetworkInterface
import java.util.ArrayList
import java.util.Enumeration
import java.util.HashMap
import java.util.Locale
import org.json.JSONObject

/**
 * A single instance, built lazily by getInstance. Its init block reads App.context and builds the
 * rotation table, so App must be ready before the first getInstance call, and a bad rotation table
 * makes that call throw.
 */
class ScreenManager private constructor() : BaseService() {
    companion object {
        private val SELF by lazy { ScreenManager() }
        /**
         * Models listed here make canRotate return false, so rotateScreen never reaches a rotation
         * impl or the display module on them.
         */
        private val NO_ROTATE_MODELS = arrayOf("BAOFENG_TV MST_6A358")
        /**
         * On these models rotateScreen skips canRotate and only rotates through a matched
         * mRotateImpl, while canRotate itself reports false.
         */
        private val FIXED_ROTATE_MODELS = arrayOf("dorsazo-ms358-01", "ZL-ZNPQ200-MW9")
        @JvmField
        val isSt3288Device = arrayOf("st-tx3288-abs-00").contains(Build.MODEL)

        @JvmStatic
        fun getInstance() = SELF
    }

    private val imManager = ImManager.getInstance()
    private val packageManager: PackageManager
    private val dispatchManager = DispatchManager.getInstance()
    private val settingsStore = SettingsStore.getInstance()
    /**
     * Holds the downloaded default content and is also handed to the downloader's config;
     * checkDataChanged deletes any file in it that current config does not name, unless the name
     * ends in "tmp".
     */
    private val configDir: File

    /**
     * Memo of url to target file, so each url's two md5 hashes are computed once; it is only
     * touched under buildContentFile's lock.
     */
    private val contentFiles = HashMap<String, File>()
    /**
     * Maps a url to a stable file name in configDir, so the download, openContent and the config
     * report all agree on the path for a given url.
     */
    @Synchronized
    private fun buildContentFile(url: String): File {
        contentFiles[url]?.let { return it }
        // Splits at length / 2 with integer division, so for a 21-character url the first hash
        // covers characters 0 to 9 and the second covers 10 to 20. The locale passed to format has
        // no effect on plain %s.
        val pre = DeviceUtils.md5(url.substring(0, url.length / 2))
        val post = DeviceUtils.md5(url.substring(url.length / 2))
        val real = String.format(Locale.CHINA, "%s-%s", pre, post)

        val value = File(configDir, real)
        contentFiles[url] = value
        return value
    }

    /**
     * Returns a read-only descriptor only once the file for this url is on disk, and null
     * otherwise. It never starts a download; checkDataChanged does that.
     */
    @Synchronized
    fun openContent(url: String): ParcelFileDescriptor? {
        val real = buildContentFile(url)
        return if (real.exists()) {
            ParcelFileDescriptor.open(real, ParcelFileDescriptor.MODE_READ_ONLY)
        } else {
            null
        }
    }

    /**
     * Maps url to pending download. checkDataChanged adds entries, and the listener built in init
     * removes them on success or final failure. The "config" shell command reads it to report
     * "downloading".
     */
    private val downloadTasks = HashMap<String, Downloader.PendingRequest>()
    private val downloadListener: Downloader.Listener
    private val downloader: Downloader

    private val screenListeners = ObserverList<ScreenListener>()
    private val configListeners = ObserverList<ConfigListener>()

    /**
     * The raw server response last accepted. didGotScreenInfo compares a new response with it to
     * drop repeats, and applyInitVolume parses it for the initial volume.
     */
    private var responseJson: String? = null
    @Synchronized
    fun getResponse() = responseJson

    private var screenInfo: ScreenInfo? = null
    @Synchronized
    fun getScreenInfo() = screenInfo

    private var mConfigInfo: ConfigInfo? = null
    @Synchronized
    fun getConfigInfo() = mConfigInfo

    /**
     * Given a starting value in init, either "initing" or "network-error" depending on
     * connectivity at construction.
     */
    private var mFetchState: DeviceState
    @Synchronized
    fun getFetchState() = mFetchState

    /**
     * Set in onInit and compared with the cached screenInfo.envToken in didInited. Reading it
     * before onInit throws, because it is lateinit.
     */
    private lateinit var mEnvToken: String

    /**
     * Must run on the main thread, which is asserted. The lock covers only the compare-and-set, so
     * listeners run outside it. Setting an equal state returns early, and listeners are not called
     * again.
     */
    fun setFetchState(stat: DeviceState) {
        DeviceUtils.assertMainThread()
        synchronized(this) {
            if (stat == mFetchState) return
            mFetchState = stat
        }
        for (l in screenListeners) {
            l.onState(stat)
        }
        // Entering "registering" opens the bind UI right away.
        if (stat.status == "registering") {
            openUnbindUi()
        }
    }

    /** Starts the module, which registers its shell commands ("screen", "config"). */
    fun registerCommands() = start()

    /**
     * Registers the "screen" and "config" shell commands, declares the two modules this one
     * depends on and hooks dispatch events. Dispatch init triggers a screen check, and each
     * version change drives both the screen check and the config check.
     */
    override fun declareDependencies() {
        object : ShellCommand("screen", "Check screen state", arrayOf()) {
            override fun run(context: ShellServer.RunContext, argv: Array<out String>?) {
                // Any argument switches the command into override mode, and the parsed -f value,
                // possibly null, goes to changeSupportRotate on the main loop.
                if (!argv.isNullOrEmpty()) {
                    val support = ShellCommand.Args(argv).flag("-f", null)

                    App.mainLoop.postTask(KotlinClosure2(this@ScreenManager::changeSupportRotate, support, context))
                    return
                }

                // With no arguments the command only prints a report: the screen record, the fetch
                // state, an override banner when one is set, and every registered rotation impl.
                val builder = StringBuilder()
                builder.append("-------- screen info -------\n")
                builder.append(screenInfo).append("\n")
                builder.append("-------- fetch state -------\n")
                builder.append(mFetchState).append("\n")
                builder.append("-------- screen rotate impls -------\n")
                supportRotate?.let {
                    builder.append("\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\n")
                    builder.append("!!! This screen changed force support rotate settings[$it] !!!\n")
                    builder.append("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\n\n")
                }
                // rotateImpls holds every registered impl, not only the matched one, so this lists
                // all of them.
                rotateImpls.forEach { (_, impl) ->
                    builder.append(impl.deviceName).append(" -> ").append(impl.describe()).append("\n")
                }
                context.print(builder.toString())
            }
        }.let { ShellServer.getInstance().register(it) }

        object : ShellCommand("config", "Check config info", arrayOf()) {
            override fun run(context: ShellServer.RunContext, argv: Array<out String>?) {
                val info = mConfigInfo
                if (info == null) {
                    context.print("\nNo config found!")
                    return
                }

                val builder = StringBuilder()
                builder.append("\n")
                builder.append("Found ").append(info.configs.size)
                        .append(" configs, version: ").append(info.version).append("\n")
                info.configs.forEach { (key, json) ->
                    builder.append(key).append(":\n")
                    builder.append(json).append("\n")
                }

                // For each of the five default_play keys, reports the downloaded size,
                // "downloading" when a task is tracked, or "missing!!!". It uses the same
                // url-to-file mapping as checkDataChanged.
                info.get("default_play")?.let(::JSONObject)?.let { json ->
                    val contentState = { key: String ->
                        val url = json.optString(key)
                        if (url == null) "not exist"
                        else {
                            val real = buildContentFile(url)
                            if (real.exists()) {
                                DeviceUtils.formatSize(real.length())
                            } else {
                                if (downloadTasks[url] != null) "downloading" else "missing!!!"
                            }
                        }
                    }

                    builder.append("------- Default content state ------\n")
                    builder.append("image-h :").append(contentState("img_url_h")).append("\n")
                    builder.append("image-v :").append(contentState("img_url_v")).append("\n")
                    builder.append("video-h :").append(contentState("video_url_h")).append("\n")
                    builder.append("video-v :").append(contentState("video_url_v")).append("\n")
                    builder.append("video-vr:").append(contentState("video_url_v1")).append("\n")
                }

                context.print(builder.toString())
            }
        }.let { ShellServer.getInstance().register(it) }

        // Declares the bootstrap and NetCore modules as dependencies; onInit later reads the first
        // env's token from NetCoreManager.
        dependsOn(ServerBootstrap.instance(), NetCoreManager.getInstance())
        dispatchManager.addInitListener(dispatchInitListener)
        dispatchManager.addListener(dispatchVersionListener)
    }

    /**
     * Reads the env token, moves the disk read to the file loop and sets "initing" at once.
     * markInited is only called at the end of didInited, so init completes after the cached state
     * has been applied.
     */
    override fun onInit() {
        "ScreenManager~ init...".screenD()
        mEnvToken = NetCoreManager.getInstance().firstEnv.envToken

        App.fileLoop.postTask(KotlinClosure0(::initImpl))
        setFetchState(DeviceState("initing"))
    }

    /**
     * A one-way flag, set the first time a screen record is available, whether cached or fetched.
     * It keeps onRegistered's setup from running twice.
     */
    private var deviceRegistered = false
    private fun isDeviceRegistered() = deviceRegistered
    private fun markDeviceRegistered() {
        deviceRegistered = true
    }

    /**
     * Runs its body once. It starts the disk monitor, shows the bind UI if needed, rotates,
     * applies the initial volume on the bg loop and attaches the IM handlers. Because it runs
     * once, the handlers are never added twice.
     */
    private fun onRegistered() {
        if (!isDeviceRegistered()) {
            markDeviceRegistered()
            DiskMonitor.instance.start()
            openUnbindUi()
            rotateScreen()

            App.bgLoop.postTask(KotlinClosure0(::applyInitVolume))
            imManager.addMsgHandler(msgListener)
            imManager.addListener(imStateListener)
        }
    }

    /**
     * Reads data[0].deploy_info.curr_volume from the cached response and applies it as a
     * percentage of the music stream's maximum. A missing level or -1 leaves the volume alone. It
     * runs on the bg loop, and any exception is printed and swallowed.
     */
    private fun applyInitVolume() {
        try {
            val json = responseJson ?: return
            val dataList = JSONObject(json).optJSONArray("data") ?: return
            val data = dataList.optJSONObject(0) ?: return
            val deployInfo = data.optJSONObject("deploy_info") ?: return
            val volume = deployInfo.optInt("curr_volume", -1)
            if (volume != -1) {
                val audio = App.context
                        .getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // Integer scaling, for example curr_volume 40 with a maximum of 15 gives 40 * 15 /
                // 100 = 6. Unlike applyVolume, it passes no flags, so no volume UI is shown.
                val realVolume = volume * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, realVolume, 0)
                "ScreenManager~ applyInitVolume: $realVolume".screenD()
            }
        } catch (e :Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Runs on the file loop and reads all five cached values before posting them together to the
     * main loop.
     */
    private fun initImpl() {
        try {
            val jsonResponse = settingsStore["screen_string"]
            val screenInfo = settingsStore.get("screen_info", settingsStore.typeOf(ScreenInfo.serializer()))
            val lanIp = settingsStore["screen_lan_ip"]
            // The override is stored as text. A missing or empty value becomes null, meaning no
            // override; "true" becomes true; any other text becomes false.
            val supportRotate = settingsStore["screen_force_support_rotate"]?.takeIf { it.isNotEmpty() }?.let {
                it == "true"
            }
            val configInfo = settingsStore.get("screen_config_info", settingsStore.typeOf(ConfigInfo.serializer()))

            App.mainLoop.postTask(KotlinClosure5(::didInited,
                    jsonResponse, screenInfo, lanIp, supportRotate, configInfo))
        } catch (e: Throwable) {
            e.printStackTrace()
            // If any cached value cannot be read, the process kills itself rather than continuing
            // with partial state.
            Process.killProcess(Process.myPid())
        }
    }

    /**
     * Runs on the main loop. Cached config is applied first, then the cached screen record is
     * checked against the current env, then the fetch state is set.
     */
    private fun didInited(jsonResponse: String?, screenInfo: ScreenInfo?,
                          lanIp: String?, supportRotate: Boolean?, configInfo: ConfigInfo?) {
        // Cached config reaches listeners, and checkDataChanged resumes any missing downloads,
        // before any server call.
        if (configInfo != null) {
            this@ScreenManager.mConfigInfo = configInfo
            configListeners.forEach {
                it.onConfigInfo(configInfo)
            }
            checkDataChanged()
        }

        // check env changed
        if (screenInfo != null) {
            // When the env token changed, the cached record belongs to another environment. It is
            // discarded, a placeholder is set, the state becomes "registering" and a fetch with id
            // 0 starts at once. This branch returns early, so scheduleScreenCheck and the config
            // check are skipped here.
            if (screenInfo.envToken != mEnvToken) {
                "ScreenManager~ didInited, env changed: ${screenInfo.envToken} -> $mEnvToken".screenW()

                // Removes both cached screen keys, so the next start does not find the stale
                // record.
                settingsStore.remove("screen_string", "screen_info")
                this@ScreenManager.screenInfo = ScreenInfo.empty()
                // The placeholder has one empty data element, so code that reads data[0] finds an
                // empty object instead of failing.
                this@ScreenManager.responseJson = "{\"data\":[{}]}"

                setFetchState(DeviceState("registering"))
                screenListeners.forEach {
                    it.onScreenInfo(ScreenInfo.empty(), "{\"data\":[{}]}")
                }

                // Storing the task makes checkScreenInfo skip a second fetch while this one is
                // pending.
                screenInfoTask = ScreenInfoFetcher(0L).call(
                        ApiCallback(::didGotScreenInfo), App.apiLoop, NetApi.retryPolicy)
                openUnbindUi()
                App.bgLoop.postTask(KotlinClosure0(::checkLanip))
                NetworkMonitor.getInstance().addListener(networkListener)
                markInited()
                return
            }
        }

        // init fetch state
        if (screenInfo != null) {
            // Relies on screen_string being present whenever screen_info is; didGotScreenInfo
            // writes both together, and a missing string would throw here.
            this@ScreenManager.responseJson = jsonResponse!!
            this@ScreenManager.screenInfo = screenInfo
            this@ScreenManager.mLanIp = lanIp ?: ""
            this@ScreenManager.supportRotate = supportRotate
            "ScreenManager~ didInited: $screenInfo".screenD()

            screenListeners.forEach {
                it.onScreenInfo(screenInfo, jsonResponse)
            }
            // A cached record counts as a registered device, so the one-time setup runs without
            // waiting for the server.
            setFetchState(DeviceState("ok"))
            onRegistered()
        } else {
            this@ScreenManager.screenInfo = ScreenInfo.empty()
            this@ScreenManager.responseJson = "{\"data\":[{}]}"
            setFetchState(DeviceState("registering"))
            openUnbindUi()
        }

        // The screen check may fetch at once. The config check only marks config dirty until a
        // non-zero screen id exists.
        scheduleScreenCheck("init-check")
        handleConfigInfo("init-check")
        App.bgLoop.postTask(KotlinClosure0(::checkLanip))
        // Both exits from didInited register the network listener and call markInited, so each
        // happens once per start.
        NetworkMonitor.getInstance().addListener(networkListener)
        markInited()
    }

    /**
     * Runs on the bg loop and picks one non-loopback address, preferring interfaces whose names
     * start with "eth". Each interface gives at most one address, because of the break. A later
     * interface of the same kind overwrites an earlier one, so the last matching interface wins.
     */
    private fun checkLanip() {
        var eth0Ip = ""
        var sthIp = ""

        // If the interfaces cannot be listed, nothing is posted and mLanIp keeps its value.
        val interfaces: Enumeration<NetworkInterface> = try {
            NetworkInterface.getNetworkInterfaces()
        } catch (e: Throwable) {
            e.printStackTrace()
            return
        }
        for (netInterface in interfaces) {
            val addresses = netInterface.inetAddresses
            while (addresses.hasMoreElements()) {
                val inetAddress = addresses.nextElement()
                if (!inetAddress.isLoopbackAddress) {
                    // IPv4 text is at most 15 characters, so this filter only skips longer forms
                    // such as lengthy IPv6 addresses.
                    if (inetAddress.hostAddress.length > 24) {
                        continue
                    }
                    if (netInterface.name.startsWith("eth")) {
                        eth0Ip = inetAddress.hostAddress
                        break
                    } else {
                        sthIp = inetAddress.hostAddress
                        break
                    }
                }
            }
        }

        // When nothing is found, an empty string is still posted, which clears an earlier address
        // in didGotLanIp.
        if (eth0Ip.isNotEmpty()) {
            App.mainLoop.postTask(KotlinClosure1(::didGotLanIp, eth0Ip))
        } else if (sthIp.isNotEmpty()) {
            App.mainLoop.postTask(KotlinClosure1(::didGotLanIp, sthIp))
        } else {
            App.mainLoop.postTask(KotlinClosure1(::didGotLanIp, ""))
        }
    }

    /**
     * Runs on the main loop. It only reports to ScreenInfoReporter when the address actually
     * changes, so the initial "" followed by an empty result reports nothing.
     */
    private fun didGotLanIp(lanIp: String) {
        if (mLanIp == lanIp) return

        "ScreenManager~ didGotLanIp, lan ip changed: $mLanIp -> $lanIp".appW()
        mLanIp = lanIp
        ScreenInfoReporter.instance.setIp(lanIp)
    }

    /**
     * Calls scheduleScreenCheck on the caller's thread, while onUidChanged first posts the check
     * to the main loop.
     */
    fun reportAppInfo() {
        scheduleScreenCheck("app-info-report")
    }

    fun onUidChanged() {
        App.mainLoop.postTask(KotlinClosure0 {
            scheduleScreenCheck("uid-changed")
        })
    }

    /**
     * Remembers that screen dispatch versioning was active, so the moment it turns off triggers
     * exactly one recheck.
     */
    private var screenDispatchPending = false
    /**
     * When dispatch has a positive get_screen_info version, a check is scheduled only if the
     * record is missing or older. For example, cached versionLong 7 against dispatch 9 schedules
     * one, and 9 against 9 does not. When the version disappears or drops to 0 or below after
     * being positive, one "dispatch-disable" check runs.
     */
    private fun onDispatchVersion(version: DispatchVersion) {
        val dispatchVersion = version.get("get_screen_info")
        if (dispatchVersion != null && dispatchVersion.version > 0) {
            screenDispatchPending = true

            val screen = this@ScreenManager.screenInfo
            if (screen == null || screen.versionLong < dispatchVersion.version) {
                scheduleScreenCheck("dispatch-change[${screen?.versionLong}-vs-${dispatchVersion.version}")
            }
        } else if (screenDispatchPending) {
            screenDispatchPending = false
            scheduleScreenCheck("dispatch-disable")
        }
    }

    /**
     * checkScreenInfo reuses this reason after each fetch completes.
     */
    private var lastReason = ""
    /**
     * The dirty flag stays set while a fetch is in flight, so didGotScreenInfo's recheck picks up
     * triggers that arrived in the meantime.
     */
    private fun scheduleScreenCheck(reason: String) {
        screenInfoDirty = true
        lastReason = reason
        checkScreenInfo(reason)
    }

    private var screenInfoTask: ScheduledTask? = null
    private var screenInfoDirty = false
    /**
     * At most one fetch is in flight. Without a record, or with id 0, it fetches with id 0 without
     * consulting dispatch and leaves the dirty flag set, so the recheck in didGotScreenInfo can
     * start another fetch.
     */
    private fun checkScreenInfo(reason: String) {
        if (screenInfoTask == null && screenInfoDirty) {
            Log.e("ScreenManager", "checkScreenInfo: $reason - $screenInfo")
            val screen = screenInfo
            if (screen == null || screen.id == 0L) {
                "ScreenManager~ checkScreenInfo for reason: $reason".screenD()
                screenInfoTask = ScreenInfoFetcher(0L).call(
                        ApiCallback(::didGotScreenInfo), App.apiLoop, NetApi.retryPolicy)
                return
            }

            // With no dispatch version yet, it waits and stays dirty; the dispatch init listener
            // schedules another check later.
            val version = dispatchManager.getVersion() ?: return
            val screenVersion = version.get("get_screen_info")
            // Skips the fetch when the cached version is already at or above the dispatch version,
            // and keeps the dirty flag. With no get_screen_info entry in dispatch, it always
            // fetches.
            if (screenVersion != null && screen.versionLong >= screenVersion.version) return
            screenInfoDirty = false
            "ScreenManager~ checkScreenInfo for reason: $reason".screenD()
            screenInfoTask = ScreenInfoFetcher(screenInfo?.id ?: 0L).call(
                    ApiCallback(::didGotScreenInfo), App.apiLoop, NetApi.retryPolicy)
        }
    }

    /**
     * Clears the in-flight task first, so later checks can start a new fetch. An error leaves all
     * state as it was until the next trigger.
     */
    private fun didGotScreenInfo(result: ScreenInfoFetcher.ScreenRst?, error: NetCoreException?) {
        "ScreenManager~ didGotScreenInfo".screenD()

        screenInfoTask = null
        if (error != null) {
            "ScreenManager~ didGotScreenInfo error".screenW(error)
            return
        }

        // An identical raw response stops here, so no recheck, config check, rotation or UI update
        // follows.
        if (responseJson == result!!.string) return

        // Sends a fire-and-forget bind or unbind report whenever the bind flag differs from the
        // cached one. That includes the first fetch, where there is no cached record and the
        // comparison is against null.
        if (result.screenInfo.bind != screenInfo?.bind) {
            val bind = if (result.screenInfo.bind) "bind" else "unbind"
            ScreenBindRequest(result.screenInfo.key, bind)
                    .call(null, policy = NetApi.requestPool)
        }
        screenInfo = result.screenInfo
        responseJson = result.string
        // The server's lan IP replaces the locally detected one and is persisted along with the
        // record.
        this.mLanIp = result.lanIp

        // These three keys are what initImpl reads back on the next start.
        settingsStore.put("screen_string", result.string)
        settingsStore.put("screen_info", settingsStore.typeOf(ScreenInfo.serializer()), result.screenInfo)
        settingsStore.put("screen_lan_ip", mLanIp)

        screenListeners.forEach {
            it.onScreenInfo(result.screenInfo, result.string)
        }
        setFetchState(DeviceState("ok"))

        if (!isDeviceRegistered()) {
            onRegistered()
        }

        // Rechecks with the last reason in case newer triggers came in during the fetch, then
        // checks config, since a non-zero screen id may now exist.
        checkScreenInfo(lastReason)
        checkConfigInfo("got-screen-info")

        openUnbindUi()
        rotateScreen()
    }

    /**
     * Plays the same role for config as screenDispatchPending does for the screen record.
     */
    private var configDispatchPending = false
    private fun onDispatchVersionConfig(version: DispatchVersion) {
        val dispatchVersion = version.get("get_ds_func_config_info")
        if (dispatchVersion != null && dispatchVersion.version > 0) {
            configDispatchPending = true

            val config = this@ScreenManager.mConfigInfo
            // The cached config version is compared with the config dispatch version here, and a
            // config check is forced only when the cached config is missing or behind.
            if (config == null || config.version < dispatchVersion.version) {
                configInfoDirty = true
                checkConfigInfo("dispatch-change[${config?.version}-vs-${dispatchVersion.version}")
            }
        } else if (configDispatchPending) {
            // Turning config dispatch off forces one fetch by setting the dirty flag before
            // checking.
            configDispatchPending = false
            configInfoDirty = true
            checkConfigInfo("dispatch-disable")
        }
    }

    /**
     * Marks config dirty and checks it; the IM "ds_func_config_ch" message and didInited come
     * through here.
     */
    private fun handleConfigInfo(reason: String) {
        configInfoDirty = true
        checkConfigInfo(reason)
    }

    private var configInfoTask: ScheduledTask? = null
    private var configInfoDirty = false
    /**
     * Does nothing until a non-zero screen id exists. The dirty flag then stays set, so the
     * "got-screen-info" call after the first record arrives can act on it.
     */
    private fun checkConfigInfo(reason: String) {
        val screenId = screenInfo?.id
        if (screenId != null && screenId != 0L) {
            if (configInfoTask == null && configInfoDirty) {
                Log.e("ScreenManager", "checkConfigInfo: $reason - $mConfigInfo")
                val configInfo = mConfigInfo
                // With no cached config, it fetches without consulting dispatch.
                if (configInfo == null) {
                    configInfoDirty = false
                    "ScreenManager~ checkConfigInfo for reason: $reason".screenD()
                    configInfoTask = ConfigInfoRequest(screenId).call(
                            ApiCallback(::didGotConfigInfo), App.apiLoop, NetApi.retryPolicy)
                    return
                }

                // With no dispatch version it does nothing and stays dirty. It fetches when
                // dispatch has no config entry or the cached version is older; for example, cached
                // 3 against dispatch 5 fetches, while 5 against 5 does not and stays dirty.
                dispatchManager.getVersion()?.let { version ->
                    val configVersion = version.get("get_ds_func_config_info")
                    if (configVersion == null || configInfo.version < configVersion.version) {
                        configInfoDirty = false
                        "ScreenManager~ checkConfigInfo for reason: $reason".screenD()
                        configInfoTask = ConfigInfoRequest(screenId).call(
                                ApiCallback(::didGotConfigInfo), App.apiLoop, NetApi.retryPolicy)
                    }
                }
            }
        }
    }

    /**
     * Clears the in-flight task first. Errors and null results change nothing. A result not equal
     * to the current config is stored, sent to listeners and rechecked, and its media downloads
     * are reconciled.
     */
    private fun didGotConfigInfo(result: ConfigInfo?, error: NetCoreException?) {
        "ScreenManager~ didGotConfigInfo".screenD()

        configInfoTask = null

        if (error != null) {
            "ScreenManager~ didGotConfigInfo error".screenW(error)
            return
        }

        if (result != null && mConfigInfo != result) {
            mConfigInfo = result
            settingsStore.put("screen_config_info", settingsStore.typeOf(ConfigInfo.serializer()), result)
            configListeners.forEach {
                it.onConfigInfo(result)
            }
            // Triggers that set the dirty flag during the fetch are served here.
            checkConfigInfo("recheck")
            checkDataChanged()
        }
    }

    /**
     * Only http and https urls count, so the empty string that optString gives for a missing key
     * is not downloaded.
     */
    private fun isHttpUrl(url: String?) = url != null
            && (url.startsWith("http://") || url.startsWith("https://"))

    /**
     * Brings configDir in line with the config's default_play urls. It starts downloads for files
     * that are missing and untracked, deletes files no url needs, and cancels tracked downloads
     * that are no longer wanted.
     */
    private fun checkDataChanged() {
        val configInfo = mConfigInfo ?: return
        val downloads = ArrayList<String>()
        configInfo.get("default_play")?.let(::JSONObject)?.let { json ->
            json.optString("img_url_h").let {
                if (isHttpUrl(it)) downloads.add(it)
            }
            json.optString("img_url_v").let {
                if (isHttpUrl(it)) downloads.add(it)
            }
            json.optString("video_url_h").let {
                if (isHttpUrl(it)) downloads.add(it)
            }
            json.optString("video_url_v").let {
                if (isHttpUrl(it)) downloads.add(it)
            }
            json.optString("video_url_v1").let {
                if (isHttpUrl(it)) downloads.add(it)
            }
        }

        // A copy of the tracked downloads. Each url still wanted is removed from it, so what
        // remains afterwards is cancelled.
        val obsoleteTask = HashMap(downloadTasks)

        val usingFiles = ArrayList<File>()
        for (url in downloads) {
            val real = buildContentFile(url)
            usingFiles.add(real)

            // A missing file that is already tracked keeps its task and starts no new one. If the
            // file already exists, remove is skipped because of short-circuit evaluation, so a
            // leftover task for that url is cancelled below.
            if (!real.exists() && obsoleteTask.remove(url) == null) {
                val task = downloader.load(Downloader.Request(url, real, ""), downloadListener)
                downloadTasks[url] = task
            }
        }

        // delete un-used resource
        configDir.listFiles()?.let { files ->
            if (files.isNotEmpty()) {
                for (file in files) {
                    if (!file.name.endsWith("tmp") && !usingFiles.contains(file)) {
                        file.delete()
                        "ScreenManager~ clear up delete: $file".screenD()
                    }
                }
            }
        }

        obsoleteTask.forEach { (_, task) ->
            downloader.cancel(task)
        }
    }

    /**
     * Returns null when the package is not installed, and callers treat null as absent.
     */
    private fun getVersionName(manager: PackageManager, pkg: String): String? {
        try {
            return manager.getPackageInfo(pkg, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            // Ignore
        }
        return null
    }

    /**
     * The pending delayed check, so a new openUnbindUi call replaces it instead of stacking
     * another.
     */
    private var unbindCheckTask: ScheduledTask? = null
    /**
     * With a launch package at version 2.198.0 or later, it does not start a UI itself. It
     * schedules checkUnbindUiOpened in 30 seconds, and that check posts back here while the UI is
     * not showing, so it keeps polling until the screen is bound or the UI is seen. Older setups
     * launch at once.
     */
    private fun openUnbindUi() {
        val mgr = App.context.packageManager
        val launchVersion = getVersionName(mgr, "com.dorsazo.launch")
        if (launchVersion != null && Version(launchVersion) >= Version("2.198.0")) {
            unbindCheckTask?.cancel()
            unbindCheckTask = App.bgLoop.postTaskDelayed(
                    KotlinClosure0(::checkUnbindUiOpened),
                    30 * 1000L)
            return
        }

        launchUnbindUi()
    }

    /**
     * Goes on when the state is "registering", or when a record exists and is unbound. For
     * example, state "ok" with bind false goes on, while state "ok" with no record returns. It
     * then tries the installed apps in order: launch above 2.0.0, then step-by-step, then the
     * bind-screen app.
     */
    private fun launchUnbindUi() {
        val screen = screenInfo
        if (mFetchState.status != "registering"
                && (screen == null || screen.bind)) {
            return
        }

        val context = App.context
        val packageManager = context.packageManager
        val launchVersion = getVersionName(packageManager, "com.dorsazo.launch")
        val stepVersion = getVersionName(packageManager, "com.settings.stepbystep")
        val bindScreenVersion = getVersionName(packageManager, "com.dorsazo.bindscreenapp")
        // Starts the activity both through the intent and through shell am start, ignores errors
        // from either, and checks after one second.
        if (launchVersion != null && Version(launchVersion) > Version("2.0.0")) {
            val intent = Intent()
            intent.setClassName("com.dorsazo.launch",
                    "com.dorsazo.stepbysteplibrary.activity.BindScreenActivity")
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            try {
                "ScreenManager~ open unbind ui(new launcher:$launchVersion)...".screenE()
                context.startActivity(intent)
                ShellModule.exec("am start "
                        + "com.dorsazo.launch/"
                        + "com.dorsazo.stepbysteplibrary.activity.BindScreenActivity")
            } catch (e: Throwable) {}

            "ScreenManager~ checkUnbindUiOpened - 1".screenE()
            App.bgLoop.postTaskDelayed(KotlinClosure0(::checkUnbindUiOpened), 1000L)
        } else if (stepVersion != null) {
            // Step-by-step at 1.1.36 or older opens an activity and is checked after one second.
            // Newer versions get a service through the shell, only when the shell is connected,
            // and no follow-up check.
            if (Version(stepVersion) <= Version("1.1.36")) {
                val intent = Intent()
                intent.setClassName("com.settings.stepbystep",
                        "com.settings.stepbystep.activity.BindScreenActivity")
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                try {
                    "ScreenManager~ open unbind ui(old step:$stepVersion)...".screenE()
                    context.startActivity(intent)
                    if (MagicShell.getInstance().state == MagicShell.STATE_CONNECTED) {
                        ShellModule.exec("am start com.settings.stepbystep/.activity.BindScreenActivity")
                    }
                } catch (e: Throwable) {
                }

                "ScreenManager~ checkUnbindUiOpened - 2".screenE()
                App.bgLoop.postTaskDelayed(KotlinClosure0(::checkUnbindUiOpened), 1000L)
            } else {
                "ScreenManager~ open unbind ui(new step:$stepVersion)...".screenE()
                if (MagicShell.getInstance().state == MagicShell.STATE_CONNECTED) {
                    ShellModule.exec("am startservice com.settings.stepbystep/com.dorsazo.stepbystep.activity.BindScreenService")
                }
            }
        } else if (bindScreenVersion != null) {
            try {
                // Returns without starting anything when the package has no launch intent.
                val bindIntent = this.packageManager.getLaunchIntentForPackage("com.dorsazo.bindscreenapp")
                        ?: return

                "ScreenManager~ open unbind ui(tmp bind ui:$bindScreenVersion)...".screenE()
                context.startActivity(bindIntent)
            } catch (e: Throwable) {
            }
        } else {
            "ScreenManager~ No unbind ui found!".screenE()
        }
    }

    /**
     * Stops once the record is bound, while a settings app is on top, or when the bind activity is
     * found either by top class name or in dumpsys output. Otherwise it posts openUnbindUi to the
     * main loop, which keeps the retry loop going. An empty task list ends the loop.
     */
    private fun checkUnbindUiOpened() {
        val screen = screenInfo
        if (screen != null && screen.bind) {
            // already binded
            return
        }

        val am = App.context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningTasks = am.getRunningTasks(1)
        if (runningTasks != null && runningTasks.isNotEmpty()) {
            val taskInfo = runningTasks[0]
            val filter = setOf("com.dorsazo.settings", "com.android.settings")
            if (filter.contains(taskInfo.topActivity!!.packageName)) {
                "ScreenManager~ checkUnbindUiOpened: in settings.".screenD()
                return
            }

            if (taskInfo.topActivity!!.className.contains("BindScreenActivity")) {
                "ScreenManager~ checkUnbindUiOpened: opened(am)!".screenD()
                return
            }

            val topActivity = ShellModule.run("dumpsys activity top")
            if (topActivity != null && topActivity.contains("BindScreenActivity")) {
                "ScreenManager~ checkUnbindUiOpened: opened(shell)!".screenD()
                return
            }
            "ScreenManager~ unbind ui not open, try again...".screenW()
            App.mainLoop.postTask(KotlinClosure0(::openUnbindUi))
        }
    }

    /**
     * Refreshes the quirks before reading them. Fixed-rotation models rotate only through a
     * matched impl. Others must pass canRotate, then use the matched impl or fall back to the
     * display module.
     */
    private fun rotateScreen() {
        ScreenQuirks.refresh()
        val screenInfo = screenInfo ?: return
        if (FIXED_ROTATE_MODELS.contains(Build.MODEL)) {
            mRotateImpl?.rotate(screenInfo.orientation)
            return
        }

        if (!canRotate()) return

        mRotateImpl?.let {
            it.rotate(screenInfo.orientation)
        } ?: run {
            // screen orientation -> display rotation index
            val r = when (screenInfo.orientation) {
                // For example, orientation 2 sets rotation 3 and orientation 4 sets rotation 1;
                // any unlisted orientation sets rotation 0.
                2 -> 3
                3 -> 2
                4 -> 1
                else -> 0
            }
            RotateModule.getInstance().setRotation(r)
            "ScreenManager~ rotateScreen[normal] to: ${ScreenInfo.orientationToString(screenInfo.orientation)}".screenD()
        }
    }

    /**
     * The shell override for rotation support: null means no override, otherwise canRotate returns
     * this value. It is persisted as "", "true" or "false", the text initImpl reads back.
     */
    private var supportRotate: Boolean? = null
    /**
     * Does nothing when the value is unchanged. It persists the new value, then, if a screen
     * record exists, sends an edit request; when that finishes it clears the player's data if the
     * player is installed, and 15 seconds later sends a "dev:screenshot" mock message. It does not
     * call rotateScreen.
     */
    @Synchronized
    private fun changeSupportRotate(support: Boolean?, context: ShellServer.RunContext) {
        if (supportRotate == support) return

        "ScreenManager~ changeSupportRotate: $supportRotate -> $support".screenE()
        context.print("Change support rotate: $supportRotate -> $support")

        supportRotate = support
        val value = when {
            support == null -> ""
            support -> "true"
            else -> "false"
        }
        settingsStore.put("screen_force_support_rotate", value, null)

        val screenInfo = screenInfo ?: return
        ScreenEditRequest(screenInfo, "")
                .call(ApiCallback { _, error ->
                    context.print("edit server screen state finish(e:$error)...")
                    val mgr = App.context.packageManager
                    val playerVersion = getVersionName(mgr, "com.dorsazo.player")
                    if (playerVersion == null) {
                        context.print("Player not install, skip clear data.")
                        App.mainLoop.postTaskDelayed(
                                KotlinClosure2(ShellServer.getInstance()::handleMockMsg, context.target, "dev:screenshot"),
                                15 * 1000L)
                    } else {
                        PackageModule.getInstance().clearData("com.dorsazo.player", object : PackageModule.ClearListener {
                            override fun onCleared(pkg: String, succeeded: Boolean) {
                                context.print("Player data cleared.")
                                App.mainLoop.postTaskDelayed(
                                        KotlinClosure2(ShellServer.getInstance()::handleMockMsg, context.target, "dev:screenshot"),
                                        15 * 1000L)
                            }
                        }, 0)
                    }
                })
    }

    /**
     * The first matching rule wins: a process other than the server gives false, special models
     * give false, the override comes next, disabled quirks give false, and a matched impl gives
     * true. Otherwise the remote prop decides, defaulting to false. For example, an override of
     * false beats a matched impl.
     */
    @Synchronized
    fun canRotate(): Boolean {
        if (DeviceUtils.processName() != "com.dorsazo.server") {
            return false
        }

        val isSpecialDevice = NO_ROTATE_MODELS.contains(Build.MODEL) || FIXED_ROTATE_MODELS.contains(Build.MODEL)
        if (isSpecialDevice) return false

        if (supportRotate != null) {
            return supportRotate!!
        }

        if (ScreenQuirks.rotateDisabled()) return false

        if (mRotateImpl != null) return true
        return RemotePropLoader.getInstance().getProp()?.propSupportRotate ?: false
    }

    /**
     * Does nothing when no AppServer instance exists; otherwise it posts the update to the main
     * loop.
     */
    fun setCsId(csId: String) {
        val server = AppServer.instance() ?: return
        App.mainLoop.postTask(KotlinClosure1(server::updateCsId, csId))
    }

    /**
     * Empty until a local address is detected or the server sends one; didGotLanIp compares
     * against it to report only changes.
     */
    private var mLanIp = ""

    private val msgListener: MsgListener
    private val imStateListener: DefaultImListener
    private val networkListener: NetworkMonitor.NetworkListener
    private val dispatchInitListener: Module.InitListener
    private val dispatchVersionListener: VersionChangeListener

    /**
     * Returns true when this class handles the command. Unparsable messages return false, and
     * unknown commands go to AppServer, or false when there is none.
     */
    private fun handleMessage(target: String, msg: String): Boolean {
        val info = imManager.parseJsonMsg(msg) ?: return false
        val cmd = info.optString("cmd") ?: return false

        val server = AppServer.instance()

        when (cmd) {
            "change_volume" ->
                applyVolume(target, info.optInt("volume", 50))
            "ds_func_config_ch" ->
                handleConfigInfo("im-$cmd")
            "start", "stop", "bind_switch", "screen_power_tm_changed",
            "smart_beacon_changed" ->
                scheduleScreenCheck("im-$cmd")
            "screen_attr_changed" ->
                return applyVolumeArgs(target, info)
            "vs_index_debug" ->
                showVsNumber(target, info.optInt("index", 0))
            "start_autodebug" ->
                startAutoDebug(target)
            else -> return server?.handle(target, info) ?: false
        }

        return true
    }

    /**
     * Only a connect event re-reads the address; the interface name and type are ignored.
     */
    private fun scheduleLanIpCheck(connected: Boolean, name: String?, typeName: String?) {
        if (connected) {
            App.bgLoop.postTask(KotlinClosure0(::checkLanip))
        }
    }

    /**
     * The finally block schedules a screen check even when args or curr_volume are missing; the
     * method then returns false. For example, args {"curr_volume":30} applies 30 and returns true.
     */
    private fun applyVolumeArgs(target: String, msg: JSONObject): Boolean {
        try {
            val args = msg.optJSONObject("args") ?: return false
            val curVolume = args.optInt("curr_volume", -1)
            if (curVolume == -1) return false

            applyVolume(target, curVolume)
        } finally {
            scheduleScreenCheck("im-" + msg.optString("cmd"))
        }
        return true
    }

    /**
     * Scales a percentage to the stream's range; the default of 50 with a maximum of 15 gives 7.
     * FLAG_SHOW_UI makes the system volume panel appear.
     */
    private fun applyVolume(target: String, volume: Int) {
        "ScreenManager~ imChangeVolume by $target, index:$volume".screenD()
        val audio = App.context.getSystemService(
                Context.AUDIO_SERVICE) as AudioManager
        val realVolume = volume * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, realVolume, AudioManager.FLAG_SHOW_UI)
    }

    /**
     * Starts the number service of step-by-step when its app info type is 4, and the launch
     * package's service otherwise.
     */
    private fun showVsNumber(target: String, number: Int) {
        "ScreenManager~ imVsDebug by $target, index:$number".screenD()
        val intent = Intent()
        val appInfo = PkgManager.getSelf().getAppInfo("com.settings.stepbystep")
        if (appInfo != null && appInfo.type == 4) {
            intent.setClassName("com.settings.stepbystep",
                    "com.dorsazo.stepbystep.activity.ShowNumberService")
        } else {
            intent.setClassName("com.dorsazo.launch",
                    "com.dorsazo.stepbysteplibrary.activity.ShowNumberService")
        }
        intent.putExtra("number", number)
        App.context.startService(intent)
    }

    /**
     * Does nothing when the package has no launch intent; a failure to start it is logged, not
     * thrown.
     */
    private fun startAutoDebug(target: String) {
        val context = App.context
        val packageManager = context.packageManager
        val intent = packageManager.getLaunchIntentForPackage("com.dorsazo.autodebug")
                ?: return

        try {
            "ScreenManager~ imStartAutoDebug by $target".screenD()
            context.startActivity(intent)
        } catch (e: Throwable) {
            "ScreenManager~ imStartAutoDebug error: $e".screenE()
        }
    }

    fun addScreenListener(listener: ScreenListener): Boolean {
        return screenListeners.add(listener)
    }

    fun addConfigListener(listener: ConfigListener): Boolean {
        return configListeners.add(listener)
    }

    /**
     * Every registered rotation impl keyed by device name; init rejects duplicate names, and the
     * "screen" command lists them all.
     */
    private val rotateImpls = HashMap<String, RotationDevice>()
    /**
     * The single impl whose matches() returned true during init, or null when none did.
     */
    private var mRotateImpl: RotationDevice? = null

    /**
     * packageManager and configDir are set before the downloader, because its config needs
     * configDir. mFetchState has no initializer, so it is set here.
     */
    init {
        val context = App.context
        packageManager = context.packageManager
        configDir = File(context.filesDir, "config")

        downloader = Downloader()
        downloader.configure(Downloader.Config(1, configDir, "config") {
            NetCore.getNetCore().getOkHttp()
        })
        downloadListener = object : Downloader.DefaultListener() {
            // Stops tracking the url and tells config listeners it is ready under the
            // "extra_default_downloaded" key.
            override fun onFinished(request: Downloader.Request, resource: Resource, tracker: TaskTracker) {
                downloadTasks.remove(request.url)

                configListeners.forEach {
                    it.onKeyValue("extra_default_downloaded", request.url)
                }
            }

            // A task that will retry stays tracked, so checkDataChanged does not start a
            // duplicate; only a final failure removes it.
            override fun onFailed(request: Downloader.Request, error: Throwable, willRetry: Boolean, tracker: TaskTracker) {
                if (!willRetry) {
                    downloadTasks.remove(request.url)
                    "ScreenManager~ onError, request: $request, error:$error".screenE()
                }
            }
        }
        msgListener = MsgListener { target, msg -> handleMessage(target, msg) }
        imStateListener = object : DefaultImListener() {
            override fun onStateChanged(event: Int) {
                // Only event 5 triggers a screen check; other events are ignored.
                if (event == 5) {
                    scheduleScreenCheck("im-online")
                }
            }
        }
        networkListener = NetworkMonitor.NetworkListener { connected, name, typeName ->
            scheduleLanIpCheck(connected, name, typeName)
        }
        dispatchInitListener = Module.InitListener { scheduleScreenCheck("dispatch-init") }
        dispatchVersionListener = VersionChangeListener { version ->
            onDispatchVersion(version)
            onDispatchVersionConfig(version)
        }
        mFetchState = DeviceState(
                if (NetworkMonitor.getInstance().isConnected()) "initing"
                else "network-error")

        // Two impls with the same device name, or more than one matching impl, throw
        // IllegalArgumentException and make construction fail.
        RotationDevice.getAll().forEach { rotateImpl ->
            val exists = rotateImpls[rotateImpl.deviceName]
            if (exists != null) {
                throw IllegalArgumentException("${rotateImpl.deviceName} " +
                        "already register")
            }
            rotateImpls[rotateImpl.deviceName] = rotateImpl

            if (rotateImpl.matches()) {
                if (mRotateImpl != null) {
                    throw IllegalArgumentException("Rotate use $mRotateImpl and $rotateImpl")
                }
                mRotateImpl = rotateImpl
            }
        }
    }
}

/**
 * Logs under the "screen" tag only when that tag is loggable at the level paired with Logger.d.
 */
private fun String.screenD() {
    if (Logger.isLoggable("screen", 3)) Logger.d("screen", null, this)
}

/**
 * Same as screenD but at the warn level, with an optional throwable attached.
 */
private fun String.screenW(tr: Throwable? = null) {
    if (Logger.isLoggable("screen", 5)) Logger.w("screen", tr, this)
}

private fun String.screenE() {
    if (Logger.isLoggable("screen", 6)) Logger.e("screen", null, this)
}

/**
 * Unlike the others, logs under the "app" tag; didGotLanIp uses it.
 */
private fun String.appW() {
    if (Logger.isLoggable("app", 5)) Logger.w("app", null, this)
}
