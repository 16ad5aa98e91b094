package com.dorsazo.player.core.service

import android.webkit.MimeTypeMap
import android.webkit.WebResourceResponse
import ashy.earl.app.App
import com.dorsazo.player.playback.ScreenManager
import java.io.File
import java.io.FileInputStream

/**
 * The files the player itself serves to web pages, under the app's files dir `local/`: a request
 * for `ds://<host>/<path>`, or for `http(s)://<host>/<path>` of the player's own hosts (`call`, the
 * call service, and `pos`, the queue display's position service), is answered with
 * `local/<host>/<path>` when that file is there. Pages also get an init script with the screen's
 * identity.
 */
class LocalResources private constructor() {
    fun resolvePath(url: String): String? {
        val rest = when {
            url.startsWith("ds://") -> url.substring(5)
            url.startsWith("http://call") || url.startsWith("http://pos") -> url.substring(7)
            url.startsWith("https://call") || url.startsWith("https://pos") -> url.substring(8)
            else -> return null
        }.substringBefore('?').substringBefore('#')
        val base = File(App.context.filesDir, "local")
        val file = File(base, rest)
        return if (file.isFile && file.canonicalPath.startsWith(base.canonicalPath + File.separator)) file.path else null
    }

    /** Run in each page once it has loaded: `window.dsScreen` holds the screen's id, key and orientation. */
    fun getInitScript(): String {
        val info = ScreenManager.getInstance().getScreenInfo()
            ?: return "window.dsScreen=null;"
        return "window.dsScreen={id:${info.screenId},key:'${info.screenKey ?: ""}'," +
                "orientation:${info.screenOrientation}};"
    }

    companion object {
        private val instance = LocalResources()

        @JvmStatic
        fun getInstance() = instance

        /** The file at path as a web response, typed by its extension; null when it can't be read. */
        @JvmStatic
        fun createResponse(path: String): WebResourceResponse? {
            val file = File(path)
            if (!file.isFile) return null
            val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension)
                ?: "application/octet-stream"
            return WebResourceResponse(mime, "utf-8", FileInputStream(file))
        }
    }
}
