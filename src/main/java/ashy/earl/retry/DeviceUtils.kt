/*
 * Small process-wide helpers. The process name is read once from /proc/<pid>/cmdline and cached
 * under a class lock. Thread assertions compare the caller against the main looper's thread. The
 * rest work on their own: free disk space, reading a UTF-8 file, null-tolerant equality,
 * human-readable sizes and hex-encoded message digests.
 */
package ashy.earl.retry

import android.os.Looper
import android.os.Process
import android.os.StatFs
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

/**
 * Utiles.
 */
object DeviceUtils {

  private var processNameCache: String? = null

  /**
   * 应用程序主线程对象
   *
   * @see android.os.Looper.getMainLooper
   */
  private val mainThread: Thread = Looper.getMainLooper().thread

  /**
   * 获得当前进程的名号
   *
   * @return 进程名号
   */
  @JvmStatic
  fun processName(): String {
    // Fast path: once a name is cached, return it without taking the lock.
    processNameCache?.let { return it }
    synchronized(DeviceUtils::class) {
      // Checked again inside the lock so that callers racing on the first call read the file only
      // once.
      if (null == processNameCache) {
        val pid = Process.myPid()
        // Only the first 200 bytes are read, so a longer cmdline is cut at that length.
        val data = ByteArray(200)
        var fis: FileInputStream? = null
        try {
          fis = FileInputStream("/proc/" + pid + "/cmdline")
          val read = fis!!.read(data)
          // name ends at the first zero byte or at the end of the read data
          var length = 0
          // cmdline separates arguments with zero bytes, so bytes "com.app\0--x" give length 7 and
          // the name "com.app".
          while (length < read && data[length].toInt() != 0x00) {
            length++
          }
          processNameCache = String(data, 0, length, Charsets.UTF_8)
          return processNameCache!!
        } catch (e: IOException) {
          //Ignore:
        } finally {
          IoUtils.closeQuietly(fis)
        }
        // The fallback is not cached, so a later call tries to read the file again.
        return "unknow-$pid"
      }
      return processNameCache!!
    }
  }


  /**
   * 断言函数保证当前访问在主线程中执行，如果不是在主线程中执行则抛出异常 {@see IllegalAccessError}
   *
   * @throws IllegalAccessError 当前方法没有在主线程中执行
   */
  @JvmStatic
  fun assertMainThread() {
    // Compared by reference, because the main looper owns exactly one thread object.
    if (mainThread !== Thread.currentThread()) {
      throw IllegalAccessError("This method must be access in Main thread, current is :" + Thread.currentThread())
    }
  }

  /**
   * 断言函数保证当前访问不在主线程中执行，如果在主线程中执行则抛出异常 {@see IllegalAccessError}
   *
   * @throws IllegalAccessError 当前方法在主线程中执行
   */
  @JvmStatic
  fun assertNotMainThread() {
    if (Thread.currentThread() === mainThread) {
      throw IllegalAccessError("This method must be invoked not in main thread!")
    }
  }

  /**
   * 获得目标路径的可用存储空间大小
   *
   * @param path 目标路径
   * @return 可用存储空间大小, 如果为－1表示失败
   */
  @JvmStatic
  fun availableSpace(path: String): Long {
    try {
      val stat = StatFs(path)
      // Converting to Long before multiplying avoids Int overflow: 1,000,000 blocks of 4096 bytes
      // is 4,096,000,000, which is above Int.MAX_VALUE.
      @Suppress("DEPRECATION")
      return stat.availableBlocks.toLong() * stat.blockSize
    } catch (e: Throwable) {
      // Any failure, including a path StatFs rejects, is reported as -1 rather than thrown.
      return -1
    }

  }

  /**
   * 读取文件中的文本（UTF-8）
   *
   * @param path 文件路径
   * @return 文件中UTF-8文本字符串, 读取失败时返回 null
   */
  @JvmStatic
  fun readFile(path: String): String? {
    var fis: FileInputStream? = null
    val baos = ByteArrayOutputStream()
    // Chunk size only; the loop reads until read returns zero or -1, so files of any length are
    // read in full.
    val data = ByteArray(8096)
    try {
      fis = FileInputStream(path)
      var read: Int
      while (true) {
        read = fis.read(data)
        if (read <= 0) break
        baos.write(data, 0, read)
      }
      // The whole byte buffer is decoded at once, so a multi-byte character split across two
      // chunks still decodes correctly.
      return String(baos.toByteArray(), Charsets.UTF_8)
    } catch (e: IOException) {
      return null
    } finally {
      IoUtils.closeQuietly(fis)
    }
  }

  /**
   * 比较两个字符串是否安全相等
   *
   * @param a 1号对象
   * @param b 2号对象
   * @return true两个字符串相等, false两个字符串不相等
   */
  @JvmStatic
  fun equalsSafe(a: Any?, b: Any?): Boolean {
    // Identical references, including two nulls, are equal; a null a with a non-null b is unequal;
    // otherwise a's equals decides.
    if (a === b) {
      return true
    } else if (a == null) {
      return false
    } else {
      return a == b
    }
  }

  /**
   * 格式化文件尺寸大小单位。
   *
   * @param fileSize 文件尺寸大小
   */
  @JvmStatic
  fun formatSize(fileSize: Long): String {
    // Example: 1536 gives "1.50 kb". Sizes of 1024 GB and above fall through to plain bytes. The
    // fixed locale keeps the format the same on every device.
    if (fileSize < 1024) {
      return fileSize.toString() + " bytes"
    } else if (fileSize < 1024 * 1024) {
      return String.format(Locale.CHINA, "%.2f kb", fileSize / 1024.0f)
    } else if (fileSize < 1024 * 1024 * 1024L) {
      return String.format(Locale.CHINA, "%.2f mb", fileSize / 1024.0f / 1024.0f)
    } else if (fileSize < 1024 * 1024 * 1024L * 1024L) {
      return String.format(Locale.CHINA, "%.2f gb", fileSize / 1024.0f / 1024.0f / 1024.0f)
    } else {
      return fileSize.toString() + " bytes"
    }
  }

  @JvmStatic
  fun md5(message: String): String {
    // Returns the UTF-8 MD5 digest of message as lowercase hex.
    return digest(message, "MD5")
  }

  /**
   * @see java.security.MessageDigest
   */
  @JvmStatic
  fun digest(message: String, algorithm: String): String {
    try {
      val instance = MessageDigest.getInstance(algorithm)
      val digest = instance.digest(message.toByteArray(charset("UTF-8")))
      return toHex(digest)
    } catch (e: NoSuchAlgorithmException) {
      e.printStackTrace()
      // A missing algorithm is rethrown unchecked, so callers never see a checked exception.
      throw RuntimeException(e)
    } catch (e: UnsupportedEncodingException) {
      e.printStackTrace()
      throw RuntimeException(e)
    }
  }

  @JvmStatic
  fun toHex(bytes: ByteArray): String {
    val result = StringBuilder()
    for (b in bytes) {
      // The 0xFF mask maps negative bytes to 0..255, so -1 becomes "ff". One-digit results get a
      // leading zero, so 10 becomes "0a".
      val hex = Integer.toHexString(b.toInt() and 0xFF)
      if (hex.length == 1) {
        result.append('0')
      }
      result.append(hex)
    }
    return result.toString()
  }
}
