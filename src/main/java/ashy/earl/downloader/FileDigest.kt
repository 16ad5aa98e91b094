/*
 * Reads a file in 4096-byte chunks into an MD5 digest and renders it as lowercase hex, returning
 * null when the file can't be opened or read. It also keeps just the tail of a string.
 */
package ashy.earl.downloader

import android.text.TextUtils
import ashy.earl.retry.IoUtils
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.MessageDigest

fun lastChars(s: String): String {
    if (TextUtils.isEmpty(s)) {
        return ""
    }
    val n = s.length
    val k = (n - 20)
    // At most the final 20 characters are kept. A 5-character string comes back whole because k is
    // negative, and a 25-character one loses its first 5.
    return s.substring(if (k < 0) 0 else k, n)
}

fun computeMd5(file: File): String? {
    val md5Digest = MessageDigest.getInstance("MD5")
    md5Digest.reset()
    var stream: FileInputStream? = null
    try {
        stream = FileInputStream(file.path)
        val buffer = ByteArray(4096)
        while (true) {
            val r = stream.read(buffer)
            if (r <= 0) {
                break
            }
            md5Digest.update(buffer, 0, r)
        }
        val bytes = md5Digest.digest()
        return bytes.toHex()
    } catch (e: IOException) {
        // an unreadable file yields no digest
    } finally {
        IoUtils.closeQuietly(stream)
    }
    return null
}

private fun ByteArray.toHex(): String {
    val sb = StringBuilder()
    forEach {
        // Masking with 0xFF makes negative bytes positive, so byte -1 gives "ff". A single digit
        // such as "a" is padded to "0a", so every byte takes two characters.
        val str = Integer.toHexString(0xFF and it.toInt())
        if (str.length == 1) {
            sb.append('0')
        }
        sb.append(str)
    }
    return sb.toString()
}
