package com.dorsazo.pkg

import com.dorsazo.data.AppInfo
import com.dorsazo.data.UpgradeInfo
import com.dorsazo.data.WhiteList

/**
 * Empty bodies, so subclasses override only the callbacks they need.
 */
open class SimplePkgListener : PkgListener {
    override fun onAppInfoChanged(type: Int, appInfo: AppInfo, full: List<AppInfo>) {
    }

    override fun onUpgradeInfoChanged(type: Int, upgradeInfo: UpgradeInfo, full: List<UpgradeInfo>) {
    }

    override fun onWhiteListChanged(list: WhiteList) {
    }
}
