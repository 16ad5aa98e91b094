/*
 * Writes an H5 zip whose web/app.json names com.dorsazo.other and gives it to PkgInstaller as the
 * upgrade of com.dorsazo.h5demo. The listener records either success or the cause of the error.
 * The test then pumps the file loop and the main looper until one of them fires, and checks both
 * the error message and that no install directory was created.
 */
package com.dorsazo.server.api

import android.os.Looper
import ashy.earl.app.App
import com.dorsazo.data.UpgradeInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class PkgInstallerProcessTest {
    @Test
    fun refusesAnH5ZipWhoseAppJsonNamesAnotherPackage() {
        val app = RuntimeEnvironment.getApplication()
        App.init(app)
        val zip = File(app.filesDir, "h5.zip")
        ZipOutputStream(zip.outputStream()).use {
            it.putNextEntry(ZipEntry("web/app.json"))
            it.write("""{"pkg":"com.dorsazo.other","version":"1.0"}""".toByteArray())
            it.putNextEntry(ZipEntry("web/index.html"))
            it.write("<html/>".toByteArray())
        }
        var error: Throwable? = null
        var installed = false
        PkgInstaller(UpgradeInfo("com.dorsazo.h5demo", "", 2, "", "1.0", zip.path, "", "", 0, 4, "",
            emptyList(), false, false), object : PkgInstaller.Listener {
            override fun onSuccess() {
                installed = true
            }

            override fun onError(e: PkgInstaller.InstallException) {
                error = e.cause
            }

            override fun onProgress(msg: String) {}
        }).start()
        // The loop has no timeout: it idles App.fileLoop and the main looper in turn until a
        // callback sets error or installed.
        while (error == null && !installed) {
            shadowOf(App.fileLoop.looper).idle()
            shadowOf(Looper.getMainLooper()).idle()
        }

        // error holds the InstallException's cause, so its message is the installer's mismatch
        // text comparing the zip's package with the requested one.
        assertEquals("zip pkg error: com.dorsazo.other vs com.dorsazo.h5demo", error!!.message)
        // The refused package must leave nothing under h5_package.
        assertFalse(File(app.filesDir.parentFile, "h5_package/com.dorsazo.h5demo").exists())
    }
}
