package com.dorsazo.player.client

import android.os.ConditionVariable
import android.os.Environment
import ashy.earl.app.App
import java.io.File

/**
 * What the player keeps on each storage. The player process shares this app's folders, so they
 * are measured here: kind 0 is its cache on internal storage, kind 1 its folder
 * (Android/data/<package>) on another storage root; size is the bytes it holds there.
 */
class PlayerClient private constructor() {
    class Storage(val scope: String, val kind: Int, val size: Long, val storagePath: String)

    companion object {
        private val SELF by lazy { PlayerClient() }

        @JvmStatic
        fun get() = SELF
    }

    private var roots = arrayOf(Environment.getDataDirectory())
    @Volatile
    private var storages: List<Storage>? = null
    private val measured = ConditionVariable()

    /** Measures once in the background if nothing is measured yet. */
    fun connect() {
        if (storages == null) App.bgLoop.post { refresh() }
    }

    fun setStorageRoots(roots: Array<File>) {
        this.roots = roots
        refresh()
    }

    /** False when no measure is there after timeoutMs. */
    fun waitFor(timeoutMs: Long) = measured.block(timeoutMs)

    fun storages() = storages

    fun refresh() {
        val data = Environment.getDataDirectory()
        storages = roots.mapNotNull { root ->
            val dir = if (root == data) App.context.cacheDir else File(root, "Android/data/${App.pkg}")
            if (dir.isDirectory) Storage("all", if (root == data) 0 else 1, sizeOf(dir), dir.path) else null
        }
        measured.open()
    }

    private fun sizeOf(file: File): Long =
        if (file.isDirectory) file.listFiles()?.sumOf { sizeOf(it) } ?: 0L else file.length()
}
