/*
 * Wraps a SimpleRemoteShell as a two-argument callback, so each invocation passes both nullable
 * strings unchanged to handleMockMsg.
 */
package com.dorsazo.server.screen

import com.dorsazo.server.shell.SimpleRemoteShell

// Function reference to SimpleRemoteShell.handleMockMsg
internal class MockMsgFunction(private val receiver: SimpleRemoteShell) : (String?, String?) -> Unit {
    override fun invoke(p1: String?, p2: String?) = receiver.handleMockMsg(p1, p2)
}
