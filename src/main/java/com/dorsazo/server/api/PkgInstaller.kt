/*
 * Installs one update described by an UpgradeInfo, which is an Android APK, a system ROM package
 * or a zipped H5 app, and reports the outcome through a Listener. execute picks a pipeline by
 * app.type, and each pipeline posts chained tasks: blocking file work runs on App.fileLoop, and a
 * completion callback decides whether to continue, fail or succeed. APK installs end
 * asynchronously in shellCallback, and ROM installs poll until boot has settled before handing
 * off. Every completion path checks isCancelled, then calls finish and markOk or markFailed, and
 * only then or just after notifies the listener.
 */
package com.dorsazo.server.api

import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.RecoverySystem
import android.os.SystemClock
import ashy.earl.app.App
import ashy.earl.retry.IoUtils
import ashy.earl.retry.Logger
import ashy.earl.task.NullaryTask
import ashy.earl.common.task.Task
import ashy.earl.task.UnaryTask
import ashy.earl.magicshell.client.PackageModule as RomInstaller
import ashy.earl.magicshell.client.PackageModule as ShellInstaller
import ashy.earl.magicshell.client.SystemPropertiesClient as SystemProps
import com.dorsazo.data.H5AppInfo
import com.dorsazo.data.UpgradeInfo
import com.dorsazo.network.Version
import com.dorsazo.server.json.defaultJson
import kotlinx.serialization.json.Json
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

