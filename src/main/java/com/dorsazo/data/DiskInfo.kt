package com.dorsazo.data

import kotlinx.serialization.Serializable

/** Space (bytes) and inodes of one storage, as DiskMonitor measured them. */
@Serializable
data class DiskInfo(
    val path: String,
    val totalSpace: Long,
    val freeSpace: Long,
    val inodes: Long,
    val freeInodes: Long
)
