/*
 * Empty implementation of ImListener, so subclasses override only the callbacks they need.
 */
package com.dorsazo.client

open class DefaultImListener : ImListener {
    override fun onStateChanged(state: Int) {

    }

    override fun onNewMsg(from: String, msg: String) {

    }
}
