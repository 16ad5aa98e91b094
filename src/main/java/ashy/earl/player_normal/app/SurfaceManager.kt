package ashy.earl.player_normal.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import android.view.Surface
import ashy.earl.app.App
import ashy.earl.player_normal.IHdmi
import ashy.earl.player_normal.IHdmiCallback
import ashy.earl.retry.Logger

/**
 * The client side of RkHdmiService: shows the HDMI-in picture on the surfaces attached here, each
 * with its own listener for the service's states (1: a frame arrived). The service is bound with the
 * first surface and unbound when the last one leaves; surfaces attached before it connects get
 * their preview once it does. Main thread only.
 */
object SurfaceManager {
    interface StateListener {
        fun onStateChanged(state: Int)
    }

    private class Client(val surface: Surface, val width: Int, val height: Int, listener: StateListener) {
        var started = false
        val callback = object : IHdmiCallback.Stub() {
            override fun onStateChanged(state: Int) {
                App.mainLoop.post { listener.onStateChanged(state) }
            }
        }
    }

    private val clients = LinkedHashMap<Surface, Client>()
    private var hdmi: IHdmi? = null
    private var bound = false

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            hdmi = IHdmi.Stub.asInterface(service)
            clients.values.forEach(::start)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            hdmi = null
            clients.values.forEach { it.started = false }
        }
    }

    fun attach(surface: Surface, width: Int, height: Int, listener: StateListener) {
        val client = Client(surface, width, height, listener)
        clients[surface] = client
        if (!bound) {
            val ctx = App.context
            bound = ctx.bindService(Intent(ctx, RkHdmiService::class.java), connection, Context.BIND_AUTO_CREATE)
        }
        start(client)
    }

    /** Starts the surface's preview if the service has not started it yet. */
    fun show(surface: Surface) {
        start(clients[surface] ?: return)
    }

    fun detach(surface: Surface) {
        val client = clients.remove(surface) ?: return
        if (client.started) {
            try {
                hdmi?.stopPreview(surface)
            } catch (e: RemoteException) {
                Logger.warn("player", "SurfaceManager~ stopPreview failed: %s", e)
            }
        }
        if (clients.isEmpty() && bound) {
            App.context.unbindService(connection)
            bound = false
            hdmi = null
        }
    }

    private fun start(client: Client) {
        val service = hdmi ?: return
        if (client.started) return
        client.started = true
        try {
            service.startPreview(client.surface, client.width, client.height, client.callback)
        } catch (e: RemoteException) {
            client.started = false
            Logger.warn("player", "SurfaceManager~ startPreview failed: %s", e)
        }
    }
}
