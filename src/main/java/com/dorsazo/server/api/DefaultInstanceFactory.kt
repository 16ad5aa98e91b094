/*
 * Supplies a new PkgManager each time it is invoked as a function.
 */
package com.dorsazo.server.api

object DefaultInstanceFactory: Function0<PkgManager> {
  fun createInstance(): PkgManager {
    return PkgManager()
  }

  override fun invoke(): PkgManager {
    return createInstance()
  }
}
