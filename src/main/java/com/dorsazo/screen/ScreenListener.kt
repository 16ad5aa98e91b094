/*
 * Receives the screen info and state changes that ScreenClient fans out.
 */
package com.dorsazo.screen

import com.dorsazo.data.ScreenInfo
import com.dorsazo.data.ScreenState

interface ScreenListener {
    fun onScreenInfo(info: ScreenInfo, str: String)
    fun onState(state: ScreenState)
}