class PkgInstaller(
    val app: UpgradeInfo,
    private val mListener: Listener
) : Task("pkgInstall") {

    companion object {
        /**
         * Staging directory beside filesDir, cleared before each APK copy and again after the
         * shell installer reports back.
         */
        private val tmpDir = File(App.context.filesDir.parent, "tmp_pkg")
        /**
         * H5 apps are also unpacked here under their package name as a second copy; failures there
         * do not fail the install.
         */
        private val backupDir = File("/sdcard/Android/Dorsazo/")
    }

    /**
     * Callbacks are made from whichever loop completes the step; onProgress is posted to
     * App.mainLoop.
     */
    interface Listener {
        fun onSuccess()
        fun onError(e: InstallException)
        fun onProgress(msg: String)
    }

    /**
     * skipped is true only for the already-installed cases, so a caller can tell them apart from
     * real failures.
     */
    class InstallException(
        msg: String = "",
        val skipped: Boolean = false,
        cause: Throwable? = null
    ) :
        IOException(msg, cause)


    /**
     * Used only by the H5 pipeline to look up the installed H5 version and its install directory.
     */
    private val appStore = PkgManager.getSelf()

    /**
     * Verification, copying and unzipping run on this file loop instead of the main loop.
     */
    private val taskRunner = App.fileLoop

    /**
     * Type 1 is an APK, 3 a ROM and 2 an H5 zip; any other type value starts no work and reports
     * nothing.
     */
    override fun execute() {
        when (app.type) {
            1 -> {
                startVerifyApp()
            }
            3 -> {
                startVerifyRom()
            }
            2 -> {
                startInstallH5()
            }
        }
    }

    /**
     * A second call returns early, so status is set to user-cancel only once; later callbacks see
     * isCancelled and drop their results.
     */
    fun cancel() {
        if (isCancelled) {
            return
        }
        finish()
        status = "user-cancel"
    }

    ///////////////////////////////////////////////////////////////////////////
    // verify app
    ///////////////////////////////////////////////////////////////////////////

    private fun startVerifyApp() {
        // verifyAppPkg's returned path or thrown error is passed to didVerifyPkg.
        val task = NullaryTask(::verifyAppPkg) then ::didVerifyPkg
        bindTask(1, task)
        taskRunner.post(task)
    }

    /**
     * Each mark is also logged under the package tag when that tag is loggable at level 2.
     */
    override fun addMark(mark: String?) {
        super.addMark(mark)
        if (Logger.isLoggable("package", 2)) {
            Logger.debug("package", null, "addMark: $mark")
        }
    }

    /**
     * Returns the path of a staged copy of the APK, or throws InstallException, with skipped set
     * when the device already has an equal or newer version.
     */
    private fun verifyAppPkg(): String {
        val file = File(app.path)
        if (!file.exists()) {
            throw InstallException("${app.path} not exist!")
        }
        val pm = App.context.packageManager
        // A null result means the file does not parse as an APK.
        val pkgInfo = pm.getPackageArchiveInfo(app.path, 0)
        if (pkgInfo == null) {
            addMark("not-andorid-apk")
            throw InstallException("Not android apk")
        }

        // NameNotFoundException means the package is not installed yet, so the install goes ahead
        // without a version check.
        try {
            val existInfo = pm.getPackageInfo(pkgInfo.packageName, 0)
            // A null versionName becomes an empty Version, so the comparison still runs.
            val exist = Version(existInfo.versionName ?: "")
            val new = Version(pkgInfo.versionName ?: "")
            // An equal version counts as installed, e.g. existing 2.1 against new 2.1 is skipped.
            if (exist.compareTo(new) >= 0) {
                throw InstallException(
                    "Already install new version: ${existInfo.versionName}",
                    skipped = true
                )
            }
        } catch (ignore: PackageManager.NameNotFoundException) {

        }

        addMark("verify-apk")
        // clean up dir
        tmpDir.deleteRecursively()

        // copy the apk to tmp
        val tmpFile = File(tmpDir, file.name)
        // Any copy failure is wrapped so didVerifyPkg passes it to the listener as an
        // InstallException.
        try {
            copyFile(file, tmpFile)
        } catch (e: IOException) {
            throw InstallException(cause = e)
        }

        // set to readable
        val tmpParent = tmpFile.parentFile
        // Directory and file are made readable and executable by all users; failure only leaves a
        // mark and the install continues.
        if (!tmpParent.setReadable(true, false) || !tmpParent.setExecutable(
                true,
                false
            )
        ) {
            addMark("dir-set-readable-failed")
        }
        if (!tmpFile.setReadable(true, false) || !tmpFile.setExecutable(true, false)) {
            addMark("file-set-readable-failed")
        }
        return tmpFile.path
    }

    /**
     * Depth-first delete: children go first, so each directory is empty by the time its own delete
     * runs; individual delete results are ignored.
     */
    private fun File.deleteRecursively() {
        listFiles()?.forEach {
            if (it.isFile) {
                it.delete()
            } else if (it.isDirectory) {
                it.deleteRecursively()
            } else {
                it.delete()
            }
        }
        delete()
    }

    /**
     * Writes to a sibling named dest_tmp and renames it at the end, so dest appears only once the
     * copy is complete.
     */
    private fun copyFile(src: File, dest: File, buffer: ByteArray = ByteArray(4096)) {
        val destParent = dest.parentFile
        if (!destParent.exists() && !destParent.mkdirs()) {
            throw IOException("Can't create dir $destParent")
        }
        val tmpDest = File(dest.parentFile, dest.name + "_tmp")
        var input: InputStream? = null
        var output: OutputStream? = null
        try {
            input = FileInputStream(src)
            output = FileOutputStream(tmpDest)
            var len: Int
            while (input.read(buffer).also { len = it } != -1) {
                output.write(buffer, 0, len)
            }
        } finally {
            IoUtils.closeQuietly(input)
            IoUtils.closeQuietly(output)
        }
        // A failed rename leaves dest_tmp behind and fails the copy.
        if (!tmpDest.renameTo(dest)) {
            if (Logger.isLoggable("package", 6)) {
                Logger.error("package", null, "PkgInstaller~ can't rename $tmpDest to $dest")
            }
            throw IOException("can't rename $tmpDest to $dest")
        }
    }

    /**
     * Runs after verifyAppPkg; on success path is non-null, so the !! holds.
     */
    private fun didVerifyPkg(path: String?, error: Throwable?) {
        if (isCancelled) {
            return
        }
        if (error != null) {
            // Non-install errors are wrapped so the listener always receives an InstallException.
            if (error is InstallException) {
                mListener.onError(error)
            } else {
                mListener.onError(InstallException(cause = error))
            }
            finish()
            markFailed(error.message)
            return
        }

        val task = UnaryTask(::installApk, path!!) then ::didInstalledApk
        bindTask(2, task)
        taskRunner.post(task)
    }

    /**
     * The Boolean only says whether the shell accepted the request; the install result arrives
     * later in shellCallback.
     */
    private fun installApk(apk: String): Boolean {
        // persist.sys.debug is set to 1 for the duration of the install and set back to 0 in
        // shellCallback.onResult.
        SystemProps.getInstance().set("persist.sys.debug", "1")
        val installer = ShellInstaller.getInstance()
        return installer.install(
            Uri.fromFile(File(apk)),
            shellCallback,
            130,
            App.pkg, 0
        )
    }

    /**
     * A true result does nothing here; the task stays open until shellCallback reports.
     */
    private fun didInstalledApk(result: Boolean?, error: Throwable?) {
        if (isCancelled) {
            return
        }
        if (error != null) {
            finish()
            markFailed(error.message)
            // listener will not be called
            return
        }
        // On false, no shell callback is expected, so the task is closed and the failure reported
        // here.
        if (!result!!) {
            finish()
            markFailed("can't use shell install package")
            mListener.onError(InstallException("can't use shell install package"))
        }
    }

    private val shellCallback = object : ShellInstaller.Callback {
        override fun onResult(pkg: String?, status: Int, msg: String?, bundle: Bundle?) {
            // Reset before the cancel check, so the property goes back to 0 even for a cancelled
            // install.
            SystemProps.getInstance().set("persist.sys.debug", "0")
            if (isCancelled) {
                return
            }
            // clean up dir
            tmpDir.deleteRecursively()
            // 1: install succeeded
            if (status == 1) {
                finish()
                markOk("installed")
                mListener.onSuccess()
            } else {
                finish()
                markFailed(msg)
                // A null msg becomes the text null through string concatenation.
                mListener.onError(InstallException(msg + ""))
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // verify rom
    ///////////////////////////////////////////////////////////////////////////

    private fun startVerifyRom() {
        // verifyRom's result or error goes to didVerifyRom.
        val task = NullaryTask(::verifyRom) then ::didVerifyRom
        bindTask(3, task)
        taskRunner.post(task)
    }

    /**
     * Checks the ROM version against the running build, then verifies the package signature
     * against the system OTA certificates; returns app.path.
     */
    private fun verifyRom(): String {
        var lastTime = SystemClock.uptimeMillis()
        val info = Build.VERSION.INCREMENTAL
        // An empty from means a full package: its version must be strictly newer than
        // Build.VERSION.INCREMENTAL, otherwise it is skipped.
        if (app.from.isEmpty()) {
            val left = Version(app.version)
            val right = Version(info)
            if (left.compareTo(right) <= 0) {
                throw InstallException(
                    "Already install version: ${app.version} vs real[$info]",
                    skipped = true
                )
            }
        }
        // A non-empty from means a diff package, which applies only on top of exactly that build.
        if (app.from.isNotEmpty() && app.from != info) {
            throw InstallException("Diff update base version miss-match: ${app.from} vs real[$info]")
        }
        // The progress lambda reports at most once per 5000 ms, e.g. calls at 1000, 4000 and 6000
        // ms after the last report post only the one at 6000.
        RecoverySystem.verifyPackage(File(app.path), { progress: Int ->
            val curTime = SystemClock.uptimeMillis()
            if (curTime - lastTime > 5000) {
                if (isCancelled) {
                    // Throwing from the progress callback aborts verifyPackage, so cancellation is
                    // noticed only at these throttled points.
                    throw IOException("cancel")
                }
                lastTime = curTime
                App.mainLoop.post(
                    UnaryTask(::installProgress, "verify-$progress")
                )
            }
        }, File("/etc/security/otacerts.zip"))
        App.mainLoop.post(
            UnaryTask(::installProgress, "verifyed")
        )
        return app.path
    }

    /**
     * Runs on App.mainLoop; progress is dropped once the task is cancelled.
     */
    private fun installProgress(progress: String) {
        if (isCancelled) {
            return
        }
        mListener.onProgress(progress)
    }

    /**
     * No cancel check here: a verified ROM still moves on to installRomAfterBoot.
     */
    private fun didVerifyRom(path: String?, error: Throwable?) {
        step = 3
        if (error != null) {
            mListener.onError(InstallException(cause = error))
            finish()
            markFailed(error.message)
            return
        }
        installRomAfterBoot()
    }

    private fun installRomAfterBoot() {
        // Re-posts itself on the main loop every 5000 ms until uptime exceeds 180000 ms and one of
        // the boot flags reads 1.
        step = 5
        // install only after the system has been up for 3 minutes and boot has completed
        if (SystemClock.uptimeMillis() > 3 * 60 * 1000
            && (SystemProps.get("dev.bootcomplete") == "1"
                    || SystemProps.get("sys.boot_completed") == "1")
        ) {
            installProgress("start install rom[${app.version}]")
            val task = NullaryTask(::installRomImpl) then ::didInstallRomError
            bindTask(4, task)
            // Installation goes to the file loop after a 1000 ms delay.
            App.fileLoop.post(task, 1000)
        } else {
            val task = NullaryTask(::installRomAfterBoot)
            bindTask(5, task)
            App.mainLoop.post(task, 5000)
            if (Logger.isLoggable("PkgInstaller", 6)) {
                Logger.error(
                    "PkgInstaller",
                    null,
                    "installRomAfterBoot, check again after 5000 ms..."
                )
            }
        }
    }

    /**
     * Unlike copyFile, writes straight into dest after deleting any old file, with no temporary
     * name and rename.
     */
    private fun copyFileSimple(src: File, dest: File) {
        val destParent = dest.parentFile
        if (!destParent.exists() && !destParent.mkdirs()) {
            throw IOException("Can't mkdir $destParent")
        }
        if (dest.exists() && !dest.delete()) {
            throw IOException("Can't delete old $dest")
        }
        if (!dest.exists() && !dest.createNewFile()) {
            throw IOException("Can't create $dest")
        }
        var input: FileInputStream? = null
        var output: FileOutputStream? = null
        try {
            input = FileInputStream(src)
            output = FileOutputStream(dest)
            val buffer = ByteArray(4096)
            var len: Int
            while (input.read(buffer).also { len = it } != -1) {
                output.write(buffer, 0, len)
            }
        } finally {
            IoUtils.closeQuietly(input)
            IoUtils.closeQuietly(output)
        }
    }

    /**
     * Hands the package to the platform installer; where the package is put first depends on
     * Build.DEVICE.
     */
    private fun installRomImpl(): String {
        if (Logger.isLoggable("PkgInstaller", 6)) {
            Logger.error("PkgInstaller", null, "installRomImpl....")
        }
        val installer = RomInstaller.getInstance()
        if (Build.DEVICE == "Hi3751V551") {
            val afile = File(app.path)
            // On this device the package is renamed in place to update.zip and that file is
            // installed.
            val otaFile = File(afile.parent, "update.zip")
            afile.renameTo(otaFile)
            installer.install(otaFile)
        } else if (Build.DEVICE == "Hi3751V560") {
            // On this device the package is copied to update.zip under this app's external data
            // folder and installed from there.
            val cacheFile = File(
                File(
                    Environment.getExternalStorageDirectory(),
                    "Android/data/${App.pkg}/package"
                ), "update.zip"
            )
            copyFileSimple(File(app.path), cacheFile)
            installer.install(cacheFile)
        } else {
            installer.install(File(app.path))
        }
        return app.path
    }

    /**
     * Any completion reaching here counts as a failure: a normal return from installRomImpl yields
     * the generic install-rom-error message.
     */
    private fun didInstallRomError(path: String?, error: Throwable?) {
        val e: Throwable = error ?: IOException("install-rom-error")
        mListener.onError(InstallException(cause = e))
        finish()
        markFailed(e.message)
    }

    ///////////////////////////////////////////////////////////////////////////
    // install h5
    ///////////////////////////////////////////////////////////////////////////

    private fun startInstallH5() {
        // installH5Pkg's returned version or error goes to didInstallH5.
        val task = NullaryTask(::installH5Pkg) then ::didInstallH5
        bindTask(1, task)
        taskRunner.post(task)
    }

    /**
     * Unpacks the H5 zip into its install directory and returns the version read from the zip's
     * app.json.
     */
    private fun installH5Pkg(): String {
        val file = File(app.path)
        if (!file.exists()) {
            throw InstallException("${app.path} not exist!")
        }

        // first check if install new version
        val installed = appStore.getH5PackageInfo(app.pkg)
        if (installed != null) {
            val left = Version(installed.version)
            val right = Version(app.version)
            // Only a strictly newer installed version skips; an equal version is unpacked again,
            // unlike the APK path.
            if (left.compareTo(right) > 0) {
                addMark("already-install-new-${installed.version}-${app.version}")
                throw InstallException(
                    "Already install version: ${app.version} vs real[${installed.version}]",
                    skipped = true
                )
            }
        }

        val appDest = appStore.getH5PackageFile(app.pkg)
        val cacheZip = ZipFile(file)
        val appInfo = readAppInfo(cacheZip) ?: throw IOException("Can't read zip app info!")
        // The zip's own app.json must match the expected version and package exactly, else the
        // install fails.
        if (appInfo.version != app.version) {
            throw IOException("zip version error: ${appInfo.version} vs ${app.version}")
        }
        if (appInfo.pkg != app.pkg) {
            throw IOException("zip pkg error: ${appInfo.pkg} vs ${app.pkg}")
        }
        // Unpacks to the live install directory first; only that step can fail the install.
        val size = unzipTo(cacheZip, appDest)
        addMark("finish-unzip-$size-files")
        try {
            val size = unzipTo(cacheZip, File(backupDir, appInfo.pkg))
            addMark("finish-unzip-$size-files-to-old-dir")
        } catch (e: IOException) {
            addMark("can't-copy-to-old-dir-$e")
        }
        return appInfo.version
    }

    /**
     * Uses the first entry whose name ends in /app.json, so a top-level app.json with no folder is
     * not found and null is returned.
     */
    private fun readAppInfo(zipFile: ZipFile): H5AppInfo? {
        var appJsonEntity: ZipEntry? = null
        for (entry in zipFile.entries()) {
            if (entry.name.endsWith("/app.json")) {
                appJsonEntity = entry
                break
            }
        }
        if (appJsonEntity == null) {
            // Limit is 200 * 1024 = 204800 bytes.
            return null
        } else if (appJsonEntity.size > 200 * 1024) {
            // too big
            throw IOException("app.json too big: ${appJsonEntity.size}")
        }
        val buffer = ByteArray(4096)
        val cacheOut = ByteArrayOutputStream(appJsonEntity.size.toInt())
        var input: InputStream? = null
        try {
            input = zipFile.getInputStream(appJsonEntity)
            var len: Int
            while (input.read(buffer).also { len = it } != -1) {
                cacheOut.write(buffer, 0, len)
            }
        } finally {
            IoUtils.closeQuietly(input)
        }
        val content = cacheOut.toByteArray().toString(Charsets.UTF_8)
        // Decodes with the shared defaultJson configuration; a decode failure propagates as an
        // install error.
        return Json.defaultJson().decodeFromString(H5AppInfo.serializer(), content)
    }

    /**
     * Extracts the folder that holds app.json into dest through a sibling dest_tmp directory, then
     * swaps it in; returns the zip's total entry count.
     */
    private fun unzipTo(zip: ZipFile, dest: File): Int {
        var rootName = ""
        for (e in zip.entries()) {
            if (e.name.endsWith("/app.json")) {
                // For an entry myapp/app.json the root is myapp.
                rootName = e.name.replace("/app.json", "")
                break
            }
        }
        if (rootName.isEmpty()) {
            throw IOException("can't find app json in zip file")
        }

        val installTmp = File(dest.parentFile, dest.name + "_tmp")
        installTmp.deleteRecursively()
        addMark("clear-up-tmp-dir")
        if (!installTmp.exists()) {
            if (!installTmp.mkdirs()) {
                throw IOException("Can't create dir: $installTmp")
            }
        }
        val buffer = ByteArray(4096)
        for (e in zip.entries()) {
            // Skips entries outside the root; the myapp/ folder entry itself is kept and maps to
            // entry name /, which is the temp dir.
            if (e.name == rootName || !e.name.startsWith(rootName)) {
                continue
            }
            // For myapp/js/a.js the entry name becomes /js/a.js, which File resolves under
            // installTmp.
            val entryName = e.name.replace(rootName, "")
            val destInstall = File(installTmp, entryName)
            // Rejects entries whose canonical path leaves installTmp, e.g. one containing ../
            // segments.
            if (!isInsideDir(installTmp, destInstall)) {
                throw IOException("zip entry outside install dir: ${e.name}")
            }
            if (!e.isDirectory) {
                // Each file is written under a _tmp name and renamed once fully written.
                val destTmp = File(installTmp, "${entryName}_tmp")
                if (!isInsideDir(installTmp, destTmp)) {
                    throw IOException("zip entry outside install dir: ${e.name}")
                }
                var input: InputStream? = null
                var out: OutputStream? = null
                try {
                    input = zip.getInputStream(e)
                    out = FileOutputStream(destTmp)
                    var len: Int
                    while (input.read(buffer).also { len = it } != -1) {
                        out.write(buffer, 0, len)
                    }
                } finally {
                    IoUtils.closeQuietly(input)
                    IoUtils.closeQuietly(out)
                }
                if (!destTmp.renameTo(destInstall)) {
                    if (Logger.isLoggable("package", 6)) {
                        Logger.error("package", null, "PkgInstaller~ can't rename $destTmp to $destInstall")
                    }
                    throw IOException("can't rename $destTmp to $destInstall")
                }
            } else {
                destInstall.mkdirs()
            }
        }
        // The old install is removed only after every entry has been extracted into installTmp.
        dest.deleteRecursively()
        addMark("clear-up-dir")
        if (!installTmp.renameTo(dest)) {
            if (Logger.isLoggable("package", 6)) {
                Logger.error("package", null, "PkgInstaller~ can't rename $installTmp to $dest")
            }
            throw IOException("can't rename $installTmp to $dest")
        }
        // The count includes every entry in the zip, not just the extracted ones.
        return zip.size()
    }

    /**
     * Canonical paths resolve .. and symlinks; the trailing separator keeps /data/tmp_x from
     * passing as inside /data/tmp.
     */
    private fun isInsideDir(dir: File, file: File): Boolean {
        val base = dir.canonicalPath
        val target = file.canonicalPath
        return target == base || target.startsWith(base + File.separator)
    }

    /**
     * path carries the version returned by installH5Pkg, which is recorded in the success mark.
     */
    private fun didInstallH5(path: String?, error: Throwable?) {
        if (isCancelled) {
            return
        }
        if (error != null) {
            mListener.onError(InstallException(cause = error))
            finish()
            markFailed(error.message)
            return
        }
        finish()
        markOk("installed - $path")
        mListener.onSuccess()
    }
}
