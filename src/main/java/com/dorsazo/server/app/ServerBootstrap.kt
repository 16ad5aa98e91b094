/*
 * Holds the process-wide environment and version values and starts the server's managers in one
 * fixed pass. Callers invoke init with the context, the environment name, the version details and
 * an optional record controller. The values are stored in static fields first, so the components
 * started afterwards can read them. The shell client and the network core implementation are set
 * up before any manager starts. The module is marked inited only after every step has returned, so
 * instance() reports inited only for a fully started server.
 */
package com.dorsazo.server.app

import android.content.Context
import ashy.earl.app.Module
import ashy.earl.magicshell.client.MagicShellClient as ShellClient
import com.dorsazo.netcore.EnvNetCore
import com.dorsazo.netcore.NetCore
import com.dorsazo.server.api.PkgManager
import com.dorsazo.server.dispatch.DispatchManager
import com.dorsazo.server.im.ImManager
import com.dorsazo.server.netcore.NetCoreManager
import com.dorsazo.server.netcore.NtpManager
import com.dorsazo.server.netcore.WifiMacFetcher
import com.dorsazo.server.report.ReportManager
import com.dorsazo.server.report.UmengReporter
import com.dorsazo.server.screen.RecordController
import com.dorsazo.server.screen.ScreenManager

class ServerBootstrap private constructor() : Module() {
    companion object {
        private val SELF = ServerBootstrap()

        /** The bootstrap as a module: inited once init has run. */
        @JvmStatic
        fun instance(): Module = SELF

        @JvmField
        var env = "";
        @JvmField
        var versionCode: Int = 0;
        @JvmField
        var versionName: String = "";
        var server: RecordController? = null

        /**
         * If any step throws, markInited is never reached, and the fields assigned before that
         * step keep their new values.
         */
        public fun init(context:Context, env:String, version:Int, versionName: String, record:RecordController?) {
            this.versionCode = version;
            this.versionName = versionName;
            this.env = env;
            this.server = record;
            ShellClient.getInstance().init(context)
            NetCore.getNetCore().setImpl(EnvNetCore(env))
            NetCoreManager.getInstance().registerDebugCommand();

            AppManager.getInstance().start();
            WifiMacFetcher.instance.start();
            NtpManager.instance.start();
            ImManager.getInstance().start();
            DispatchManager.getInstance().registerReportCommand()
            ScreenManager.getInstance().registerCommands()
            PkgManager.getSelf().scheduleStateCheck();
            UmengReporter.getInstance().init()
            ReportManager.getInstance().registerStateCommand()
            SELF.markInited()
        }
    }
}
