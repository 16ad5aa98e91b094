/*
 * Sorts WhiteApp entries by their enable value in descending order, so larger values come first.
 */
package com.dorsazo.server.api

import com.dorsazo.data.AppWhiteList

class FlagComparator<T> : Comparator<T> {
  override fun compare(o1: T, o2: T): Int {
    // desc
    return compareValues((o2 as AppWhiteList.WhiteApp).enable, (o1 as AppWhiteList.WhiteApp).enable)
  }
}
