/*
 * Periodically measures storage space and inode counts and reports them when they change
 * meaningfully. start loads the last saved disk list into diskMap, marks the module inited and
 * queues the first check on the main loop. Each run of checkDisk feeds didCheckDisk, which
 * compares the new results with diskMap, saves and reports them if needed, and queues the next run
 * five minutes later. pendingTask always holds the next queued run, so refresh can cancel it and
 * run a check at once. The reported list holds the data directory plus either external storage or
 * a player-reported extra storage path.
 */
package com.dorsazo.server.monitor

import android.os.Build
import android.os.Environment
import android.system.Os
import ashy.earl.app.App
import ashy.earl.app.Module as AppComponent
import ashy.earl.retry.Logger
import ashy.earl.task.BinaryTask
import ashy.earl.task.NullaryTask
import ashy.earl.task.ScheduledTask
import com.dorsazo.data.DiskInfo
import com.dorsazo.player.client.PlayerClient
import com.dorsazo.server.client.SettingsStore
import com.dorsazo.server.screen.ScreenInfoReporter
import com.dorsazo.server.screen.ScreenManager
import kotlinx.serialization.builtins.ListSerializer
import java.io.File
import kotlin.math.abs

class DiskMonitor private constructor() : AppComponent() {
    private val store = SettingsStore.getInstance()
    /**
     * Keyed by disk path. It holds the most recently saved or reported measurement and is the
     * baseline for change detection.
     */
    private var diskMap = mapOf<String, DiskInfo>()

    private val scheduler = App.mainLoop
    private val reporter = ScreenManager.getInstance()
    private var pendingTask: ScheduledTask? = null

    companion object {
        private val storageRoots = arrayOf(
                Environment.getDataDirectory(),
                Environment.getExternalStorageDirectory()
        )

        private val SELF: DiskMonitor by lazy {
            DiskMonitor()
        }

        val instance: DiskMonitor
            get() = SELF
    }

    override fun start() {
        didGotDiskInfo(store.get("disk_last_disk_info", store.typeOf(ListSerializer(DiskInfo.serializer()))),
                null)
    }

    /**
     * If the stored list is null, diskMap stays empty, so every disk counts as new on the first
     * check.
     */
    private fun didGotDiskInfo(list: List<DiskInfo>?, error: Throwable?) {
        if (error != null) {
            error.printStackTrace()
            return
        }
        list?.run {
            diskMap = HashMap<String, DiskInfo>().apply {
                for (info in list) {
                    put(info.path, info)
                }
            }
        }
        if (Logger.isLoggable("app", 3)) {
            Logger.debug("app", null, "DiskMonitor~ inited: $diskMap")
        }
        markInited()
        pendingTask = scheduler.postTask(
                NullaryTask(this::checkDisk).then(this::didCheckDisk))
    }

