/*
 * Exposes package data to bound clients through an IPackageManager stub. Queries are forwarded to
 * the shared PkgManager. Clients register callbacks in a RemoteCallbackList together with an Int
 * cookie, and the cookie decides which events each client receives. onCreate attaches listeners to
 * PkgManager and EnvSwitchManager on the main loop, and each listener fans its events out to the
 * registered clients. Requests that change state, such as switchEnv and setManualUpgrade, are
 * posted to the main loop, so the binder call returns before the change is applied.
 */
package com.dorsazo.server.api

import android.content.Context
import android.os.Binder
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.RemoteCallbackList
import android.os.RemoteException
import ashy.earl.app.App
import ashy.earl.task.NullaryTask
import com.dorsazo.data.AppInfo
import com.dorsazo.data.PackageList
import com.dorsazo.data.UpgradeInfo
import com.dorsazo.ipc.pkg.IPackageManager
import com.dorsazo.ipc.pkg.PackageCallback
import com.dorsazo.pkg.Logger
import com.dorsazo.pkg.PkgListener
import com.dorsazo.server.app.BaseService

class PackageService : BaseService("package") {
  private val pkgManager = PkgManager.getSelf()
  private val packageManager = App.context.packageManager
  private val envSwitchManager = EnvSwitchManager.instance
  /**
   * Cookie levels: every client gets app and upgrade changes, a cookie above 1 also gets
   * white-list changes, and a cookie of 3 or more also gets env state.
   */
  private val callbacks = RemoteCallbackList<PackageCallback>()
  private val binder = object : IPackageManager.Stub() {
    fun appInfos(): ArrayList<AppInfo> = pkgManager.getAppInfoList()

    fun updateInfos(): ArrayList<UpgradeInfo> = pkgManager.getUpdateInfoList()

    override fun getAppInfoList(): MutableList<AppInfo> = appInfos()

    override fun getUpdateInfoList(): MutableList<UpgradeInfo> = updateInfos()

    // Null callbacks are ignored. After registering, the client immediately gets the current app
    // and upgrade lists with type 3 and an empty item, each only if it is non-empty. Any failure
    // is only printed, and the client stays registered.
    override fun register(callback: PackageCallback?, cookie: Int) {
      if (callback == null) {
        return
      }
      callbacks.register(callback, cookie)
      try {
        val ai = pkgManager.getAppInfoList()
        if (ai.isNotEmpty()) {
          callback.onAppInfoChanged(3, AppInfo.getEmpty(), ai)
        }
        val ui = pkgManager.getUpdateInfoList()
        if (ui.isNotEmpty()) {
          callback.onUpgradeInfoChanged(3, UpgradeInfo.getEmpty(), ui)
        }
      } catch (e: Throwable) {
        e.printStackTrace()
      }
    }

    override fun listPackageFiles(pkg: String?, dir: String?): Array<String>? {
      if (pkg == null) {
        return null
      }
      // A missing dir is passed as an empty string.
      return pkgManager.listPackageFiles(pkg, dir ?: "")
    }

    override fun openPackageFile(pkg: String?, filePath: String?): ParcelFileDescriptor? {
      if (pkg == null) {
        return null
      }
      if (filePath == null) {
        return null
      }
      return pkgManager.openPackageFile(pkg, filePath)
    }

    override fun getWhiteList(): PackageList = pkgManager.getWhiteList()

    override fun switchEnv(env: String?) {
      // A null env ends the posted task without switching.
      App.mainLoop.postTask(NullaryTask {
        envSwitchManager.switchEnv(env ?: return@NullaryTask)
      })
    }

    override fun setManualUpgrade(info: MutableList<UpgradeInfo>?) {
      var requestBy = ""
      if (info != null && info.isNotEmpty()) {
        // Checks each entry in turn. The first bad entry throws SecurityException, and nothing is
        // posted. For example, "manual-com.foo" from a uid owning com.foo passes, but
        // "manual-com-foo" fails because it splits into three parts.
        for (ui in info) {
          // requestBy must be "manual-<package of the calling uid>"
          if (!ui.requestBy.startsWith("manual")) {
            throw SecurityException("Wrong param requestBy: ${ui.requestBy}")
          }
          val parts = ui.requestBy.split('-')
          if (parts.size != 2) {
            throw SecurityException("Wrong param requestBy: ${ui.requestBy}")
          }
          // The calling uid can only be read here on the binder thread. Inside the posted task, it
          // would be this process's own uid.
          val pkgs = packageManager.getPackagesForUid(Binder.getCallingUid())
          if ((pkgs == null) || !pkgs.contains(parts[1])) {
            throw SecurityException("Wrong uid requestBy: ${ui.requestBy}")
          }
          if (ui.pkg.isEmpty()) {
            throw SecurityException("pkg is required!")
          }
          if (ui.url.isEmpty()) {
            throw SecurityException("url is required!")
          }
          if (ui.md5.isEmpty()) {
            throw SecurityException("md5 is required!")
          }
          // Only the last entry's requestBy is kept and used for the whole list.
          requestBy = ui.requestBy
        }
      } else {
        // For a null or empty list, requestBy comes from the caller's first package. If the uid
        // has no packages, it becomes "manual-null".
        val pkgs = packageManager.getPackagesForUid(Binder.getCallingUid())
        requestBy = "manual-${pkgs?.get(0)}"
      }
      App.mainLoop.postTask(NullaryTask {
        pkgManager.setManualUpgrade(info, requestBy)
      })
    }
  }
  private val appListener = object : PkgListener {
    override fun onAppInfoChanged(type: Int, appInfo: AppInfo, full: List<AppInfo>) {
      // Every beginBroadcast must be matched by finishBroadcast, even when n is 0. A
      // RemoteException from one client is ignored so the rest still get the event.
      val n = callbacks.beginBroadcast()
      if (n > 0) {
        for (i in 0 until n) {
          try {
            callbacks.getBroadcastItem(i).onAppInfoChanged(type, appInfo, full)
          } catch (ex: RemoteException) {
          }
        }
      }
      callbacks.finishBroadcast()
    }

    override fun onUpgradeInfoChanged(type: Int, upgradeInfo: UpgradeInfo, full: List<UpgradeInfo>) {
      val n = callbacks.beginBroadcast()
      if (n > 0) {
        for (i in 0 until n) {
          try {
            callbacks.getBroadcastItem(i).onUpgradeInfoChanged(type, upgradeInfo, full)
          } catch (ex: RemoteException) {
          }
        }
      }
      callbacks.finishBroadcast()
    }

    override fun onWhiteListChanged(list: PackageList) {
      val n = callbacks.beginBroadcast()
      if (n > 0) {
        for (i in 0 until n) {
          try {
            val c = callbacks.getBroadcastItem(i)
            // Only clients registered with a cookie above 1 get white-list changes.
            val cookie = callbacks.getBroadcastCookie(i) as Int
            if (cookie > 1) {
              c.onWhiteListChanged(list)
            }
          } catch (ex: RemoteException) {
          }
        }
      }
      callbacks.finishBroadcast()
    }
  }
  private val statusListener = object : Logger {
    override fun log(env: String, stage: String, msg: String) {
      val n = callbacks.beginBroadcast()
      if (n > 0) {
        for (i in 0 until n) {
          try {
            val c = callbacks.getBroadcastItem(i)
            val cookie = callbacks.getBroadcastCookie(i) as Int
            // Only clients with a cookie of 3 or more get env state messages.
            if (cookie >= 3) {
              c.onEnvStateChanged(env, stage, msg)
            }
          } catch (ex: RemoteException) {
          }
        }
      }
      callbacks.finishBroadcast()
    }
  }

  override fun onBind(): IBinder = getStub()

  override fun onCreate(serviceContext: Context) {
    // After the listeners are attached, clients that are already registered get the current
    // upgrade list with type 3, if it is non-empty.
    App.mainLoop.postTask(NullaryTask {
      PkgManager.getSelf().addListener(appListener)
      EnvSwitchManager.instance.addListener(statusListener)

      val ui = pkgManager.getUpdateInfoList()
      if (ui.isNotEmpty()) {
        val n = callbacks.beginBroadcast()
        if (n > 0) {
          for (i in 0 until n) {
            try {
              callbacks.getBroadcastItem(i).onUpgradeInfoChanged(3, UpgradeInfo.getEmpty(), ui)
            } catch (ex: RemoteException) {
            }
          }
        }
        callbacks.finishBroadcast()
      }
    })
  }

  /**
   * Every bind returns this same stub instance.
   */
  fun getStub(): IPackageManager.Stub = binder
}
