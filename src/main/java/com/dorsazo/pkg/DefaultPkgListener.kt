/*
 * Gives PkgListener an open implementation whose three callbacks do nothing, so a subclass
 * overrides only the notifications it needs.
 */
package com.dorsazo.pkg

import com.dorsazo.data.AppInfo
import com.dorsazo.data.UpgradeInfo
import com.dorsazo.data.PackageList as WhiteList

open class DefaultPkgListener : PkgListener {

    override fun onAppInfoChanged(type: Int, appInfo: AppInfo, full: List<AppInfo>) {
    }

    override fun onUpgradeInfoChanged(type: Int, upgradeInfo: UpgradeInfo, full: List<UpgradeInfo>) {
    }

    override fun onWhiteListChanged(list: WhiteList) {
    }
}
