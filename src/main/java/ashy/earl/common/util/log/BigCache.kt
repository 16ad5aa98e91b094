package ashy.earl.common.util.log

import ashy.earl.app.App
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A log kept on disk in dir, at most about capacity bytes: when the current file passes half of
 * it, it becomes the previous file and a new one starts.
 */
class BigCache(private val capacity: Int, private val dir: File) {
    private val current = File(dir, "cache.log")
    private val previous = File(dir, "cache.log.1")
    private val format = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)

    @Synchronized
    fun append(tag: String, t: Throwable?, msg: String) {
        try {
            dir.mkdirs()
            if (current.length() > capacity / 2) {
                previous.delete()
                current.renameTo(previous)
            }
            PrintWriter(FileWriter(current, true)).use {
                it.println("${format.format(Date())} $tag: $msg")
                t?.printStackTrace(it)
            }
        } catch (e: Exception) {
            // the log is best effort
        }
    }

    companion object {
        @JvmStatic
        fun dirFor(name: String) = File(App.context.filesDir, "bigcache/$name")
    }
}
