/*
 * Adapts a ScreenManager to a two-argument callback, passing the nullable flag and the shell run
 * context unchanged to changeSupportRotate.
 */
package com.dorsazo.server.screen

import com.dorsazo.server.shell.SimpleRemoteShell

// Function reference to ScreenManager.changeSupportRotate
internal class SupportRotateFunction(private val receiver: ScreenManager) : (Boolean?, SimpleRemoteShell.RunContext) -> Unit {
    override fun invoke(p1: Boolean?, p2: SimpleRemoteShell.RunContext) = receiver.changeSupportRotate(p1, p2)
}
