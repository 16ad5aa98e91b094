/*
 * Runs PkgManager.updateDebugH5Package when invoked as a no-argument function.
 */
package com.dorsazo.server.api

class DebugH5UpdateTask(private val pkgManager: PkgManager) : () -> Unit {
  fun run() {
    pkgManager.updateDebugH5Package()
  }

  override fun invoke() {
    run()
  }
}
