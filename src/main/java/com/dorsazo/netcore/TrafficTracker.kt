/*
 * Measures one call's network traffic and timing. The constructor takes a stats tag from a shared
 * pool, snapshots data-layer stats and tags the current thread, so it must be created on the
 * thread whose traffic is measured. finish, or reportError with an error, diffs a new snapshot
 * against that baseline, reads the bytes for the tag, clears the thread tag, returns the tag to
 * the pool and logs through netcoreImpl.
 */
package com.dorsazo.netcore

import android.net.NetworkStats
import android.net.TrafficStats
import android.os.SystemClock
import com.dorsazo.network.NetworkUtils2
import java.util.LinkedList

internal class TrafficTracker(private val method: String,
                              private val netcoreImpl: NetCore.NetCoreImpl) {
    private val tag: Int
    private val createdAt: Long
    private val baselineStats: NetworkStats?
    private var responseAt: Long
    private var completedAt: Long
    private var status: String

    init {
        tag = takeTag()
        createdAt = SystemClock.uptimeMillis()
        baselineStats = NetworkUtils2.getDataLayerSnapshot()
        responseAt = -1
        completedAt = -1
        status = ""

        // Tags this thread's traffic so it can be read back for this request.
        TrafficStats.setThreadStatsTag(tag)
    }

    /**
     * Without an error it only records the first-response time that finish uses later; with an
     * error it also releases the tag and logs right away.
     */
    fun reportError(error: ApiException? = null) {
        responseAt = SystemClock.uptimeMillis()
        if (error != null) {
            status = "error-${error.reason()}"
            val diffSnapshot = baselineStats?.let { NetworkUtils2.getDataLayerSnapshot()?.subtract(it) }
            val traffic = NetworkUtils2.getTrafficByTag(diffSnapshot, tag)
            if (TrafficStats.getThreadStatsTag() == tag) TrafficStats.clearThreadStatsTag()
            returnTag(tag)

            // traffic.first is logged as download bytes and traffic.second as upload bytes;
            // gotAllResponseAfter is fixed at 0 on this path.
            netcoreImpl.logEvent(method,
                    uploadBytes = traffic.second.toInt(), downloadBytes = traffic.first.toInt(),
                    firstResponseAfter = (responseAt - createdAt).toInt(),
                    gotAllResponseAfter = 0, status)
        }
    }

    fun finish(error: ApiException? = null) {
        completedAt = SystemClock.uptimeMillis()
        status = if (error != null) "error-${error.reason()}" else "ok"
        val diffSnapshot = baselineStats?.let { NetworkUtils2.getDataLayerSnapshot()?.subtract(it) }
        val traffic = NetworkUtils2.getTrafficByTag(diffSnapshot, tag)
        if (TrafficStats.getThreadStatsTag() == tag) TrafficStats.clearThreadStatsTag()
        returnTag(tag)

        netcoreImpl.logEvent(method,
                uploadBytes = traffic.second.toInt(), downloadBytes = traffic.first.toInt(),
                firstResponseAfter = (responseAt - createdAt).toInt(),
                gotAllResponseAfter = (completedAt - responseAt).toInt(), status)
    }

    companion object {
        private var nextTag = 0xFF000000.toInt()
        private val sRecycleTags = LinkedList<Int>()

        @Synchronized
        private fun takeTag(): Int {
            return when {
                // Returned tags are reused first, oldest first; nextTag counts upward only when
                // none are free.
                sRecycleTags.isEmpty() -> nextTag++
                else -> sRecycleTags.pollFirst()
            }
        }

        @Synchronized
        private fun returnTag(tag: Int) {
            sRecycleTags += tag
        }
    }
}
