/*
 * Switches the device to a named server environment by requesting a ROM for it, downloading that
 * ROM and installing it, and reports each stage to registered StateLogger listeners. A switch
 * starts from either the "env-switch" shell command or a "do_env_switch" server message, and both
 * schedule switchEnv on the main loop. switchEnv cancels any work in progress, sets envName and
 * sends SwitchEnvRequest. onRequestResult then builds romInfo and starts a download, whose
 * onFinished records the file path and calls startInstall. envName marks an active switch: empty
 * means idle, and cancel clears it along with the request, download and installer handles.
 */
package com.dorsazo.server.api

import android.os.Build
import ashy.earl.api.ApiCallback
import ashy.earl.app.App
import com.dorsazo.server.app.BaseService
import ashy.earl.retry.Logger
import ashy.earl.retry.ObserverList
import ashy.earl.retry.DeviceUtils as ThreadUtils
import ashy.earl.task.NullaryTask
import ashy.earl.task.ScheduledTask as Task
import ashy.earl.task.Tracker
import ashy.earl.downloader.Downloader
import ashy.earl.downloader.HttpLoader
import ashy.earl.downloader.HttpStatusException
import ashy.earl.downloader.data.Resource
import com.dorsazo.client.ImClient
import com.dorsazo.client.MsgHandler
import com.dorsazo.data.AppUpdateInfos
import com.dorsazo.data.UpgradeInfo
import com.dorsazo.pkg.Logger as StateLogger
import com.dorsazo.netcore.ApiCall
import com.dorsazo.netcore.ApiException
import com.dorsazo.netcore.NetCore
import com.dorsazo.server.im.ImManager
import com.dorsazo.server.netcore.NetCoreManager
import com.dorsazo.server.network.MockMsgHandler
import com.dorsazo.server.network.ShellCommand
import java.io.File
import okhttp3.OkHttpClient

/**
 * A single instance exists, reached through the companion's instance property.
 */
class EnvSwitchManager private constructor() : BaseService() {
    private val listeners = ObserverList<StateLogger>()
    private val envSwitchDir: File
    private val downloader: Downloader
    /**
     * Target environment of the switch in progress, or empty when idle; it is also the first
     * argument of every listener log call.
     */
    private var envName = ""
    private var pendingRequest: Task? = null
    private var downloadTask: Downloader.PendingRequest? = null
    private var romInfo: UpgradeInfo? = null
    private val downloadListener: Downloader.Listener
    private var installer: PkgInstaller? = null
    private val installListener: PkgInstaller.Listener

    init {
        // Downloads are stored under the app's files directory, and the OkHttp client is taken
        // from NetCore whenever the factory runs.
        envSwitchDir = File(App.context.filesDir, "env-switch")
        downloader = Downloader()
        downloader.configure(
            Downloader.Config(
                1, envSwitchDir, "env-switch"
            ) { createOkHttp() }
        )
        downloadListener = object : Downloader.Listener {
            override fun onStarted(req: Downloader.Request) {
                Logger.d("EnvSwitch", "onStart: $req")
            }

            override fun onProgress(req: Downloader.Request, current: Long, total: Long) {
                Logger.d("EnvSwitch", "onProgress: $req, $current/$total")
                // Listeners receive progress as "current/total", for example "512/2048".
                dispatchState("downloading", "$current/$total")
            }

            override fun onFailed(
                req: Downloader.Request,
                error: Throwable,
                willRetry: Boolean,
                tracker: Tracker
            ) {
                Logger.e("EnvSwitch", error, "onError: $req")
                // Failures map to error-rom-broken, error-api or error-unknow; envName and
                // downloadTask are left as they are.
                if (error is HttpLoader.Md5MismatchException) {
                    dispatchError("rom-broken", error.message ?: "")
                } else if (error is HttpStatusException) {
                    dispatchError("api", error.message ?: "")
                } else {
                    dispatchError("unknow", error.message ?: "")
                }
            }

            override fun onFinished(
                req: Downloader.Request,
                resource: Resource, tracker: Tracker
            ) {
                Logger.d("EnvSwitch", "onFinish: $req")
                // The downloaded file's path is written into the UpgradeInfo that PkgInstaller
                // will receive.
                romInfo?.apply {
                    path = resource.path
                }
                // An empty envName means cancel ran during the download, so nothing is installed.
                if (envName.isNotEmpty()) {
                    startInstall()
                }
            }
        }

        installListener = object : PkgInstaller.Listener {
            override fun onError(e: PkgInstaller.InstallException) {
                e.printStackTrace()
                // A null installer means cancel or an earlier error already ran, so later errors
                // are dropped. Clearing it before dispatch ensures only the first error is
                // reported.
                if (installer == null) return
                installer = null
                dispatchError("install", e.message ?: "")
            }

            override fun onSuccess() {
                // Success is reported as an error-unknow state, not as a completion state.
                dispatchError("unknow", "Should not in install-ok-when-install-rom")
            }

            override fun onProgress(msg: String) {
                // Progress is ignored after cancel or an error.
                if (installer == null) return
                dispatchState("installing", msg)
            }
        }
    }

