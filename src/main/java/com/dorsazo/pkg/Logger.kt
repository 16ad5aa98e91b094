/*
 * Declares a logging contract that takes a message, a tag and a module name.
 */
package com.dorsazo.pkg

interface Logger {

    fun log(s: String, tag: String, module: String)

    companion object
}
