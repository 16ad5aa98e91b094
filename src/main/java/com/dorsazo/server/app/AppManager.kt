package com.dorsazo.server.app

import android.content.pm.PackageManager
import ashy.earl.app.App
import ashy.earl.app.Module
import com.dorsazo.network.Version

/**
 * The apps of the device as the server's modules see their binder callers: the package of a uid
 * and its version. Started first by ServerBootstrap; modules that need it depend on it.
 */
class AppManager private constructor() : Module() {
    override fun onInit() = markInited()

    /** The package of uid, "" when it has none. */
    fun packageOf(uid: Int): String = App.context.packageManager.getPackagesForUid(uid)?.firstOrNull() ?: ""

    /** The installed version of pkg, "0" when it is not installed. */
    fun versionOf(pkg: String): Version = try {
        Version(App.context.packageManager.getPackageInfo(pkg, 0).versionName ?: "0")
    } catch (e: PackageManager.NameNotFoundException) {
        Version.zero
    }

    companion object {
        private val SELF by lazy { AppManager() }

        @JvmStatic
        fun getInstance() = SELF
    }
}
