/*
 * Tracks the dispatch service's version over IPC and passes changes to listeners on the main loop.
 * The singleton registers itself with the server client when it is built, and adds a binder
 * listener once the service connects. On a server change, it reads the version from the service,
 * or uses an empty version for older servers. Both paths post newVersion to the scheduler, so
 * version is written only on that loop. addListener and getVersion assert the main thread.
 */
package com.dorsazo.dispatch

import android.os.IBinder
import android.os.IInterface
import ashy.earl.app.App
import ashy.earl.retry.DeviceUtils
import ashy.earl.retry.ObserverList
import ashy.earl.task.Scheduler
import ashy.earl.task.UnaryTask
import com.dorsazo.data.DispatchVersion
import com.dorsazo.ipc.dispatch.IDispatchListener as DispatchListener
import com.dorsazo.ipc.dispatch.IDispatchService as DispatchModule
import com.dorsazo.server.IServer
import com.dorsazo.server.client.DorsazoServerClient
import com.dorsazo.server.client.ServiceClient

/**
 * 调度器客户端，用于获取调度器服务的版本信息，并在版本变化时通知监听者
 */
class DispatchClient private constructor(): ServiceClient<DispatchModule>("dispatch") {
    private val pending = ArrayList<Any>()
    private val listeners = ObserverList<VersionChangeListener>()

    private var version: DispatchVersion? = null

    private val scheduler: Scheduler = App.mainLoop

    /**
     * Binder callbacks arrive off the main loop, so the event is posted instead of being applied
     * directly.
     */
    private val versionListener = object : DispatchListener.Stub() {
        override fun onVersionChanged(event: DispatchVersion?) {
            // 切换到 scheduler 上处理新版本
            scheduler.schedule (UnaryTask(this@DispatchClient::newVersion, event))
        }
    }

    init {
        DorsazoServerClient.client.registerModule(this)
    }

    protected override fun onServiceConnected(module: DispatchModule) {
        registerModule(module)
    }

    protected override fun asService(binder: IBinder): DispatchModule {
        return toModule(binder)
    }

    protected fun toModule(binder: IBinder): DispatchModule {
        return DispatchModule.Stub.asInterface(binder)
    }

    protected fun registerModule(module: DispatchModule) {
        module.addListener(versionListener)
    }

    protected override fun onServerChanged(server: IServer?) {
        // A null server leaves the stored version unchanged.
        if (server == null)
            return

        var version: DispatchVersion?

        if (client.getServerVersion() >= 20007300) {
            val module = service
            version = module!!.version
        } else {
            // 旧版本服务端无法查询，使用默认版本
            version = DispatchVersion.empty()
        }
        scheduler.schedule (UnaryTask(this::newVersion, version))
    }

    /**
     * Equal values are dropped, so repeated versions do not notify anyone. A null version is
     * stored, but listeners are not called for it.
     */
    private fun newVersion(e: DispatchVersion?) {
        if (version == e)
            return

        version = e
        e?.run {
            for (l in listeners) {
                l.onVersionChanged(this)
            }
        }
    }

    
    /**
     * A listener added later is not told the current version, so read it with getVersion.
     */
    fun addListener(l: VersionChangeListener) {
        DeviceUtils.assertMainThread()
        listeners.add(l)
    }

    companion object {

        // 使用by lazy委托
        private val SELF: DispatchClient by lazy { DispatchClient() }

        @JvmStatic
        val instance: DispatchClient
            get() = SELF
    }

    fun getVersion(): DispatchVersion? {
        DeviceUtils.assertMainThread()
        return version
    }

}
