/*
 * Connects to a screen service in the com.dorsazo.server package through the retrying base client
 * and turns its JSON response into a ScreenInfo for the app's ScreenCallback. setCallback stores
 * the listener and starts the connection, and asScreenProxy registers the binder observer once a
 * binder is converted. A service onScreenInfo push or status event 3 posts fetchScreenInfo onto
 * App.fileLoop, which reads, parses and hands the result with the raw JSON to the listener on
 * App.mainLoop. Parsing also derives an environment token from the server package's environment
 * asset and a name fetched by a raw binder call. release clears the listener and stops the client.
 */
package com.dorsazo.screen

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.AssetManager
import android.os.Bundle
import android.os.ConditionVariable
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.ParcelFileDescriptor
import ashy.earl.app.App
import ashy.earl.retry.IoUtils
import ashy.earl.common.retry.RetryClient as ServiceClient
import com.dorsazo.data.ConfigInfo
import com.dorsazo.data.ScreenInfo
import com.dorsazo.data.ScreenState
import com.dorsazo.aidl.screen.ScreenCallback as IScreenListener
import com.dorsazo.aidl.screen.ScreenAidl as IScreenService
import com.dorsazo.server.client.DorsazoServerClient
import java.io.BufferedReader
import java.io.InputStreamReader
import org.json.JSONObject

