/*
 * Builds a zipped report from queued events and uploads it to the server. ReportZipBuilder writes
 * a single `request.json` entry incrementally. writeHeader opens the archive and the JSON object,
 * each writeEntries call appends events as per-key arrays, and finish closes the JSON, copies
 * renamed entries from attached zip files and closes the archive. doExecute then sends that file:
 * without a `UGCBE` node it posts the zip directly; otherwise it prepares an OSS blob, uploads it,
 * reports the upload state and asks the server to process the blob. writeHeader must run before
 * writeEntries and finish, since both use the stream it opens.
 */
package com.dorsazo.server.report

import android.os.SystemClock
import android.util.LongSparseArray
import ashy.earl.retry.DeviceUtils as HexUtils
import ashy.earl.retry.IoUtils
import ashy.earl.retry.Logger
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.dorsazo.netcore.ApiCall
import com.dorsazo.netcore.ApiException
import com.dorsazo.netcore.NetCore
import com.dorsazo.netcore.ResponseParser as ResultParser
import com.dorsazo.server.json.defaultJson
import com.dorsazo.server.util.formatTimestamp
import com.dorsazo.server.util.LongList
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.MultipartBody
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

internal class ApiReport(private val mInfo: ReportZipBuilder) : ApiCall<ApiReport.ReportZipBuilder>("report") {
  override fun doExecute(engine: NetCore): ReportZipBuilder {
    val lookup = engine.getLookup()
    // An empty node list for `UGCBE` selects the direct multipart upload; `reportQuick` maps to
    // the `flow` field as "high" or "low".
    if (lookup.nodeOf("UGCBE").isEmpty()) {
      // no /prepare_blob_for_oss api, do report on old method
      val flow = if (mInfo.reportQuick) "high" else "low"
      engine.callUpload(
        "GC",
        "report_by_zip_file",
        "/file/upload_batch_files_process",
        mapOf(
          "batch_job" to "device_upt",
          "file_type" to "zip",
          "batch_file_identify_strs" to "",
          "flow" to flow,
          "file_identify" to "request.json"
        ),
        "userfile",
        mInfo.zipFile,
        parser = { true }
      )
      return mInfo
    }
    // now use oss report
    val zipPath = mInfo.zipFile.absolutePath
    // The hex MD5, size, media type and name of the finished zip are sent so the server can
    // allocate the bucket and object key used below.
    val fileMd5 = computeMd5(zipPath)
    val jsonArgs = """{"file_size":${mInfo.zipFile.length()}, "md5":"$fileMd5", "content_type":"${NetCore.guessMediaType(mInfo.zipFile)}", "file_name":"${mInfo.zipFile.name}", "module":"zip"}"""
    val serializer = PrepareBlobRst.serializer()
    // Fields missing from the response fall back to empty strings, as defaulted in PrepareBlobRst.
    val prepareRsp = engine.callApi(
      "GC",
      "/file/api/v2/json",
      "prepare_blob_for_oss",
      jsonArgs,
      object : ResultParser.JsonParser<PrepareBlobRst>() {
        override fun parse(json: JsonObject): PrepareBlobRst {
          return Json.defaultJson().decodeFromJsonElement(serializer, json)
        }
      }
    )

    var uploadOk = false
    var uplError: ApiException? = null
    // Up to three attempts. A success breaks out and clears the error, so after the loop
    // `uplError` holds only the failure from the last attempt. ClientException maps to codes (1,
    // 0), ServiceException to (5, HTTP status), and anything else to (1, 8).
    for (i in 3 downTo 1) {
      try {
        AliOss.getInstance().putObject(prepareRsp.bucket, prepareRsp.objectStr, zipPath)
        uploadOk = true
        uplError = null
        break
      } catch (e: Throwable) {
        uplError = when (e) {
          is ClientException -> {
            ApiException(1, 0, e.message + "", e, "")
          }
          is ServiceException -> {
            if (e.statusCode == 403 && e.errorCode == "InvalidAccessKeyId") {
              // credentials are refreshed on the next attempt; the 403 is kept in case none is left
              AliOss.getInstance().clear()
            }
            ApiException(5, e.statusCode, e.errorCode + "", e, "")
          }
          else -> ApiException(1, 8, e.message + "", e, "")
        }
      }
    }

    // This call runs whether or not the upload succeeded, reporting "ok" or "error" for the blob
    // key, and it comes before the stored failure is thrown.
    engine.callApi(
      "GC",
      "/file/api/v2/json",
      "update_blob_for_oss",
      """{"blob_key":"${prepareRsp.blobKey}", "remote_stat":"${if (uploadOk) "ok" else "error"}"}""",
      { true }
    )

    if (uplError != null) {
      throw uplError
    }

    // Reached only after a successful upload; its Boolean result is not used here.
    finishOssReport(engine, prepareRsp.blobKey)
    return mInfo
  }

