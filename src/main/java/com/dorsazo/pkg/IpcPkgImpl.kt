package com.dorsazo.pkg

import android.os.IBinder
import android.os.RemoteException

import com.dorsazo.data.AppInfo
import com.dorsazo.data.UpgradeInfo
import com.dorsazo.data.PackageList as WhiteList
import com.dorsazo.ipc.pkg.PackageCallback as IPkgCallback
import com.dorsazo.ipc.pkg.IPackageManager as IPkgModule
import com.dorsazo.server.client.ServiceClient as ClientModule
import com.dorsazo.server.client.DorsazoServerClient

/**
 * Reaches the server's "package" module over binder; every callback goes to the single listener
 * given to startup.
 */
internal class IpcPkgImpl : ClientModule<IPkgModule>("package"), PkgClient.PkgImpl {
    private var mListener: PkgListener? = null

    override fun asInterfaceLocked(binder: IBinder): IPkgModule = IPkgModule.Stub.asInterface(binder)

    /**
     * Runs each time the module connects and pushes a full snapshot, so the listener can rebuild
     * its state.
     */
    override fun moduleInit(module: IPkgModule) {
        module.register(mCallback, 2)
        try {
            val listener = mListener
            if (listener != null) {
                // Type 3 with an empty item tells the listener to replace its whole app list with
                // this one.
                listener.onAppInfoChanged(3, AppInfo.EMPTY, module.appInfoList ?: emptyList())
                // Update infos and the white list are only served by newer server versions
                val version = mClient.version
                if (version >= 20001700) {
                    listener.onUpgradeInfoChanged(3, UpgradeInfo.EMPTY, module.updateInfoList ?: emptyList())
                }

                if (version >= 20004700) {
                    listener.onWhiteListChanged(module.whiteList ?: WhiteList.EMPTY)
                }
            }
        } catch (e: RemoteException) {
        }
    }

    override fun startup(listener: PkgListener) {
        // The listener is stored before registering, so it is already in place whenever moduleInit
        // runs.
        mListener = listener
        DorsazoServerClient.get().registModule(this)
    }

    override fun teardown() {
        mListener = null
        DorsazoServerClient.get().unregistModule(this)
    }

    /**
     * Null arguments from the remote side become EMPTY or an empty list, because listener
     * parameters are non-null. After teardown the events are dropped.
     */
    private val mCallback = object : IPkgCallback.Stub() {
        override fun onAppInfoChanged(type: Int, appInfo: AppInfo?, infos: MutableList<AppInfo>?) {
            mListener?.onAppInfoChanged(type, appInfo ?: AppInfo.EMPTY, infos ?: emptyList())
        }

        override fun onUpgradeInfoChanged(type: Int, updateInfo: UpgradeInfo?, infos: MutableList<UpgradeInfo>?) {
            mListener?.onUpgradeInfoChanged(type, updateInfo ?: UpgradeInfo.EMPTY, infos ?: emptyList())
        }

        override fun onWhiteListChanged(whiteList: WhiteList?) {
            mListener?.onWhiteListChanged(whiteList ?: WhiteList.EMPTY)
        }

        override fun onEnvStateChanged(env: String?, stage: String?, msg: String?) {
        }
    }

    companion object {
    }
}
