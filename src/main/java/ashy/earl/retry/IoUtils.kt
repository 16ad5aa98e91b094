package ashy.earl.retry

import java.io.Closeable

object IoUtils {
    @JvmStatic
    fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: Exception) {
            // Nothing to do: the stream is done with either way.
        }
    }
}
