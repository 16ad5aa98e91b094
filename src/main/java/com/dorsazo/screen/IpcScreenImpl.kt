package com.dorsazo.screen

import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.RemoteException
import ashy.earl.app.App
import com.dorsazo.aidl.screen.ScreenAidl
import com.dorsazo.aidl.screen.ScreenCallback
import com.dorsazo.data.ConfigInfo
import com.dorsazo.data.ScreenInfo
import com.dorsazo.data.ScreenState
import com.dorsazo.server.client.DorsazoServerClient
import com.dorsazo.server.client.ServiceClient

/**
 * ScreenClient's impl over the server process's "screen" module (ScreenService): the current values
 * once connected, then each change, all handed to the callback on the main loop.
 */
class IpcScreenImpl : ServiceClient<ScreenAidl>("screen"), ScreenClient.ScreenImpl {
    private var callback: ScreenClient.ScreenCallback? = null
    private val mainLoop = App.mainLoop
    private val remoteCallback = object : ScreenCallback.Stub() {
        override fun onState(state: ScreenState?) {
            state ?: return
            mainLoop.post { callback?.onState(state) }
        }

        override fun onScreenInfo(response: String?, info: ScreenInfo?) {
            info ?: return
            mainLoop.post { callback?.onScreenInfo(info, response ?: "") }
        }

        override fun onConfig(config: ConfigInfo?) {
            config ?: return
            mainLoop.post { callback?.onConfigInfo(config) }
        }

        override fun onConfigItem(key: String?, info: String?) {
            mainLoop.post { callback?.onKeyValue(key ?: return@post, info ?: "") }
        }
    }

    override fun asService(binder: IBinder): ScreenAidl = ScreenAidl.Stub.asInterface(binder)

    override fun onServiceConnected(module: ScreenAidl) {
        // Priority 2: config changes too. The current values are read after registering, so no
        // change falls between them.
        module.registerCallback(remoteCallback, 2)
        remoteCallback.onState(module.fetchState)
        remoteCallback.onScreenInfo(module.response, module.screenInfo)
        remoteCallback.onConfig(module.configInfo)
    }

    override fun setCallback(callback: ScreenClient.ScreenCallback) {
        this.callback = callback
        DorsazoServerClient.client.registerModule(this)
    }

    override fun release() {
        // Cleared first, so changes still queued on the main loop reach nobody.
        callback = null
        DorsazoServerClient.client.unregisterModule(this)
    }

    override fun openFd(url: String): ParcelFileDescriptor? = try {
        service?.openContent(url)
    } catch (e: RemoteException) {
        null
    }
}
