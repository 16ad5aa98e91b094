package ashy.earl.downloader.data

/**
 * A downloaded or partly downloaded file: id is 0 until ResourceDb stores it.
 */
data class Resource(
    val id: Long,
    val url: String,
    val etag: String,
    val path: String,
    val size: Long,
    val md5: String,
    val mime: String,
    val encoding: String
)