  /**
   * Sends the legacy processing form, but it names the uploaded blob by `upl_file_blob_key`
   * instead of attaching the file. The token is read inside the request-building lambda, not when
   * this method starts.
   */
  private fun finishOssReport(engine: NetCore, blobKey: String): Boolean {
    val clientInfo = engine.getClientInfo()
    return engine.callRequest(
      engine.getOkHttp(),
      "GC",
      "finish_report_by_oss",
      { node ->
        val token = engine.getToken()
        val flow = if (mInfo.reportQuick) "high" else "low"
        Request.Builder()
            .url(node.baseUrl + "/file/upload_batch_files_process")
            .post(
              MultipartBody.Builder()
                  .setType(MultipartBody.FORM)
                  .addFormDataPart("client_info", clientInfo.jsonForApi)
                  .addFormDataPart("client_type", clientInfo.type)
                  .addFormDataPart("device_type", clientInfo.dType)
                  .addFormDataPart("auth_id", clientInfo.did)
                  .addFormDataPart("auth_token", token.authToken)
                  .addFormDataPart("flow", flow)
                  .addFormDataPart("upl_engine_ver", "2.0")
                  .addFormDataPart("upload_type", "upl_file_blob_key")
                  .addFormDataPart("upl_file_blob_key", blobKey)
                  .addFormDataPart("batch_job", "device_upt")
                  .addFormDataPart("batch_file_identify_strs", "")
                  .build()
            ).build()
      },
      { true }
    )
  }

  /**
   * Streams the file through MD5 in 4096-byte chunks and stops at the first read returning 0 or
   * -1. A missing algorithm becomes an Error. Open failures propagate, and `closeQuietly` receives
   * a null stream in that case.
   */
  private fun computeMd5(path: String): String {
    val md5: MessageDigest = try {
      MessageDigest.getInstance("MD5")
    } catch (e: NoSuchAlgorithmException) {
      throw Error(e)
    }
    var stream: FileInputStream? = null
    try {
      stream = FileInputStream(path)
      val buf = ByteArray(4096)
      md5.reset()
      while (true) {
        val read = stream.read(buf)
        if (read <= 0) {
          return HexUtils.toHex(md5.digest())
        }
        md5.update(buf, 0, read)
      }
    } finally {
      IoUtils.closeQuietly(stream)
    }
  }

  class ReportZipBuilder(val zipFile: File, val reportQuick: Boolean) {
    /**
     * Collects the id of every row handed to writeEntries, including camera rows and the row that
     * reaches the size threshold.
     */
    val stats: LongList = LongList()
    val zipFilePaths: ArrayList<String> = ArrayList()

    /**
     * Holds the last JSON written per group key; finish deletes the zip when this is still empty.
     */
    val entryContents: HashMap<String, String> = HashMap()

    /**
     * Counts bytes passed through writeBytes plus the full length of each attached file, and is
     * compared against `minBytes`.
     */
    var bytesWritten: Long = 0
      private set
    var error: Throwable? = null
      private set
    var errorTime: Long = -1
      private set

    fun updateError(t: Throwable?) {
      error = t
      errorTime = SystemClock.uptimeMillis()
    }

    private fun writeBytes(zip: ZipOutputStream, bytes: ByteArray) {
      bytesWritten += bytes.size
      zip.write(bytes)
    }

