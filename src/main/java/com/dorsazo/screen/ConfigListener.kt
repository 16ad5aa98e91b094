package com.dorsazo.screen

import com.dorsazo.data.ConfigInfo

/**
 * Told of the screen's function configs, and of a config key whose value changed (e.g. a default
 * content that finished downloading).
 */
interface ConfigListener {
    fun onConfigInfo(config: ConfigInfo)
    fun onKeyValue(key: String, info: String)
}
