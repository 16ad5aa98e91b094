package com.dorsazo.server.api

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import ashy.earl.magicshell.server.MagicShellServer
import ashy.earl.retry.Logger
import backend.PkgArea
import com.dorsazo.data.TimeRange
import com.dorsazo.data.UpgradeInfo
import com.dorsazo.server.ServerProcess
import com.dorsazo.server.im.ImManager
import com.dorsazo.server.screen.ScreenManager
import com.dorsazo.server.network.MockMsgHandler
import java.io.File
import java.time.Duration
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The server process started as MApp starts it, against the backend stand-in: its upgrade
 * engine checks the apps gated by the dispatch keys, downloads, installs through the shell
 * stand-in and reports. The device has this app's own APK (the build's resource APK) at an
 * older version and com.dorsazo.player 1.0. The backend lives as long as the test's JVM.
 */
abstract class PkgUpgradeHost : ServerProcess() {
    protected val self: String = app.packageName

    override fun startServer() {
        val pm = shadowOf(app.packageManager)
        pm.getInternalMutablePackageInfo(self).versionName = "1.4.100"
        pm.installPackage(PackageInfo().apply {
            packageName = "com.dorsazo.player"
            versionName = "1.0"
            applicationInfo = ApplicationInfo().apply { packageName = "com.dorsazo.player" }
        })
        super.startServer()
    }

    /** The statuses the backend got for pkg, in order. */
    protected fun reported(pkg: String) = synchronized(backend) {
        backend.pkg.reports.filter { it["pkg"]?.jsonPrimitive?.content == pkg }.map { it["status"]!!.jsonPrimitive.int }
    }

    /** Lets the loops and the clock run, half a second a step, until done. */
    protected fun runUntil(done: () -> Boolean) {
        var steps = 0
        while (!done()) {
            assertTrue("timed out", steps++ < 600)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(20)
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class PkgUpgradeProcessTest : PkgUpgradeHost() {
    @Test
    fun installsANewerAppInItsWindowAndRejectsAWrongMd5() {
        backend.pkg.publish(self, 1, "1.4.129", File("target/resources.ap_").readBytes(), nextBoot = true)
        backend.pkg.publish("com.dorsazo.player", 1, "2.0", "not the file the md5 names".toByteArray(),
            nextBoot = true, md5 = "0".repeat(32))
        startServer()
        // The device's package manager has the new version once the shell has installed it.
        val installs = object : ArrayList<String>() {
            override fun add(element: String): Boolean {
                shadowOf(app.packageManager).getInternalMutablePackageInfo(self).versionName = "1.4.129"
                return super.add(element)
            }
        }
        MagicShellServer.Record::class.java.getField("installs").apply { isAccessible = true }
            .set(MagicShellServer.record, installs)

        runUntil { 4 in reported(self) && 2 in reported("com.dorsazo.player") }
        // Downloaded (the downloader takes a file only with the md5 the backend gave), then installed once.
        assertEquals(listOf("app_full_${self}_1.4.129.apk"), installs.map { File(it).name })

        // The shell's "pkg" command shows the upgrade's state.
        val replies = ArrayList<String>()
        Logger.setPrinter { _, tag, _, msg -> if (tag == "shell") replies += msg!! }
        MockMsgHandler.getInstance().handleMockMsg("dev@im.test", "dev:pkg")
        shadowOf(MockMsgHandler.getInstance().scheduler.looper).idle()
        assertTrue(replies.single().contains("app-$self - installed/installed"))
    }
}

@RunWith(RobolectricTestRunner::class)
class PkgWindowProcessTest : PkgUpgradeHost() {
    @Test
    fun aDownloadedUpgradeWaitsOutsideItsWindow() {
        backend.pkg.publish("com.dorsazo.player", 1, "2.0", "player 2.0".toByteArray(), nextBoot = true)
        // The device has been up past the first minutes after boot that next-boot upgrades take.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16))
        startServer()

        runUntil { 6 in reported("com.dorsazo.player") }
        assertTrue(MagicShellServer.record.installs.isEmpty())
    }
}

@RunWith(RobolectricTestRunner::class)
class PkgUnbindProcessTest : PkgUpgradeHost() {
    @Test
    fun anUnbindOnlyUpgradeOfABoundScreenLetsTheNextOneInstall() {
        // The device has been up past the first minutes after boot, and the screen gets bound.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16))
        startServer()
        val screens = ScreenManager.getInstance()
        runUntil { screens.getScreenInfo()?.id ?: 0L > 0 }
        backend.screens.bind(screens.getScreenInfo()!!.id, 10001)
        ImManager.getInstance().mockImMsg("admin@im.test", "[@ds_control@][[##json##:{\"cmd\":\"bind_switch\"}]]")
        runUntil { screens.getScreenInfo()!!.bind }

        // Waits in the queue for the screen to be unbound.
        backend.pkg.publish("com.dorsazo.player", 1, "2.0", "player 2.0".toByteArray(), unbind = true)
        ImManager.getInstance().mockImMsg("admin@im.test", "[@ds_control@][[##json##:{\"cmd\":\"do_upgrade\"}]]")
        runUntil { 1 in reported("com.dorsazo.player") }
        // Asked for by hand, so it installs at once, though queued after the first.
        val bytes = File("target/resources.ap_").readBytes()
        val url = backend.serveFile("$self-1.4.129", bytes)
        PkgManager.getSelf().setManualUpgrade(listOf(UpgradeInfo(self, "", 1, "", "1.4.129", "", url,
            PkgArea.md5(bytes), bytes.size.toLong(), 1, "", TimeRange.getDefault(), false, false, "manual-$self")),
            "manual-$self")

        runUntil { MagicShellServer.record.installs.isNotEmpty() }
        assertEquals(listOf("app_full_${self}_1.4.129.apk"), MagicShellServer.record.installs.map { File(it).name })
    }
}
