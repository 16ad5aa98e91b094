package ashy.earl.downloader

import okhttp3.OkHttpClient

/**
 * Hands the downloader the client it derives its own from; asked once, on first use.
 */
fun interface OkHttpProvider {
    fun create(): OkHttpClient

    val okHttp: OkHttpClient
        get() = create()
}
