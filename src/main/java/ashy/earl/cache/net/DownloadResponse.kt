package ashy.earl.cache.net

/**
 * What the server gave for one downloaded url.
 */
data class DownloadResponse(val url: String, val etag: String, val mimeType: String, val size: Long, val md5: String)
