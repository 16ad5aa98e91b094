/*
 * Verifies that DorsazoServerClient binds the DorsazoServer binder only once the app's package
 * carries DorsazoServerClient.serverSignature. The service's binder is registered with
 * Robolectric's bind-service shadow. The client is then reached unsigned and ends in state 4 with
 * version -1. After the signature is put on the package, stop followed by connect brings it to
 * state 3 with DorsazoServer.VERSION. Each bind completes only after the main looper is idled.
 */
package com.dorsazo.server.client

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import ashy.earl.app.App
import com.dorsazo.server.app.DorsazoServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The player process binding the server process's binder host. */
@RunWith(RobolectricTestRunner::class)
class ServerClientProcessTest {
    @Test
    fun bindsTheServerOnlyWhenItsPackageCarriesTheServerSignature() {
        val app = RuntimeEnvironment.getApplication()
        App.init(app)
        // The host hands the server process's binder to bindService.
        val server = Robolectric.setupService(DorsazoServer::class.java).onBind(Intent())
        // bindService for the DorsazoServer component hands back this onBind result instead of a
        // real cross-process binder.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, DorsazoServer::class.java), server)

        val client = DorsazoServerClient.client
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(4, client.state())
        assertEquals(-1, client.getServerVersion())

        // As the signed APK would carry it.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
            arrayOf(DorsazoServerClient.serverSignature)
        // The client is stopped and connected again so its check runs against the package info
        // just changed; the earlier unsigned result is left behind.
        client.stop()
        client.connect(app)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, client.state())
        assertEquals(DorsazoServer.VERSION, client.getServerVersion())
    }
}
