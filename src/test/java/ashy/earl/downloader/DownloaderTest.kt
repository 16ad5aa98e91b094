/*
 * Tests Downloader against a local HttpServer whose /f handler records each Range header and
 * always sends an ETag. Listener events go into a synchronized list, and awaitEvents idles the
 * main looper until enough have arrived. Each test makes its own Downloader writing into the dl
 * folder, and checks the events, the ranges asked for and the file left on disk.
 */
package ashy.earl.downloader

import android.os.Looper
import ashy.earl.app.App
import ashy.earl.downloader.data.Resource
import ashy.earl.task.Tracker
import com.sun.net.httpserver.HttpServer
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.Duration
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class DownloaderTest {
    /**
     * Values 0..250 repeat, so bytes written at a wrong offset change the content and fail both
     * the content and the md5 checks.
     */
    private val body = ByteArray(100_000) { (it % 251).toByte() }
    /**
     * Lowercase hex of the body's MD5; the wrong-md5 test passes 32 zeros in the same form.
     */
    private val md5 = MessageDigest.getInstance("MD5").digest(body).joinToString("") { "%02x".format(it) }
    private val ranges = Collections.synchronizedList(ArrayList<String?>())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val events = Collections.synchronizedList(ArrayList<String>())
    /**
     * Volatile because the handler clears it on a server thread while the test thread sets or
     * reads it.
     */
    @Volatile
    private var cutOff = true
    private lateinit var dir: File

    // The first answer breaks off after 30000 bytes (unless cutOff is cleared); a Range request gets the rest.
    @Before
    fun setUp() {
        App.init(RuntimeEnvironment.getApplication())
        dir = File(App.context.filesDir, "dl")
        server.createContext("/f") { ex ->
            val range = ex.requestHeaders.getFirst("Range")
            ranges += range
            ex.responseHeaders.add("ETag", "\"v1\"")
            if (range == null) {
                ex.sendResponseHeaders(200, body.size.toLong())
                // The full length is declared but only 30000 bytes are written before the throw,
                // so the client sees a short body.
                ex.responseBody.write(body, 0, if (cutOff) 30_000 else body.size)
                ex.responseBody.flush()
                if (cutOff) {
                    // Cleared before the throw, so only the first plain request is cut.
                    cutOff = false
                    throw IOException("cut off")
                }
            } else {
                // Parses only the open-ended form: "bytes=30000-" gives from 30000, a 206 with
                // 70000 bytes and Content-Range "bytes 30000-99999/100000".
                val from = range.removePrefix("bytes=").removeSuffix("-").toInt()
                ex.responseHeaders.add("Content-Range", "bytes $from-${body.size - 1}/${body.size}")
                ex.sendResponseHeaders(206, (body.size - from).toLong())
                ex.responseBody.write(body, from, body.size - from)
            }
            ex.close()
        }
        server.start()
    }

    @After
    fun tearDown() = server.stop(0)

    private val listener = object : Downloader.DefaultListener() {
        override fun onFinished(request: Downloader.Request, resource: Resource, tracker: Tracker) {
            events += "finished ${resource.path} ${resource.size}"
        }

        override fun onFailed(request: Downloader.Request, e: Throwable, willRetry: Boolean, tracker: Tracker) {
            events += "failed ${e.javaClass.simpleName} $willRetry"
        }
    }

    private fun download(name: String, md5: String, loads: Int = 1): Pair<Downloader, List<Downloader.PendingRequest>> {
        val downloader = Downloader()
        downloader.configure(Downloader.Config(1, dir, name) { OkHttpClient() })
        // Each load is its own request for the same url and file; with loads 2 they share one
        // transfer.
        return downloader to List(loads) {
            downloader.load(Downloader.Request("http://127.0.0.1:${server.address.port}/f", File(dir, name), md5), listener)
        }
    }

    /**
     * Same polling as the cache test: up to 1000 rounds, 10 ms apart, stopping once n events
     * exist.
     */
    private fun awaitEvents(n: Int) {
        repeat(1000) {
            if (events.size >= n) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun fetchesAndResumesAnInterruptedTransfer() {
        download("resume", md5)
        val file = File(dir, "resume")
        awaitEvents(1)
        // The short body surfaces as a ProtocolException, and a retry is planned.
        assertEquals(listOf("failed ProtocolException true"), events)
        // Moving the clock 5 s lets the scheduled retry run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        awaitEvents(2)
        assertEquals("finished ${file.path} ${body.size}", events[1])
        // The retry asked only for the missing bytes, resuming at 30000 instead of starting over.
        assertEquals(listOf(null, "bytes=30000-"), ranges)
        assertTrue(body.contentEquals(file.readBytes()))
    }

    @Test
    fun rejectsAWrongMd5() {
        // The whole body is sent, so only the checksum can fail.
        cutOff = false
        download("md5", "0".repeat(32))
        val file = File(dir, "md5")
        awaitEvents(1)
        // A checksum mismatch is not retried, and no file is left behind.
        assertEquals(listOf("failed Md5MismatchException false"), events)
        assertFalse(file.exists())
    }

    @Test
    fun aSharedTransferGoesOnWhenOneOfItsRequestsIsCancelled() {
        val (downloader, requests) = download("shared", md5, 2)
        // Waits for the first two events before one request is cancelled.
        awaitEvents(2)
        downloader.cancel(requests[0])
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        awaitEvents(3)
        // The request left over still gets the finished file after the retry.
        assertEquals("finished ${File(dir, "shared").path} ${body.size}", events[2])
    }
}
