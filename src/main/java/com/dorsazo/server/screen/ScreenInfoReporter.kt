/*
 * Collects the device's disks, apps and IP address and reports them to the server in one debounced
 * edit request. Each setter ignores unchanged input; otherwise it copies the value, marks the
 * state dirty and reschedules editScreen on the main loop ten seconds later. A burst of changes
 * therefore yields a single request. editScreen sends the current screen info with the cached
 * values. On success, didEditScreen reports app info if the apps had changed and schedules again,
 * which does nothing unless something changed in the meantime.
 */
package com.dorsazo.server.screen

import ashy.earl.app.App
import ashy.earl.retry.Logger
import ashy.earl.task.NullaryTask as KotlinClosure0
import ashy.earl.api.ApiCallback
import ashy.earl.task.ScheduledTask
import ashy.earl.task.Scheduler
import com.dorsazo.data.AppInfo
import com.dorsazo.data.DiskInfo
import com.dorsazo.netcore.ApiCall
import com.dorsazo.netcore.ApiException as NetCoreException

class ScreenInfoReporter private constructor() {
    private val taskQueue: Scheduler = App.mainLoop
    private val disks = ArrayList<DiskInfo>()
    private val apps = HashMap<String, AppInfo>()
    private var ip = ""
    private var dirty = false
    /**
     * Holds the delayed edit; every new change cancels and replaces it, so only the latest
     * scheduled edit runs.
     */
    private var pendingTask: ScheduledTask? = null
    private var appsChanged = false

    companion object {
        val instance: ScreenInfoReporter
            get() = SELF

        private val SELF by lazy { ScreenInfoReporter() }
    }

    fun setDisks(disks: List<DiskInfo>) {
        if (this.disks == disks) {
            return
        }
        this.disks.clear()
        this.disks.addAll(disks)
        dirty = true
        scheduleEdit()
    }

    fun setApps(apps: Map<String, AppInfo>) {
        if (this.apps == apps) {
            return
        }
        this.apps.clear()
        this.apps.putAll(apps)
        dirty = true
        appsChanged = true
        scheduleEdit()
    }

    fun setIp(ip: String) {
        if (this.ip == ip) {
            return
        }
        this.ip = ip
        dirty = true
        scheduleEdit()
    }

    private fun scheduleEdit() {
        if (!dirty) return

        pendingTask?.cancel()
        pendingTask = taskQueue.postTaskDelayed(KotlinClosure0(::editScreen), 10 * 1000L)
    }

    private fun editScreen() {
        pendingTask = null
        // Clearing dirty before the request means changes arriving while it is in flight set it
        // again, and the scheduleEdit call in didEditScreen then sends them.
        dirty = false

        val screenInfo = ScreenManager.getInstance().getScreenInfo()
            ?: return
        // A screen id of 0 skips the request; since dirty is already false, only a later setter
        // call schedules another attempt.
        if (screenInfo.id == 0L)
            return
        // apps is copied into a new map here, while disks is passed as the reporter's own list.
        ScreenEditRequest(screenInfo, ip, HashMap(apps), disks)
                .call(ApiCallback(::didEditScreen), App.apiLoop, ApiCall.retryPolicy)
    }

    private fun didEditScreen(ret: Boolean?, error: NetCoreException?) {
        if (error != null) {
            if (Logger.isLoggable("report", 6)) {
                Logger.error("report", error, "ScreenInfoReporter~ Edit screen failed!")
            }
            // On failure, appsChanged stays set and nothing is rescheduled, so the app-info report
            // waits for the next successful edit.
            return
        }

        if (appsChanged) {
            ScreenManager.getInstance().reportAppInfo()
            appsChanged = false
        }
        scheduleEdit()
    }
}
