package com.dorsazo.server

import android.os.Looper
import ashy.earl.app.App
import ashy.earl.retry.DeviceUtils
import backend.Backend
import com.dorsazo.server.app.ServerBootstrap
import com.dorsazo.server.network.MockMsgHandler
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.time.Duration

/**
 * The host of a server-process test: this JVM is process com.dorsazo.server, and env.json's
 * backend address reaches the backend stand-in, started on free ports.
 */
abstract class ServerProcess(clock: () -> Long = System::currentTimeMillis) {
    protected val backend = Backend(0, clock = clock).start()
    protected val app = RuntimeEnvironment.getApplication()!!

    @Before
    fun host() {
        App.init(app)
        DeviceUtils::class.java.getDeclaredField("processNameCache").apply { isAccessible = true }
            .set(DeviceUtils, "com.dorsazo.server")
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(if (uri.port == Backend.DEFAULT_PORT) {
                Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", backend.port))
            } else {
                Proxy.NO_PROXY
            })

            override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) {}
        })
    }

    @After
    fun stopBackend() = backend.stop()

    /** Starts the server process as MApp's server branch does. */
    protected open fun startServer() {
        ServerBootstrap.init(app, "public", 104129, "1.4.129", null)
        MockMsgHandler.getInstance().start()
    }

    /** Lets the main loop and its clock run, 100 ms a step, until done. */
    protected fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }
}
