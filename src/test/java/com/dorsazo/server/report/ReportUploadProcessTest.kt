/*
 * Tests event reporting in the server process. An event is stored in the report database, zipped
 * with a request.json entry, uploaded to the backend and then deleted. Variants send the zip
 * through the backend's object store node, or have that store refuse every try. ReportUploadHost
 * starts the server, first adding an UGCBE node at the backend's own port when oss is true, and
 * waits for the screen's info before each test. reportAndUpload steps the db, main and api loopers
 * in a fixed order and checks the single upload. ReportZipBuilderTest builds zips directly with
 * ApiReport.ReportZipBuilder.
 */
package com.dorsazo.server.report

import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import ashy.earl.app.App
import backend.HttpError
import backend.ReportArea
import com.dorsazo.netcore.ApiException
import com.dorsazo.netcore.NetCore
import com.dorsazo.server.ServerProcess
import com.dorsazo.server.screen.ScreenManager
import java.io.File
import java.time.Duration
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The event reports of the server process, started as MApp starts it, going up to the backend stand-in, which has an OSS node when oss is set. */
abstract class ReportUploadHost(private val oss: Boolean) : ServerProcess() {

    @Before
    fun setUp() {
        // With oss, the node points back at the backend itself on its own port.
        if (oss) backend.addNode("UGCBE", backend.port)
        startServer()
        // Elvis binds tighter than >, so a null info counts as id 0 and keeps the wait going.
        until("the screen's info") { ScreenManager.getInstance().getScreenInfo()?.id ?: 0L > 0 }
    }

    /** Reports an event, lets the upload that follows run, and checks what the backend got and what is left. */
    protected fun reportAndUpload(): ReportArea.Upload {
        ReportManager.getInstance().reportEvent("com.dorsazo.server", "api_request", """{"m":"get_screen_info"}""")
        // The db looper stores the event, then a minute is run on it so delayed db work comes due.
        // The main, api, main and db loopers each get a turn so the work each hands on runs.
        shadowOf(App.dbLoop.looper).idle()
        shadowOf(App.dbLoop.looper).idleFor(Duration.ofMinutes(1))
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(App.apiLoop.looper).idle()
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(App.dbLoop.looper).idle()
        // single() fails the test unless exactly one upload arrived.
        val upload = backend.reports.uploads.single()
        val zip = ZipInputStream(upload.zip.inputStream())
        assertEquals("request.json", zip.nextEntry!!.name)
        // The started server reports its own API calls under the same key, before and after this event.
        val json = String(zip.readBytes())
        // The JSON must open with sid 1001 and the api_request array; the event's object comes
        // after a comma because the server's own api_request entries precede it.
        assertTrue(json, json.startsWith("""{"sid":1001, "api_request":[""") && json.contains(""",{"m":"get_screen_info"}"""))
        val db = RuntimeEnvironment.getApplication().getDatabasePath("report.db").path
        SQLiteDatabase.openDatabase(db, null, SQLiteDatabase.OPEN_READONLY).use {
            // The event's row must be gone from report.db; the stored blob is compared as text.
            assertEquals(0, DatabaseUtils.queryNumEntries(it, "event", "cast(event as text) = ?", arrayOf("""{"m":"get_screen_info"}""")))
        }
        return upload
    }
}

@RunWith(RobolectricTestRunner::class)
class ReportZipUploadProcessTest : ReportUploadHost(false) {
    @Test
    fun reportedEventIsZippedUploadedAndDeleted() {
        // Without an object store node, the upload form carries batch_job device_upt.
        assertEquals("device_upt", reportAndUpload().fields["batch_job"])
    }
}

@RunWith(RobolectricTestRunner::class)
class ReportOssUploadProcessTest : ReportUploadHost(true) {
    @Test
    fun withAnOssNodeTheZipGoesThroughTheObjectStore() {
        // With the node, upload_type names a blob key, and the one blob the store holds must end
        // with stat ok.
        assertEquals("upl_file_blob_key", reportAndUpload().fields["upload_type"])
        assertEquals("ok", backend.reports.blobs.values.single().stat)
    }
}

