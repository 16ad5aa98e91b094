/*
 * Drives CacheManager against a JDK HttpServer on a free local port. Fetch callbacks add to
 * results, and a listener adds each state change to events; await idles the main looper until
 * enough results have arrived.
 */
package ashy.earl.cache

import android.os.Looper
import ashy.earl.app.App
import ashy.earl.cache.core.CacheManager
import ashy.earl.cache.core.CacheStore
import ashy.earl.cache.core.CacheStore.CacheEntry
import ashy.earl.cache.core.CacheTask.CacheState
import ashy.earl.cache.debug.EmptyCacheListener
import ashy.earl.cache.model.CachePage
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress

// The player's cache fetches content from a local server, its listeners hear the states, and a
// restart finds what was cached; a url the server hasn't fails.
@RunWith(RobolectricTestRunner::class)
class CacheProcessTest {
    /**
     * A var so that the last step can serve different bytes under the same path.
     */
    private var body = ByteArray(50_000) { it.toByte() }
    private val events = ArrayList<String>()
    private val results = ArrayList<Pair<Boolean, CachePage?>>()

    /**
     * Polls up to 1000 times, 10 ms apart, running main-looper tasks so callbacks land; it returns
     * as soon as n results exist and otherwise falls through, leaving the assertions to report the
     * miss.
     */
    private fun await(n: Int) {
        repeat(1000) {
            if (results.size >= n) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun fetchesCachesAndRemembers() {
        App.init(RuntimeEnvironment.getApplication())
        // Port 0 lets the system pick a free port, which base then reads back.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/a.jpg") { ex ->
            ex.responseHeaders.add("Content-Type", "image/jpeg")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        val cache = CacheManager.getInstance()
        cache.start()
        cache.addListener(object : EmptyCacheListener() {
            override fun onStateChanged(entry: CacheEntry, oldState: CacheState, success: Boolean) {
                // Names lose the base prefix so the expected events do not depend on the port.
                events += "${entry.name.removePrefix(base)} ${CacheEntry.stateName(entry.state)}"
            }
        })

        cache.fetch("$base/a.jpg", "v1") { ok, page -> results += ok to page }
        await(1)
        val file = results[0].second!!.entries[0]
        assertTrue(results[0].first)
        assertEquals("image/jpeg", file.mimeType)
        assertTrue(body.contentEquals(File(file.path).readBytes()))
        assertTrue(cache.isCached("$base/a.jpg"))
        // The test expects state 2 once the file is cached.
        assertEquals(2, cache.getEntry("x", "$base/a.jpg")!!.state)
        // Once cached, a fetch answers at once.
        cache.fetch("$base/a.jpg", "v1") { _, page -> assertEquals(file.path, page!!.entries[0].path) }.also { assertTrue(it.isFinished) }

        // No context serves this path, so this fetch must fail.
        cache.fetch("$base/gone.mp4", null) { ok, page -> results += ok to page }
        await(2)
        assertFalse(results[1].first)
        assertNull(results[1].second)
        assertFalse(cache.isCached("$base/gone.mp4"))
        // Each url passed through caching first and then reached cached or failed, in fetch order.
        assertEquals(listOf("/a.jpg caching", "/a.jpg cached", "/gone.mp4 caching", "/gone.mp4 failed"), events)

        // A restart reads the store that the file loop wrote.
        val dir = File(App.context.filesDir, "cache")
        var entries: List<CacheEntry> = emptyList()
        // The store is written on another loop, so this polls up to 100 times, 10 ms apart, until
        // a cached entry shows up.
        repeat(100) {
            entries = CacheStore("lite_player", dir).getEntries()
            if (entries.any { it.isCached("lite_player") }) return@repeat
            Thread.sleep(10)
        }
        // The store keeps both urls: a.jpg as cached and gone.mp4 as not.
        assertEquals(listOf(true, false), entries.map { it.isCached("lite_player") })

        // A new version of the url is loaded again, not answered with the old file.
        body = ByteArray(1_000) { 7 }
        // The server now answers with 1000 bytes of 7, so matching contents proves the file was
        // fetched again.
        cache.fetch("$base/a.jpg", "v2") { ok, page -> results += ok to page }
        await(3)
        assertTrue(body.contentEquals(File(results[2].second!!.entries[0].path).readBytes()))
        server.stop(0)
    }
}