    /**
     * Deletes any previous file and opens the JSON object without closing it. For example, sid 7
     * writes `{"sid":7, `, and finish later appends `]}`.
     */
    fun writeHeader(sid: Long) {
      zipFile.delete()
      val zip = ZipOutputStream(zipFile.outputStream())
      zip.setLevel(Deflater.BEST_COMPRESSION)
      zip.putNextEntry(ZipEntry("request.json"))
      writeBytes(zip, """{"sid":$sid, """.toByteArray())
      zipStream = zip
    }

    private var zipStream: ZipOutputStream? = null
    /**
     * An empty value means no group array has been opened yet.
     */
    private var currentGroup = ""
    private var firstInGroup = true
    private var isCameraEntry = false
    // 等于0表示还没开始第1天
    private var dayStartMillis: Long = 0
    private var dayEndMillis: Long = 0

    /**
     * Treats the whole list as one group keyed by its first event. A key change closes the
     * previous array, e.g. going from "a" to "b" writes `],"b":[`. An empty list writes nothing
     * and only reports whether the threshold has been reached.
     */
    fun writeEntries(list: List<ReportManager.Event>, minBytes: Long): Boolean {
      if (list.isEmpty()) {
        return bytesWritten >= minBytes
      }
      val zip = zipStream!!
      val gkey = list[0].key
      if (gkey != currentGroup) {
        if (currentGroup.isEmpty()) {
          writeBytes(zip, "\"$gkey\":[".toByteArray())
        } else {
          writeBytes(zip, """],"$gkey":[""".toByteArray())
        }
        currentGroup = gkey
        firstInGroup = true
        isCameraEntry = gkey == "camera"
      }
      // zip list
      for (row in list) {
        stats.add(row.id)
        val rootNode = ReportManager.eventToString(row.event)
        // Non-camera rows are written as comma-separated array elements, and the loop stops right
        // after the row that reaches `minBytes`. Camera rows are instead aggregated per minute by
        // writeReportLine.
        if (!isCameraEntry) {
          if (firstInGroup) {
            firstInGroup = false
          } else {
            zip.write(','.toInt())
          }
          writeBytes(zip, assignIndexedKeys(row.filePath, rootNode).toByteArray())
          entryContents[gkey] = rootNode
          if (bytesWritten >= minBytes) {
            break
          }
        }
        writeReportLine(zip, rootNode, !isCameraEntry)
      }
      // Flushes any pending camera day summary, so every batch ends with complete summaries.
      writeReportLine(zip, "", true)
      zip.flush()
      return bytesWritten >= minBytes
    }

    private var blobIndex: Int = 0
    private val renamedEntries: HashMap<String, String> = HashMap()

    /**
     * Gives each entry of an attached zip a sequential three-digit name and stores that name as
     * the entry's value in the row JSON. For example, entries "a.jpg" and "b.jpg" with `blobIndex`
     * 4 become "004" and "005". A null, missing or empty file leaves the JSON unchanged.
     */
    private fun assignIndexedKeys(path: String?, json: String): String {
      if (path == null) {
        return json
      }
      val file = File(path)
      if (!file.exists() || file.length() == 0L) {
        return json
      }
      zipFilePaths.add(path)
      val existedKeys = ReportManager.listZipEntries(file)
      val root = JSONObject(json)
      for (key in existedKeys) {
        val newKey = String.format(Locale.CHINA, "%03d", blobIndex++)
        // finish looks up this path-plus-entry key to copy the entry under its new name.
        renamedEntries["$path.$key"] = newKey
        root.put(key, newKey)
      }
      bytesWritten += file.length()
      return root.toString()
    }

    private val minuteCounts = LongSparseArray<Int>()
    private val calendar = Calendar.getInstance()

