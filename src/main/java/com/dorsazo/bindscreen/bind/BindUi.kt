/*
 * Keeps the foreground page in step with the screen's bind state. When the screen is unbound and
 * the play activity is showing, it launches BindScreenActivity. When the screen is bound and the
 * bind page is showing, it launches the play activity again. start registers an activity lifecycle
 * tracker, a screen listener and a NetCore error listener, and every callback re-runs
 * updateBindUi. The tracker keeps currentActivity current, and the setters must be called before a
 * bind page is launched because their values are copied into its intent.
 */
package com.dorsazo.bindscreen.bind

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import ashy.earl.app.App
import ashy.earl.retry.Logger
import com.dorsazo.bindscreen.BindScreenActivity
import com.dorsazo.data.ErrorInfo
import com.dorsazo.data.ScreenInfo
import com.dorsazo.data.ScreenState
import com.dorsazo.netcore.NetCore
import com.dorsazo.netcore.NetCoreListener
import com.dorsazo.screen.ScreenClient
import com.dorsazo.screen.ScreenListener
import ashy.earl.app.Module as BaseManager
import com.dorsazo.player.core.lifecycle.ActivityLifecycleAdapter

/**
 * 绑定流程展示类
 * 管理启动BindScreenActivity页面、应用内页面切换逻辑
 */
class BindUi private constructor() : BaseManager() {

    private var started = false
    private var neutral = false
    /**
     * Class of the activity last created, started or resumed. It is cleared when that same class
     * pauses, or just before a page switch is launched. updateBindUi acts only when this equals
     * the play activity class or BindScreenActivity.
     */
    private var currentActivity: Class<*>? = null

    private val screenClient = ScreenClient.instance

    private var versionName: String = ""
    private var applicationId: String = ""

    private val errorListener = BindUiErrorListener()
    private val screenListener = object : ScreenListener {
        override fun onScreenInfo(info: ScreenInfo, apiStr: String) {
            updateBindUi()
        }

        // A state of "ok" alone does not re-evaluate anything, because the bound/unbound answer
        // for "ok" comes from screen info, which onScreenInfo already re-checks.
        override fun onState(state: ScreenState) {
            if (state.status != "ok") {
                updateBindUi()
            }
        }
    }

    private val activityTracker = object : ActivityLifecycleAdapter() {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            Logger.d(TAG, "onActivityCreated: $activity")
            currentActivity = activity.javaClass
            updateBindUi()
        }

        override fun onActivityStarted(activity: Activity) {
            Logger.d(TAG, "onActivityResumed ")
            currentActivity = activity.javaClass
            updateBindUi()
        }

        // It clears only when the paused activity is the tracked one, so a late pause of an older
        // activity cannot wipe out a newer one that has already started.
        override fun onActivityPaused(activity: Activity) {
            Logger.d(TAG, "onActivityPaused ")
            val clazz = activity.javaClass
            if (currentActivity != clazz) {
                Log.e(TAG, "mCurrentActivity=$currentActivity is not clazz = $clazz, return")
                return
            }
            currentActivity = null
        }

        override fun onActivityResumed(activity: Activity) {
            Logger.d(TAG, " onActivityResumed mCurrentActivity=$activity  ")
            currentActivity = activity.javaClass
        }
    }

    override fun start() {
        onStart()
    }

    private fun onStart() {
        started = true
        // The tracker is registered before the first updateBindUi, so later activity changes are
        // seen. The screen and error listeners are added after that first check.
        val app = App.context as Application
        app.registerActivityLifecycleCallbacks(activityTracker)
        updateBindUi()
        screenClient.addListener(screenListener)
        NetCore.getNetCore().addListener(errorListener)
    }

    /**
     * This value and the two below are read only when the bind page is launched, so changing them
     * later affects only later launches.
     */
    fun setNeutral(neutral: Boolean) {
        this.neutral = neutral
    }

    fun setVersionName(versionName: String) {
        this.versionName = versionName
    }

    fun setApplicationId(applicationId: String) {
        this.applicationId = applicationId
    }

    private fun updateBindUi() {
        val state = screenClient.getState()
        Logger.d(TAG, "Enter updateBindUi:$state, current activity: $currentActivity")

        // Error codes 1 and 2 block every page switch, whatever the screen state is.
        val lastError = NetCore.getNetCore().getLastError()
        // 错误码 1、2 表示 MAC 唯一值获取失败
        if (lastError.code == 2 || lastError.code == 1) {
            Logger.d(TAG, "MAC 唯一值获取失败,该设备暂时无法使用")
            return
        } else if (state.status.isEmpty()) {
            return
        }

        // Missing screen info counts as unbound. For example, with status "registering" and no
        // info, startBindUi is true, so the play page switches to the bind page.
        var startBindUi = screenClient.getScreenInfo()?.bind != true

        when (state.status) {
            "ok" -> {
                // In the "ok" state, missing screen info returns without switching, unlike the
                // other states.
                startBindUi = !(screenClient.getScreenInfo()?.bind ?: return)
            }
            "registering" -> {
                Log.d(TAG, "屏幕注册中")
            }
            "initing" -> {
                Log.w(TAG, "屏幕初始化中")
            }
            "network-error" -> {
                Log.e(TAG, "网络错误")
            }
            "client-error" -> {
                Log.e(TAG, "获取屏幕状态客户端错误")
            }
            "api-error" -> {
                Log.e(TAG, "获取屏幕信息错误")
            }
            "dorsazo-server-unusable" -> {
                throw RuntimeException("Never happend!")
            }
        }

        if (startBindUi) {
            when(currentActivity){
                // 未绑定且当前在播放页时切换到绑定页
                playActivityClass -> {
                    // It is cleared before launching so that a repeated update cannot start a
                    // second page before the new activity reports itself.
                    currentActivity = null
                    startBindScreen()
                }
            }
        }
        Logger.e(TAG, "step 2 check OpenPlay Activity bindUI=$startBindUi" + "mCurrentActivity" + currentActivity)
        if (!startBindUi) {
            when(currentActivity){
                BindScreenActivity::class.java -> {
                    currentActivity = null
                    startPlayActivity()
                }

            }
        }
    }

    private fun startBindScreen() {
        val context = App.context
        val launch = Intent(context, BindScreenActivity::class.java)
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        launch.putExtra("Neutral", neutral)
        launch.putExtra("versionName", versionName)
        launch.putExtra("applicationId", applicationId)
        context.startActivity(launch)
    }

    private fun startPlayActivity() {
        val context = App.context
        val intent = Intent()
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The play activity is started by its class name within the app's own package.
        intent.setClassName(context.packageName, "com.dorsazo.litePlayer.PlayActivity")
        context.startActivity(intent)
    }

    /**
     * It shows a long toast each time the NetCore error changes to code 1 or 2. Data changes are
     * ignored.
     */
    class BindUiErrorListener : NetCoreListener {
        override fun onErrorChanged(error: ErrorInfo) {
            if (error.code == 2 || error.code == 1) {
                    Logger.d(TAG, "MAC 唯一值获取失败,该设备暂时无法使用")
                    Toast.makeText(App.context, "该设备赞不支持使用该应用", Toast.LENGTH_LONG).show()
                }
        }
        override fun onDataChanged(flags: Int) {}
    }

    companion object {
        private const val TAG = "BindUi"

        /**
         * This is resolved when the companion object is first initialized, and Class.forName
         * throws there if the class cannot be loaded.
         */
        private val playActivityClass= Class.forName("com.dorsazo.litePlayer.PlayActivity")

        private val SELF: BindUi by lazy { BindUi() }

        val instance: BindUi
            get() = SELF
    }

}
