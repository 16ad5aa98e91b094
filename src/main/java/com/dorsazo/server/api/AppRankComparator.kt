/*
 * Sorts AppInfo items by rank in descending order, so higher ranks come first.
 */
package com.dorsazo.server.api

import com.dorsazo.data.AppInfo

class AppRankComparator<T> : Comparator<T> {
  override fun compare(o1: T, o2: T): Int {
    // desc
    return compareValues((o2 as AppInfo).rank, (o1 as AppInfo).rank)
  }
}