    /**
     * Reads the player's storage list and combines it with local filesystem stats to build the
     * disk list.
     */
    private fun checkDisk(): List<DiskInfo> {

        val disks = arrayListOf<DiskInfo>()
        val player = PlayerClient.get()
        player.connect()
        // setStorageRoots and refresh are posted to the background loop, while storages() is read
        // on this thread after waitFor.
        App.bgLoop.postTask(NullaryTask {
            player.setStorageRoots(storageRoots)
        })
        player.waitFor(5000L)
        val storages = player.storages()
        App.bgLoop.postTask(NullaryTask {
            player.refresh()
        })
        var xromPath: String = ""
        var xromSize: Long = 0
        var xromExtraSize: Long = 0
        var xromFreeSpace: Long = 0
        var xromTotalSpace: Long = 0
        storages?.run {
            for (item in this) {
                // Only entries scoped "all" count toward the totals.
                if (item.scope != "all") {
                    continue
                }
                // Sizes of kind-0 entries are added to the data partition's free space. For
                // example, entries of 1 GiB and 2 GiB add 3 GiB.
                if (item.kind == 0 && item.size > 0) {
                    xromSize += item.size
                    continue
                }
                // For kind>0 entries, free and total space are summed across entries, but xromPath
                // keeps only the last entry's path.
                if (item.kind > 0) {
                    if (item.size > 0) {
                        xromExtraSize += item.size
                    }
                    xromPath = item.storagePath
                    val path = File(xromPath)
                    xromFreeSpace += path.freeSpace
                    xromTotalSpace += path.totalSpace
                }
            }
        }
        val rom = Environment.getDataDirectory()
        val romInodes = readInodeCounts(rom.path)
        disks.add(DiskInfo(
                rom.path,
                rom.totalSpace,
                rom.freeSpace + xromSize,
                romInodes[0], romInodes[1]
        ))
        // With no positive extra size and no free space on any extra storage path, external
        // storage is reported instead.
        if (xromExtraSize <= 0 && xromFreeSpace <= 0) {
            val sdcard = Environment.getExternalStorageDirectory()
            val inodes = readInodeCounts(sdcard.absolutePath)
            disks.add(
                    DiskInfo(
                            sdcard.path,
                            sdcard.totalSpace,
                            sdcard.freeSpace,
                            inodes[0], inodes[1]
                    )
            )
        } else {
            val inodes = readInodeCounts(xromPath)
            disks.add(
                    DiskInfo(
                            xromPath,
                            xromTotalSpace,
                            xromFreeSpace + xromExtraSize,
                            inodes[0], inodes[1]
                    )
            )
        }
        return disks
    }
    /**
     * Returns [total inodes, free inodes] from statvfs. Below API 21, or on any error, it returns
     * [0, 0].
     */
    private fun readInodeCounts(path: String): LongArray {
        return try {
            if (Build.VERSION.SDK_INT >= 21) {
                Os.statvfs(path).let {
                    longArrayOf(it.f_files, it.f_ffree)
                }
            } else {
                longArrayOf(0, 0)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            longArrayOf(0, 0)
        }
    }

    private var firstReport: Boolean = true
    private fun didCheckDisk(disks: List<DiskInfo>?, error: Throwable?) {
        if (error != null) {
            if (Logger.isLoggable("monitor", 6)) {
                Logger.error("monitor", error, "DiskMonitor~ didCheckDisk error")
            }
            // A failed check does not stop monitoring. It retries after 300000 ms.
            pendingTask = scheduler.postTaskDelayed(
                    NullaryTask(this::checkDisk).then(this::didCheckDisk), 5 * 60 * 1000L)
            return
        }
        var diskChanged = false
        // A disk counts as changed when it is new or its free space moved by more than 100 MiB.
        disks!!.forEach { info ->
            diskMap[info.path]?.run {
                // 100 * 1024 * 1024 is 104857600 bytes. Stored 2000 MiB free and now 1850 MiB
                // gives a 150 MiB difference, so the disk counts as changed. Paths missing from
                // the new list do not count as changes.
                if (abs(freeSpace - info.freeSpace) > 100 * 1024 * 1024) {
                    diskChanged = true
                }
            } ?: run {
                diskChanged = true
            }
        }
        if (diskChanged) {
            // A changed result also counts as the first report, so the separate startup report
            // below is never sent afterwards.
            firstReport = false
            diskMap = HashMap<String, DiskInfo>().apply {
                for (info in disks) {
                    put(info.path, info)
                }
            }
            store.put("disk_last_disk_info", store.typeOf(ListSerializer(DiskInfo.serializer())), disks, null)
            ScreenInfoReporter.instance.setDisks(disks)
            if (Logger.isLoggable("app", 3)) {
                Logger.debug("app", null, "DiskMonitor~ disk changed: $disks")
            }
        } else if (firstReport) {
            firstReport = false
            ScreenInfoReporter.instance.setDisks(disks)
            if (Logger.isLoggable("app", 3)) {
                Logger.debug("app", null, "DiskMonitor~ report for start up: $disks")
            }
        }
        pendingTask = scheduler.postTaskDelayed(
                NullaryTask(this::checkDisk).then(this::didCheckDisk), 5 * 60 * 1000L)
    }
    fun refresh() {
        // Canceling the queued run keeps only one chain of checks scheduled.
        pendingTask?.cancel()
        pendingTask = scheduler.postTask(NullaryTask(this::checkDisk).then(this::didCheckDisk))
    }
}
