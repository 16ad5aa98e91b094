package com.dorsazo.server.report

import android.os.SystemClock
import androidx.room.a_2
import androidx.room.j
import ashy.earl.api.ApiCallback
import ashy.earl.app.App
import ashy.earl.retry.DeviceUtils
import ashy.earl.task.NullaryTask
import ashy.earl.task.ScheduledTask
import com.dorsazo.netcore.ApiException
import com.dorsazo.server.network.MockMsgHandler
import com.dorsazo.server.network.ShellCommand
import com.dorsazo.server.screen.ScreenManager
import com.dorsazo.server.util.formatTimestamp
import java.io.File
import java.util.zip.ZipFile

/**
 * Keeps the events that the processes report in a database (Room, table `event`), until ApiReport has uploaded
 * them in a zip; uploaded events are deleted. Writes run on App.dbLoop.
 */
class ReportManager private constructor() {

    class Event(
        @JvmField val id: Long,
        @JvmField val pkg: String,
        @JvmField val key: String,
        @JvmField val event: ByteArray,
        @JvmField val fileSize: Long,
        @JvmField val filePath: String?,
        @JvmField val eventSize: Int
    )

    class StateRecord(val key: String, val pkg: String?, val count: Int, val size: Long)

    class EventRecord(val id: Long, val eventSize: Int, val filePath: String?, val fileSize: Long)

    class FileEventRecord(val id: Long, val key: String, val eventSize: Int, val filePath: String?, val fileSize: Long)

    abstract class EventDao {
        abstract fun insertEvent(row: Event): Long
        abstract fun getAllKeys(): List<String>
        abstract fun getState(key: String): StateRecord?
        abstract fun getEventsPage(key: String, offset: Int, limit: Int): List<Event>
        abstract fun getEventsByKey(key: String, limit: Int): List<EventRecord>
        abstract fun getFileEvents(limit: Int): List<FileEventRecord>
        abstract fun execSql(query: androidx.h.a.e): Int
    }

    abstract class InnerDb : j() {
        abstract fun eventDao(): EventDao
    }

    private val dao: EventDao by lazy {
        val db = ReportManager_InnerDb_Impl()
        db.init(a_2(App.context, "report.db"))
        db.eventDao()
    }

    /**
     * Stores one event of process [proc] under [key]; [json] is the event itself.
     */
    fun reportEvent(proc: String, key: String, json: String) {
        val bytes = json.toByteArray()
        App.dbLoop.post {
            dao.insertEvent(Event(0, proc, key, bytes, 0, null, bytes.size))
            scheduleUpload()
        }
    }

    /** The pending or running upload; set and cleared on App.dbLoop. */
    private var uploadTask: ScheduledTask? = null

    private fun scheduleUpload() {
        if (uploadTask == null) uploadTask = App.dbLoop.postDelayed(NullaryTask(::upload), UPLOAD_DELAY_MS)
    }

    /**
     * Zips the stored events, key by key, up to MAX_ZIP_BYTES, and hands the zip to ApiReport.
     */
    private fun upload() {
        val builder = ApiReport.ReportZipBuilder(File(App.context.cacheDir, "report.zip"), false)
        builder.writeHeader(screenId())
        var full = false
        for (key in dao.getAllKeys()) {
            var offset = 0
            while (!full) {
                val page = dao.getEventsPage(key, offset, PAGE_SIZE)
                full = builder.writeEntries(page, MAX_ZIP_BYTES)
                if (page.size < PAGE_SIZE) break
                offset += page.size
            }
            if (full) break
        }
        builder.finish()
        if (!builder.zipFile.exists()) {
            uploadTask = null
            return
        }
        // API calls start on the main loop, where netcore's retry policy lives; the result comes back here.
        App.mainLoop.post { ApiReport(builder).call(ApiCallback { _, e -> App.dbLoop.post { onUploaded(builder, e) } }) }
    }

    /** Drops what was uploaded: its rows, their attached files and the zip; rows left wait for the next upload. */
    private fun onUploaded(builder: ApiReport.ReportZipBuilder, e: ApiException?) {
        uploadTask = null
        if (e == null) {
            builder.stats.toArray().toList().chunked(PAGE_SIZE).forEach { dao.execSql(DeleteEvents(it)) }
            for (path in builder.zipFilePaths) File(path).delete()
        }
        builder.zipFile.delete()
        if (e != null || dao.getAllKeys().isNotEmpty()) scheduleUpload()
    }

    /** The id of this screen, as the server's ScreenManager keeps it; 0 while it has none. */
    private fun screenId(): Long = ScreenManager.getInstance().getScreenInfo()?.id ?: 0

    private class DeleteEvents(private val ids: List<Long>) : androidx.h.a.e {
        override fun getSql() = "delete from event where id in (${ids.joinToString(",") { "?" }})"

        override fun bindTo(statement: androidx.h.a.f) = ids.forEachIndexed { i, id -> statement.a(i + 1, id) }
    }

    /**
     * The debug shell's "report" command: the stored events, per key.
     */
    fun registerStateCommand() {
        MockMsgHandler.getInstance().register(object : ShellCommand("report", "Check report state") {
            override fun run(context: MockMsgHandler.RunContext, args: Array<String>?) {
                val sb = StringBuilder("-------- report -------")
                for (key in dao.getAllKeys()) {
                    val state = dao.getState(key) ?: continue
                    sb.append("\n").append(key).append(": ").append(state.count).append(" events, ")
                        .append(DeviceUtils.formatSize(state.size)).append(", from ").append(state.pkg)
                }
                reply(context, sb.toString(), 2000)
            }
        })
    }

    companion object {
        private const val UPLOAD_DELAY_MS = 60 * 1000L
        private const val PAGE_SIZE = 100
        private const val MAX_ZIP_BYTES = 512 * 1024L
        private val SELF by lazy { ReportManager() }

        @JvmStatic
        fun getInstance(): ReportManager = SELF

        /**
         * The wall-clock time of an uptime stamp (SystemClock.uptimeMillis).
         */
        @JvmStatic
        fun formatUptime(uptime: Long): String =
            formatTimestamp(System.currentTimeMillis() - SystemClock.uptimeMillis() + uptime)

        @JvmStatic
        fun eventToString(event: ByteArray): String = String(event)

        /**
         * The names of the entries of the zip file attached to an event.
         */
        @JvmStatic
        fun listZipEntries(file: File): List<String> = ZipFile(file).use { zip -> zip.entries().toList().map { it.name } }
    }
}
