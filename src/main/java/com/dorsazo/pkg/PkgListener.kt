/*
 * Callbacks for package state: app and upgrade changes carry a type code, the changed entry and a
 * full list, while white-list changes pass only the new list.
 */
package com.dorsazo.pkg

import com.dorsazo.data.AppInfo
import com.dorsazo.data.UpgradeInfo
import com.dorsazo.data.PackageList as WhiteList

interface PkgListener {

    fun onAppInfoChanged(type: Int, appInfo: AppInfo, full: List<AppInfo>)

    fun onUpgradeInfoChanged(type: Int, upgradeInfo: UpgradeInfo, full: List<UpgradeInfo>)

    fun onWhiteListChanged(list: WhiteList)
}
