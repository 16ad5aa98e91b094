package com.dorsazo.server.app

import android.content.Context
import android.os.IBinder
import ashy.earl.app.Module

/**
 * A module of the server process. Built with a name it is a binder service as well: DorsazoServer
 * serves it under that name to the other processes (each such service declares itself in the
 * manifest, see DorsazoServer). Built without one it is a plain module.
 */
abstract class BaseService() : Module() {
    var name: String? = null
        private set

    constructor(name: String) : this() {
        this.name = name
    }

    /** The binder clients of this service's name get. */
    open fun onBind(): IBinder? = null

    /** Runs once, before the host first hands out this service's binder. */
    open fun onCreate(serviceContext: Context) {}
}