    override fun onInit() {
        MockMsgHandler.getInstance().register(
            object : ShellCommand("env-switch", "", arrayOf()) {
                override fun run(context: MockMsgHandler.RunContext, args: Array<out String>?) {
                    // With no arguments, the command only lists the available env names, or prints
                    // an error when no env info exists.
                    if (args == null || args.isEmpty()) {
                        val envInfo = NetCoreManager.getInstance().getEnvInfo()
                        if (envInfo == null) {
                            context.print("Error::No env found!")
                        } else {
                            context.print(
                                "Support envs:\n" +
                                        envInfo.envList.joinToString(
                                            "\n",
                                            transform = { it.nameEn })
                            )
                        }
                        return
                    }
                    val env = args[0]
                    // The target is compared with nameEn of the first env; a matching name changes
                    // nothing.
                    val currEnv = NetCoreManager.getInstance().firstEnv.nameEn
                    if (currEnv == env) {
                        context.print("Same env:$env")
                        return
                    }
                    Logger.d("EnvSwitch", "Switch env: $currEnv -> $env")
                    context.print("Switch env: $currEnv -> $env")
                    // The switch is posted to the main loop instead of running here.
                    App.mainLoop.schedule(NullaryTask {
                        switchEnv(env)
                    })
                }
            })
        ImManager.getInstance().addMsgHandler(MsgHandler { sdkId: String, msg: String ->
            handleServerCommand(sdkId, msg)
        })
    }

    /**
     * Returns false for non-JSON or other commands so other handlers can take them; true means
     * consumed, even when the env is unchanged.
     */
    private fun handleServerCommand(sdkId: String, msg: String): Boolean {
        val msgObj = ImClient.parseJson(msg) ?: return false
        val cmd = msgObj.optString("cmd") ?: return false
        if ("do_env_switch" != cmd) {
            return false
        }
        Logger.d("EnvSwitch", "Switch env by server: $msgObj")
        // If env comes back empty and differs from the current env, the scheduled switchEnv("")
        // acts as a cancel.
        val env = msgObj.optString("env")
        val currEnv = NetCoreManager.getInstance().firstEnv.nameEn
        if (currEnv == env) {
            return true
        }
        Logger.d("EnvSwitch", "Switch env: $currEnv -> $env")
        App.mainLoop.schedule(NullaryTask {
            switchEnv(env)
        })
        return true
    }

    private fun dispatchState(state: String, msg: String = "") {
        // Each listener gets the current envName, the state and the message, which defaults to
        // empty.
        listeners.forEach {
            it.log(envName, state, msg)
        }
    }

    private fun dispatchError(state: String, msg: String) {
        // For example, dispatchError("network", m) emits state "error-network".
        dispatchState("error-$state", msg)
    }

    fun addListener(l: StateLogger): Boolean {
        ThreadUtils.assertMainThread()
        return listeners.add(l)
    }

    /**
     * Does nothing when idle. Otherwise it clears the target first, then aborts and nulls each
     * handle, so late callbacks see the idle state.
     */
    fun cancel() {
        if (envName.isEmpty()) return
        envName = ""
        romInfo = null
        pendingRequest?.apply {
            cancel()
            pendingRequest = null
        }
        downloadTask?.apply {
            downloader.cancel(this)
            downloadTask = null
        }
        installer?.apply {
            cancel()
            installer = null
        }
    }

    private fun createOkHttp(): OkHttpClient {
        return NetCore.getNetCore().getOkHttp()
    }

    fun switchEnv(env: String) {
        // An empty env cancels. A repeat of the active target is ignored, so duplicate commands do
        // not restart the work.
        if (env.isEmpty()) {
            cancel()
            return
        }
        if (envName == env) {
            return
        }
        cancel()
        // cancel has already cleared envName, so this "cancel" state is logged with an empty env
        // name.
        dispatchState("cancel")
        envName = env

        dispatchState("request-api")
        // The handle is kept so that cancel can abort the request.
        pendingRequest = SwitchEnvRequest(env).call(ApiCallback { data: AppUpdateInfos.RomUpdateInfo?, e ->
            onRequestResult(data, e)
        })
    }

    private fun onRequestResult(data: AppUpdateInfos.RomUpdateInfo?, e: ApiException?) {
        pendingRequest = null
        if (e != null) {
            e.printStackTrace()
            // Types 2 and 3 are reported as network errors and 5 and 6 as api errors. Any failure
            // resets envName, so the same env can be requested again.
            when (e.type) {
                2,3 -> {
                    //Network
                    dispatchError("network", e.msg)
                }
                5,6 -> {
                    dispatchError("api", e.msg)
                }
                else -> {
                    //other
                    dispatchError("unknow", e.msg)
                }
            }
            envName = ""
            return
        }
        dispatchState("downloading", "0/0")
        // A result with no exception is assumed to carry data.
        val info = data!!.info
        val version = info.version
        // The path is filled in later by onFinished.
        this.romInfo = UpgradeInfo("rom", "", 3, Build.VERSION.INCREMENTAL, version, "", info.url, info.md5, info.size, 0x8, "installed", info.timeRanges, info.updateWhenUnbind, info.forceUpdate)
        // Passing md5 lets a checksum mismatch arrive in onFailed as Md5MismatchException.
        val request = Downloader.Request(info.url, null, info.md5)
        downloadTask = downloader.load(request, downloadListener)
    }

    private fun startInstall() {
        dispatchState("installing")
        // Called only from onFinished with envName set, which means romInfo was assigned in
        // onRequestResult. installer is stored before start, so callbacks fired during start pass
        // the null checks.
        val newInstaller = PkgInstaller(romInfo!!, installListener)
        installer = newInstaller
        newInstaller.start()
    }

    companion object {
        /**
         * Created on first access.
         */
        private val SELF: EnvSwitchManager by lazy { EnvSwitchManager() }

        val instance: EnvSwitchManager
            get() = SELF
    }
}
