/*
 * Keeps a process-wide cache of app info, upgrade info and a white list, and relays each change to
 * registered listeners. Once DorsazoServerClient has initialized, updateImpl picks ServerPkgImpl
 * when the server reports an old package service and IpcPkgImpl otherwise. The chosen
 * implementation reports to the inner Listener, which posts each change onto the App task runner.
 * The posted methods then update the cache under the PkgClient lock and call every registered
 * listener after releasing it.
 */
package com.dorsazo.pkg

import ashy.earl.app.App
import ashy.earl.retry.DeviceUtils
import ashy.earl.common.retry.LogUtils
import ashy.earl.common.retry.Observable
import ashy.earl.retry.ObserverList
import ashy.earl.common.task.KotlinClosure1
import ashy.earl.common.task.KotlinClosure3
import com.dorsazo.data.AppInfo
import com.dorsazo.data.UpgradeInfo
import com.dorsazo.data.WhiteList
import com.dorsazo.server.client.DorsazoServerClient

/**
 * Built only through the companion's lazy SELF, so the init block registers with the server client
 * once per process.
 */
class PkgClient private constructor() {

    interface PkgImpl {
        fun destroy()

        fun registerListener(listener: PkgListener)
    }

    private lateinit var mPkgImpl: PkgImpl
    private val taskRunner = App.getInstance()

    /**
     * Registered through registerModule only on non-old servers, so each notification re-runs the
     * implementation choice there, while an old server keeps the implementation picked at init.
     */
    private val serverPkgChangeListener = Observable.Listener {
        updateImpl("server-pkg-changed")
    }

    private val appInfoMap = hashMapOf<String, AppInfo>()
    private val upgradeInfoMap = hashMapOf<String, UpgradeInfo>()
    private var whiteList = WhiteList.empty()

    private val listeners: ObserverList<PkgListener> = ObserverList()

    /**
     * This one Listener instance is handed to every implementation that updateImpl creates.
     */
    private val listener = Listener()

    init {
        // updateImpl calls DorsazoServerClient.get(), so it waits until the server client has
        // initialized.
        DorsazoServerClient.doOnInit {
            if (!DorsazoServerClient.isOldServer()) {
                DorsazoServerClient.get().registerModule(serverPkgChangeListener)
            }
            updateImpl("init")
        }
    }

    /**
     * The by argument only labels the debug log line. If the current implementation already has
     * the wanted class, nothing changes. Otherwise the old one is destroyed before its replacement
     * is created and given the shared listener.
     */
    private fun updateImpl(by: String) {
        if (DorsazoServerClient.get().hasOldPkgService()) {
            if (::mPkgImpl.isInitialized) {
                if (mPkgImpl is ServerPkgImpl) return
                mPkgImpl.destroy()
            }
            mPkgImpl = ServerPkgImpl()
            mPkgImpl.registerListener(listener)
            val msg = "ContentValues~ updateImpl use old pkg impl by $by"
            // 3 is the debug log level
            if (LogUtils.isLoggable("package", 3)) {
                LogUtils.d("package", null, msg)
            }
        } else {
            if (::mPkgImpl.isInitialized) {
                if (mPkgImpl is IpcPkgImpl) return
                mPkgImpl.destroy()
            }
            mPkgImpl = IpcPkgImpl()
            mPkgImpl.registerListener(listener)
            val msg = "ContentValues~ updateImpl use ipc pkg impl by $by"
            if (LogUtils.isLoggable("package", 3)) {
                LogUtils.d("package", null, msg)
            }
        }
    }

    // Changes reported by the package implementation are handled on the task runner
    private inner class Listener : PkgListener {
        override fun onAppInfoChanged(
            type: Int,
            appInfo: AppInfo,
            full: List<AppInfo>,
        ) {
            taskRunner.postTask(KotlinClosure3(this@PkgClient::appInfoChanged, type, appInfo, full))
        }

        override fun onUpgradeInfoChanged(
            type: Int,
            upgradeInfo: UpgradeInfo,
            full: List<UpgradeInfo>,
        ) {
            taskRunner.postTask(KotlinClosure3(this@PkgClient::updateInfoChanged, type, upgradeInfo, full))
        }

        override fun onWhiteListChanged(list: WhiteList) {
            taskRunner.postTask(KotlinClosure1(this@PkgClient::whiteListChanged, list))
        }
    }

    // type 1 and 2 put the changed entry, 3 replaces all entries with the full list, 4 removes the changed entry
    private fun appInfoChanged(type: Int, changed: AppInfo, full: List<AppInfo>) {
        synchronized(this@PkgClient) {
            when (type) {
                1, 2 -> {
                    appInfoMap[changed.packageName] = changed
                }
                3 -> {
                    appInfoMap.clear()
                    for (info in full) {
                        appInfoMap[info.packageName] = info
                    }
                }
                4 -> {
                    appInfoMap.remove(changed.packageName)
                }
                else -> throw IllegalArgumentException("Wrong type: $type")
            }
        }
        // Listeners are called after the lock is released, so listener code never runs while
        // holding it. An unknown type throws inside the block above, and then no listener is
        // called.
        for (listener in listeners) {
            listener.onAppInfoChanged(type, changed, full)
        }
    }

    private fun updateInfoChanged(type: Int, changed: UpgradeInfo, full: List<UpgradeInfo>) {
        synchronized(this@PkgClient) {
            when (type) {
                1, 2 -> {
                    upgradeInfoMap[changed.packageName] = changed
                }
                3 -> {
                    upgradeInfoMap.clear()
                    for (info in full) {
                        upgradeInfoMap[info.packageName] = info
                    }
                }
                4 -> {
                    upgradeInfoMap.remove(changed.packageName)
                }
                else -> throw IllegalArgumentException("Wrong type: $type")
            }
        }

        for (listener in listeners) {
            listener.onUpgradeInfoChanged(type, changed, full)
        }
    }


    private fun whiteListChanged(pkgList: WhiteList) {
        synchronized(this@PkgClient) {
            // A list equal to the current one is dropped here, so listeners hear of it only when
            // it differs; the app and upgrade paths have no such check.
            if (whiteList == pkgList) return
            whiteList = pkgList
        }
        for (listener in listeners) {
            listener.onWhiteListChanged(pkgList)
        }
    }

    /**
     * Returns the live map, not a copy. The lock covers only fetching the reference, and later
     * updates from updateInfoChanged show through it.
     */
    @Synchronized fun getUpgradeInfoMap() : HashMap<String, UpgradeInfo> = upgradeInfoMap

    /**
     * DeviceUtils.checkMainThread runs before every add or remove on the listener list.
     */
    fun registerListener(l: PkgListener): Boolean {
        DeviceUtils.checkMainThread()
        return listeners.add(l)
    }

    fun removeListener(l: PkgListener): Boolean {
        DeviceUtils.checkMainThread()
        return listeners.remove(l)
    }

    companion object {

        /**
         * Kotlin's default lazy is synchronized, so concurrent first calls still build a single
         * PkgClient.
         */
        val SELF: PkgClient by lazy { PkgClient() }

        fun getInstance(): PkgClient = SELF
    }

}
