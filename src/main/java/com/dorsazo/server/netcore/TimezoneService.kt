/*
 * Answers a binder query for the device's time zone by loading one fixed web page in a WebView and
 * reading its visitor-info block. A query posts a load task to App.mainLoop and blocks its binder
 * thread on a ConditionVariable. When the page finishes, injected JavaScript calls parseInfo,
 * which stores a ZoneInfo under the service lock and opens the condition. One die timer, replaced
 * on each reschedule, kills the whole process once its latest deadline passes.
 */
package com.dorsazo.server.netcore

import android.annotation.SuppressLint
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.ConditionVariable
import android.os.Process
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.RequiresApi
import ashy.earl.app.App
import ashy.earl.retry.Logger
import ashy.earl.task.NullaryTask
import ashy.earl.task.ScheduledTask
import ashy.earl.magicshell.util.net.IpUtils
import com.dorsazo.data.ZoneInfo
import com.dorsazo.remote.ITimezoneQuery
import java.util.HashMap

class TimezoneService : Service() {
    companion object

    /**
     * Written by parseInfo on the JavaScript bridge thread and read by queryZoneInfo on a binder
     * thread, so both go through the service's monitor. It stays null until a page passes every
     * check and is never cleared, so a later query can return an earlier result.
     */
    private var zoneInfo: ZoneInfo? = null
    private inner class QueryBinder : ITimezoneQuery.Stub() {
        override fun queryZoneInfo(timeoutMs: Long): ZoneInfo? {
            // Pushes the die deadline past this wait plus 5 seconds, e.g. timeoutMs 10000 gives
            // 15000 ms, so the process is not killed while this caller is still waiting.
            scheduleDie(timeoutMs + 5000)

            val variable = ConditionVariable(false)
            // The WebView has to be created and driven on the main thread, so loading is handed to
            // the main loop while this binder thread waits.
            val task = App.mainLoop.post(
                NullaryTask(
                    LoadTask(this@TimezoneService, variable)
                )
            )
            // Wakes when parseInfo opens the condition, whether or not parsing succeeded, or after
            // timeoutMs. On timeout the page may still finish later and fill zoneInfo for a
            // following query.
            variable.block(timeoutMs)

            // Yields null if no page result has passed the checks yet.
            return synchronized(this@TimezoneService) {
                Log.e("TimezoneService", "waitForResult: ${zoneInfo}")
                zoneInfo
            }
        }

        private inner class LoadTask(
            private val service: TimezoneService,
            private val variable: ConditionVariable
        ) : () -> Unit {
            override fun invoke() {
                service.loadPage(variable)
            }
        }
    }

    private val binder = QueryBinder()
    override fun onBind(intent: Intent?): ITimezoneQuery.Stub {
        return binder
    }

    private var dieTask: ScheduledTask? = null
    /**
     * Cancels the previous timer before posting a new one, so the latest call sets the deadline
     * even when it is earlier than the old one; e.g. parseInfo's 5 s replaces a query's longer
     * deadline. Synchronized because binder threads, the bridge thread and onCreate all call it.
     */
    @Synchronized
    private fun scheduleDie(delay: Long) {
        val t = dieTask
        if (t != null) {
            t.cancel()
        }

        dieTask = App.mainLoop.postDelayed(NullaryTask(DieTask(this)), delay)
    }

    private class DieTask(private val service: TimezoneService) : () -> Unit {
        override fun invoke() {
            service.die()
        }
    }

    private fun die() {
        if (Logger.isLoggable("TimezoneService", 6)) {
            Logger.error("TimezoneService", null, "die...")
        }
        // Ends the whole process, not just this service, so any pending WebView work and binder
        // calls end with it.
        Process.killProcess(Process.myPid())
    }

    private fun loadPage(variable: ConditionVariable) {
        @SuppressLint("SetJavaScriptEnabled")
        val view = WebView(App.context)
        // Uses a desktop user agent, enables JavaScript and DOM storage, and bypasses the cache so
        // each load fetches the page from the network.
        view.settings.apply {
            userAgentString =
                "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.138 Safari/537.36"
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            cacheMode = WebSettings.LOAD_NO_CACHE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            }
        }

        view.webViewClient = BlockingWebViewClient(view)
        view.webChromeClient = ProgressChromeClient()

        // Exposed to the page as the global Android object. The script injected in onPageFinished
        // calls gotInfo, which runs on a WebView background thread rather than the main thread.
        view.addJavascriptInterface(object {
            @JavascriptInterface
            fun gotInfo(infos: String) {
                parseInfo(infos, variable)
            }
        }, "Android")