class ScreenServiceClient : ServiceClient("com.dorsazo.server",
        "com.dorsazo.screen.ScreenService", "screen",
        "OldScreenImpl", DorsazoServerClient.serverSignature),
        ScreenClient.ScreenImpl
{
    // Written by setCallback and release, and read on the file loop by fetchScreenInfo.
    private var listener: ScreenClient.ScreenCallback? = null

    // Only onScreenInfo acts; it ignores its arguments and triggers a full fetch instead.
    private val observer = object : IScreenListener.Stub() {
        fun onDataChanged(bundle: Bundle?) {
        }

        override fun onState(state: ScreenState?) {
        }

        override fun onConfigItem(channelId: String?, state: String?) {
        }

        fun onStatusChanged(bundle: Bundle?) {
        }

        override fun onConfig(config: ConfigInfo?) {
        }

        override fun onScreenInfo(channelId: String?, info: ScreenInfo?) {
            // Kept off the binder thread because a fetch makes blocking binder calls, reads assets
            // and may wait up to ten seconds in queryServerName.
            App.fileLoop.post {
                fetchScreenInfo()
            }
        }

        fun onExtrasChanged(bundle: Bundle?) {
        }

        fun onInfoChanged(bundle: Bundle?) {
        }

        fun onMessage(url: String?) {
        }
    }

    override fun asInterface(binder: IBinder): IInterface {
        return asScreenProxy(binder)
    }

    // The listener is stored before connect, so a fetch set off by the new connection can already
    // deliver to it.
    override fun setCallback(callback: ScreenClient.ScreenCallback) {
        listener = callback
        connect(App.context)
    }

    override fun openFd(url: String): ParcelFileDescriptor? {
        return null
    }

    // Clearing the listener first means a fetch already running stops at its listener check and
    // delivers nothing.
    override fun release() {
        listener = null
        stop()
    }

    override fun onStatusChanged(event: Int) {
        // Only event 3 causes a refetch; every other value is ignored.
        if (event == 3) {
            App.fileLoop.post {
                fetchScreenInfo()
            }
        }
    }

    override fun onServiceDisconnected() {
    }

    private fun fetchScreenInfo() {
        try {
            val service = boundInterface() as IScreenService? ?: return
            val screenJsonStr = service.getResponse() ?: return
            val screenInfo = parseScreenInfo(screenJsonStr)
            // Capturing the listener here means a later release cannot null it before the posted
            // lambda runs.
            val cb = listener ?: return
            App.mainLoop.post {
                cb.onScreenInfo(screenInfo, screenJsonStr)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    // Only the first element of "data" is read; a missing or empty array or a non-object first
    // element throws.
    private fun parseScreenInfo(json: String): ScreenInfo {
        val data = JSONObject(json)
        val dataArray = data.optJSONArray("data") ?: throw IllegalArgumentException("No 'data' key!")
        if (dataArray.length() == 0) {
            throw IllegalArgumentException("'data' array empty!")
        }
        val screen = dataArray.optJSONObject(0) ?: throw IllegalArgumentException("'data[0]' not a json object!")
        val display = screen.optJSONObject("display")
        val vertical: Boolean
        val upsideDown: Boolean
        val physicalRotate: Boolean
        // Without a display object the screen counts as horizontal, not reversed, and not
        // physically rotatable.
        if (display == null) {
            vertical = false
            upsideDown = false
            physicalRotate = false
        } else {
            vertical = "vertical" == display.optString("v_or_h")
            upsideDown = display.optInt("reverse_rotate") == 1
            physicalRotate = display.optInt("physical_rotate") == 1
        }
        // 1: horizontal, 2: vertical, 3: horizontal reversed, 4: vertical reversed
        val rotate = if (vertical) {
            if (upsideDown) 4 else 2
        } else {
            if (upsideDown) 3 else 1
        }
        val shop = screen.optJSONObject("owner_shop")
        // A missing owner_shop gives shop id 0 and an empty name, which also matches what the opt
        // getters return for absent keys.
        val shopId = if (shop == null) {
            0L
        } else {
            shop.optLong("shop_id")
        }
        val shopName = if (shop == null) {
            ""
        } else {
            shop.optString("shop_name")
        }
        // The environment token is worked out again on every parse, so each fetch re-reads the
        // asset and binds the server once more.
        return ScreenInfo(
                envToken = resolveEnvironmentId(),
                version = screen.optString("last_version"),
                id = screen.optLong("screen_id"),
                key = screen.optString("screen_key"),
                name = screen.optString("screen_name"),
                label = screen.optString("screen_label"),
                did = screen.optString("device_did"),
                uid = screen.optLong("device_uid"),
                orientation = rotate,
                supportRotate = physicalRotate,
                shopId = shopId,
                shopName = shopName,
                bind = screen.optString("status") == "bind",
                bindUid = screen.optLong("bind_user_id"),
                joinGroup = screen.optString("sg_status") == "joined",
                startPlay = screen.optString("play_status") == "start"
        )
    }

    // Returns the name read from the server's reply, or null if binding fails or no reply arrives
    // within the timeout.
    private fun queryServerName(): String? {
        val ctx = App.context
        val intent = Intent()
        intent.setClassName("com.dorsazo.server", "com.dorsazo.server.MService")
        val connected = ConditionVariable()
        // Closing makes sure block waits until onServiceConnected opens the condition.
        connected.close()
        var serverName: String? = null
        val conn = object : ServiceConnection {
            override fun onServiceDisconnected(name: ComponentName?) {
            }

            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    data.writeInterfaceToken("com.dorsazo.server.aidl.IDorsazoService")
                    // readException rethrows any remote error before the string is read, so
                    // serverName is set only on a clean reply.
                    service.transact(4, data, reply, 0)
                    reply.readException()
                    serverName = reply.readString()
                    connected.open()
                } finally {
                    reply.recycle()
                    data.recycle()
                }
            }
        }
        // With flags 0 this bind does not create the service, so a connection only comes if it is
        // already running; otherwise block times out.
        val success = ctx.bindService(intent, conn, 0)
        if (!success) {
            return null
        }
        // Waits at most 10000 ms, then unbinds whether or not the reply came.
        connected.block(10000L)
        ctx.unbindService(conn)
        return serverName
    }

    // Builds a token from the server name and that server's node in the environment asset,
    // throwing when either is missing.
    private fun resolveEnvironmentId(): String {
        val ctx = App.context
        val remoteContext = ctx.createPackageContext("com.dorsazo.server", 0)
        val assets = remoteContext.assets ?: throw IllegalStateException("Can't get server asset")
        val list = assets.list("") ?: throw IllegalStateException("Can't list server asset")
        // The asset must sit at the root of the server package's assets.
        if (!("environment" in list)) {
            throw IllegalStateException("old netcore impl - environment not found!")
        }
        val environmentJson = readAsset(assets, "environment")
        val json = JSONObject(environmentJson)
        val nodes = json.optJSONArray("nodes")
        val serverName = queryServerName()
        var index = 0
        val count = nodes.length()
        // The first node whose name_en equals the server name wins; a null name never matches, so
        // the method then throws.
        while (index < count) {
            val node = nodes.optJSONObject(index)
            if (node != null && node.optString("name_en") == serverName) {
                // The token is the server name, a dash, and the hash of the base_url array's JSON
                // text.
                val hash = node.optJSONArray("base_url").toString().hashCode()
                return "$serverName-$hash"
            }
            ++index
        }
        throw IllegalArgumentException("Can't fetch env info!")
    }

    protected fun asScreenProxy(binder: IBinder): IScreenService {
        val service = IScreenService.Stub.asInterface(binder)
        // The observer is registered with flag 1 every time a binder is converted.
        service.registerCallback(observer, 1)
        return service
    }

    companion object {
        // Joins the asset's lines, skipping lines starting with "//" and cutting text after '#'.
        private fun readAsset(assets: AssetManager, path: String): String {
            var line: String?
            val buf = StringBuilder()
            // Lines are joined without separators, so JSON split across several lines still parses
            // as one value.
            val reader = BufferedReader(InputStreamReader(assets.open(path)))
            try {
                while (true) {
                    line = reader.readLine()
                    if (line == null) {
                        break
                    }
                    if (line.trim().startsWith("//")) {
                        continue
                    }
                    val comment = line.indexOf('#')
                    if (comment != -1) {
                        line = line.substring(0, comment)
                    }
                    buf.append(line)
                }
            } finally {
                // The reader is closed even if reading throws.
                IoUtils.closeQuietly(reader)
            }
            return buf.toString()
        }
    }
}