@RunWith(RobolectricTestRunner::class)
class ReportOssRejectedProcessTest : ReportUploadHost(true) {
    @Test
    fun anObjectStoreThatRejectsEveryTryFailsTheReport() {
        // Every request under the bucket path fails with 403 and an InvalidAccessKeyId body.
        backend.route("/${ReportArea.BUCKET}/") { _, _ -> throw HttpError(403, "<Error><Code>InvalidAccessKeyId</Code></Error>") }
        val builder = ApiReport.ReportZipBuilder(File(RuntimeEnvironment.getApplication().cacheDir, "rejected.zip"), false)
        builder.writeHeader(1)
        // The event's last argument is the row's byte count, 2 for {}, as in the camera rows
        // below.
        builder.writeEntries(listOf(ReportManager.Event(1, "p", "k", "{}".toByteArray(), 0, null, 2)), 0)
        builder.finish()
        // execute runs on another thread and runCatching keeps what it throws; the cast fails the
        // test unless that is an ApiException.
        val error = Executors.newSingleThreadExecutor().submit<Throwable?> {
            runCatching { ApiReport(builder).execute(NetCore.getNetCore()) }.exceptionOrNull()
        }.get() as ApiException
        // The error must have type 5 and code 403, the status the store returned.
        assertEquals(5 to 403, error.type to error.code)
        // The store saw the blob and must hold it as error.
        assertEquals("error", backend.reports.blobs.values.single().stat)
    }
}

/** The zip that ReportManager builds, batch by batch, without a server. */
@RunWith(RobolectricTestRunner::class)
class ReportZipBuilderTest {
    @Test
    fun cameraRowsZippedInTwoBatchesMakeOneListOfDaySummaries() {
        val builder = ApiReport.ReportZipBuilder(File(RuntimeEnvironment.getApplication().cacheDir, "camera.zip"), false)
        builder.writeHeader(1)
        for (id in 1L..2L) {
            // time is 1_700_000_000_000 plus id days of 86_400_000 ms: id 1 gives
            // 1_700_086_400_000 and id 2 gives 1_700_172_800_000.
            val row = """{"time":${1_700_000_000_000L + id * 86_400_000L},"count":1}""".toByteArray()
            // Each row goes in its own writeEntries call, so the two rows lie in separate batches
            // of one zip.
            builder.writeEntries(listOf(ReportManager.Event(id, "p", "camera", row, 0, null, row.size)), Long.MAX_VALUE)
        }
        builder.finish()
        val json = ZipFile(builder.zipFile).use { String(it.getInputStream(it.getEntry("request.json")).readBytes()) }
        // The two rows, one day apart, must give two entries in the single camera array.
        assertEquals(2, JSONObject(json).getJSONArray("camera").length())
    }

    @Test
    fun finishLeavesNoAttachedZipOpen() {
        val dir = RuntimeEnvironment.getApplication().cacheDir
        val attached = File(dir, "attached.zip")
        // A real zip with one one-byte entry, given to the event as its attached file.
        ZipOutputStream(attached.outputStream()).use { it.putNextEntry(ZipEntry("shot.jpg")); it.write(1) }
        val builder = ApiReport.ReportZipBuilder(File(dir, "with-file.zip"), false)
        builder.writeHeader(1)
        builder.writeEntries(listOf(ReportManager.Event(1, "p", "shot", "{}".toByteArray(), 1, attached.path, 2)), Long.MAX_VALUE)
        builder.finish()
        // /proc/self/fd lists this process's open descriptors on Linux; after finish the attached
        // zip must not be among them.
        val open = File("/proc/self/fd").listFiles()!!.map { it.canonicalPath }
        assertFalse(attached.canonicalPath in open)
    }
}