        view.loadUrl("https://www.ipip.net/")
    }

    // Parses the page's info text line by line, in its Chinese or English form
    private fun parseInfo(infos: String, variable: ConditionVariable) {
        var ipStr = ""
        var location = ""
        var timezone = ""
        var longitude = 0.0
        var latitude = 0.0
        for (line in infos.split("\n")) {
            val trimmed = line.trim()
            if (Logger.isLoggable("TimezoneService", 6)) {
                Logger.error("TimezoneService", null, "line: $trimmed")
            }
            // The longer IP label is tested before the case-insensitive IP check, because that
            // check would also match it. Each substring length equals its label's length, so only
            // the text after the label is kept.
            if (trimmed.startsWith("IP地址")) {
                ipStr = trimmed.substring(4)
            } else if (trimmed.startsWith("IP", true)) {
                ipStr = trimmed.substring(2)
            } else if (trimmed.startsWith("位置信息")) {
                location = trimmed.substring(4)
            } else if (trimmed.startsWith("Location", true)) {
                location = trimmed.substring(8)
            } else if (trimmed.startsWith("经纬度")) {
                // The first number becomes latitude and the second longitude. A value that is not
                // a number becomes 0.0, and a line without exactly one comma leaves both values as
                // they were.
                val xy = trimmed.substring(3).split(",")
                if (xy.size == 2) {
                    latitude = xy[0].trim().toDoubleOrNull() ?: 0.0
                    longitude = xy[1].trim().toDoubleOrNull() ?: 0.0
                } else {
                    continue
                }
            } else if (trimmed.startsWith("Longitude and Latitude", true)) {
                // E.g. 'Longitude and Latitude31.23,121.47' gives latitude 31.23 and longitude
                // 121.47.
                val xy = trimmed.substring(22).split(",")
                if (xy.size == 2) {
                    latitude = xy[0].trim().toDoubleOrNull() ?: 0.0
                    longitude = xy[1].trim().toDoubleOrNull() ?: 0.0
                } else {
                    continue
                }
            } else if (trimmed.startsWith("时区")) {
                timezone = trimmed.substring(2)
            } else if (trimmed.startsWith("Time Zone", true)) {
                // E.g. 'Time ZoneAsia/Tokyo' yields 'Asia/Tokyo'.
                timezone = trimmed.substring(9)
            }
        }
        var done = false
        // A result is kept only when the zone contains a slash, the IP text parses and a location
        // was seen. Coordinates are optional and stay 0.0 if missing.
        if (timezone.length > 0 && timezone.contains("/")
            && ipStr.length > 0 && IpUtils.parseIp(ipStr) != null
            && location.length > 0
        ) {
            done = true
        }
        if (done) {
            synchronized (this@TimezoneService) {
                // The region text joins location and IP, e.g. location 'Tokyo' and IP text ip give
                // 'Tokyo/ip'.
                zoneInfo = ZoneInfo(
                    "ipip-webview",
                    timezone,
                    location + "/" + ipStr,
                    latitude,
                    longitude
                )
            }
            if (Logger.isLoggable("TimezoneService", 6)) {
                Logger.error("TimezoneService", null, "Got info: $zoneInfo")
            }
        }
        // Opened even on failure so the waiting query returns at once instead of at its timeout.
        // After that the die timer is cut to 5 seconds.
        variable.open()
        scheduleDie(5_000)
    }


    // Only the main page itself is loaded; every other request gets a stub response
    private class BlockingWebViewClient(private val webView: WebView) : WebViewClient() {
        /**
         * Gives blocked subresources a small plain-text body instead of a network fetch.
         */
        fun blockedResponse(): WebResourceResponse {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                HashMap<String, String>().apply {
                    set("Access-Control-Allow-Origin", "*")
                }
                WebResourceResponse(
                    "text/plain",
                    "utf-8",
                    "[blocked]".byteInputStream()
                )
            } else {
                WebResourceResponse(
                    "text/plain",
                    "utf-8",
                    "[blocked]".byteInputStream()
                )
            }
        }

        /**
         * Used on API 21 and later. Only the exact page URL string passes, so a redirect or any
         * differently written URL also gets the stub. Returning null lets the WebView fetch
         * normally.
         */
        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        override fun shouldInterceptRequest(
            view: WebView?,
            request: WebResourceRequest
        ): WebResourceResponse? {
            val url = request.url.toString()
            if (url != "https://www.ipip.net/") {
                if (Logger.isLoggable("TimezoneService", 6)) {
                    Logger.error("TimezoneService", null, "shouldInterceptRequest[block]: $url")
                }
                return blockedResponse()
            }

            Log.w("TimezoneService", "shouldInterceptRequest: $url")
            return null
        }

        /**
         * Older string-based overload with the same allow rule, for WebView versions that call
         * this variant.
         */
        override fun shouldInterceptRequest(
            view: WebView?,
            url: String?
        ): WebResourceResponse? {
            if (url != "https://www.ipip.net/") {
                if (Logger.isLoggable("TimezoneService", 6)) {
                    Logger.error("TimezoneService", null, "shouldInterceptRequest[block]: $url")
                }
                return blockedResponse()
            }

            Log.w("TimezoneService", "shouldInterceptRequest: $url")
            return null
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            if (Logger.isLoggable("TimezoneService", 6)) {
                Logger.error("TimezoneService", null, "onPageFinished -> $url")
            }
            // Runs the bridge call with the text of the first element of class yourInfo. If the
            // page has no such element the script fails, gotInfo is never called and the query
            // waits out its timeout.
            webView.loadUrl("javascript:Android.gotInfo(document.getElementsByClassName('yourInfo')[0].textContent)")
        }
    }

    private class ProgressChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            if (Logger.isLoggable("TimezoneService", 6)) {
                Logger.error("TimezoneService", null, "onProgressChanged: $newProgress")
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Turns on remote debugging of web content for every WebView in this process.
        WebView.setWebContentsDebuggingEnabled(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // This has to run before any WebView is created in the process, which is why it
            // happens here and not in loadPage.
            WebView.enableSlowWholeDocumentDraw()
        }
        // Starts the die timer at creation, so a process that is never queried still exits after 5
        // seconds.
        scheduleDie(5_000)
    }
}