    /**
     * With `flush` set, it closes the current day summary if one is open. Otherwise it parses one
     * camera row, drops rows whose time falls outside the accepted window, and adds its `count`
     * into the bucket for its minute of the day.
     */
    private fun writeReportLine(zip: ZipOutputStream, s: String, flush: Boolean) {
      if (flush) {
        if (dayStartMillis != 0L) {
          flushCameraSummary(zip)
          dayStartMillis = 0
        }
        return
      }
      val json = try {
        JSONObject(s)
      } catch (e: JSONException) {
        e.printStackTrace()
        return
      }
      val time = json.optLong("time", 0)
      // time字段超出范围, 不处理
      if (time < 1550108900000L || time > 2181260900000L) {
        Logger.w("report", msg = "ReportInfo~ postProcessForOldCameraReport, time error[${formatTimestamp(time)}] in $s")
        return
      }
      // start new day
      if (time < dayStartMillis || time > dayEndMillis) {
        // move calendar to the start of that day
        val calendar = calendar
        calendar.timeInMillis = time
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        if (dayStartMillis == 0L) {
          // A summary already written by an earlier batch of this group needs a separator too.
          if (firstInGroup) firstInGroup = false else writeBytes(zip, ",".toByteArray())
          dayStartMillis = calendar.timeInMillis
          dayEndMillis = dayStartMillis + 86400000
        } else {
          flushCameraSummary(zip)
          dayStartMillis = calendar.timeInMillis
          dayEndMillis = dayStartMillis + 86400000
          // 新增一个分隔符
          writeBytes(zip, ",".toByteArray())
        }
      }
      // For example, a row 9:30:15 after local midnight gives 34215000 ms, which is 34215 s and
      // minute 570.
      val minuteM = ((time - dayStartMillis) / 1000) / 60
      val count = json.optInt("count", 0)
      // Counts for the same minute are summed; a missing `count` adds 0.
      val oldCount = minuteCounts.get(minuteM)
      if (oldCount == null) {
        minuteCounts.put(minuteM, count)
      } else {
        minuteCounts.put(minuteM, oldCount + count)
      }
    }

    /**
     * Emits one day as `{"d":<midnight in seconds>,"<minute>":<count>,...}`, e.g.
     * `{"d":1600000000,"570":3}`. Minute keys come out in ascending order from LongSparseArray,
     * and the counts are cleared for the next day.
     */
    private fun flushCameraSummary(zip: ZipOutputStream) {
      val sb = StringBuilder()
      sb.append("""{"d":${dayStartMillis / 1000}""")
      val size = minuteCounts.size()
      if (size > 0) {
        for (i in 0 until size) {
          sb.append(""","${minuteCounts.keyAt(i)}":${minuteCounts.valueAt(i)}""")
        }
      }
      sb.append('}')
      entryContents["camera"] = sb.toString()
      writeBytes(zip, sb.toString().toByteArray())
      minuteCounts.clear()
    }

    /**
     * Appends `]}` only when a group was opened. It then copies entries from each attached zip,
     * skipping empty or missing files, and deletes the archive when no group content was recorded.
     */
    fun finish() {
      val zip = zipStream!!
      if (currentGroup.isNotEmpty()) {
        zip.write("]}".toByteArray())
      }
      zip.closeEntry()
      val buf = ByteArray(4096)
      for (file in zipFilePaths) {
        val existedZip = File(file)
        if (file.isEmpty() || existedZip.length() == 0L) {
          Logger.e("ddd", msg = "file length is 0: $file")
          continue
        }
        val zp: ZipFile = try {
          ZipFile(file)
        } catch (e: FileNotFoundException) {
          continue
        }
        // Closing the ZipFile also closes the entry streams opened from it.
        zp.use {
          for (entry in zp.entries()) {
            // Entries without a mapping from assignIndexedKeys are skipped.
            val entryName = renamedEntries["$file.${entry.name}"] ?: continue
            zip.putNextEntry(ZipEntry(entryName))
            val stream = zp.getInputStream(entry)
            while (true) {
              val readN = stream.read(buf)
              if (readN == -1) {
                break
              }
              zip.write(buf, 0, readN)
            }
            zip.closeEntry()
          }
        }
      }
      zip.close()
      if (entryContents.isEmpty()) {
        zipFile.delete()
      }
    }
  }

  /**
   * Fields default to empty strings, so a partial prepare response still decodes.
   */
  @Serializable
  private data class PrepareBlobRst(
      @SerialName("blob_key")
      val blobKey: String = "",
      @SerialName("object_str")
      val objectStr: String = "",
      val bucket: String = ""
  )
}
