package com.dorsazo.server.report

import ashy.earl.app.App

/**
 * Sends the server process's analytics events (IM logins and commands, API calls, installs, identity changes) to
 * Umeng.
 */
class UmengReporter private constructor() {

    fun init() {
        com.f.b.a_2.a(App.isDebug)
        com.f.b.a_2.a(App.context, "YOUR_UMENG_APP_KEY", "server", 2, null)
    }

    fun reportLogin(userId: String) = report("im_login", "user" to userId)

    fun reportImMessage(cmd: String) = report("im_message", "cmd" to cmd)

    fun reportUidChanged() = report("uid_changed")

    fun reportMacChanged() = report("mac_changed")

    /**
     * [kind] is "full" or "diff".
     */
    fun reportInstallApp(pkg: String, from: String, kind: String) =
        report("install_app", "pkg" to pkg, "from" to from, "kind" to kind)

    fun reportInstallRom(from: String, kind: String) = report("install_rom", "from" to from, "kind" to kind)

    /**
     * One API call of [pkg]: bytes sent and received, the server's and the whole call's time in ms, and its status.
     */
    fun reportApiCall(pkg: String, method: String, uploadBytes: Int, downloadBytes: Int, serverCost: Int,
                      totalCost: Int, status: String) =
        report("api_call", "pkg" to pkg, "method" to method, "ub" to "$uploadBytes", "db" to "$downloadBytes",
            "ut" to "$serverCost", "dt" to "$totalCost", "rst" to status)

    private fun report(event: String, vararg values: Pair<String, String>) {
        com.f.a.c_2.a(App.context, event, mapOf(*values))
    }

    companion object {
        private val SELF by lazy { UmengReporter() }

        @JvmStatic
        fun getInstance(): UmengReporter = SELF
    }
}
