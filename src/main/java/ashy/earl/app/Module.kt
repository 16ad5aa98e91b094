package ashy.earl.app

import ashy.earl.retry.DeviceUtils
import ashy.earl.retry.ObserverList

/**
 * A part of the app with a lifecycle: [start] starts the modules it depends on, and once they are
 * all inited it runs [onInit]; the module is inited when it calls [markInited]. All on the main
 * thread.
 */
abstract class Module {
    fun interface InitListener {
        fun onInited()
    }

    private val dependencies = ArrayList<Module>()
    private val initListeners = ObserverList<InitListener>()
    private var started = false
    private var initRun = false

    var isInited = false
        private set

    /**
     * Declares, through [dependsOn], the modules that must be inited before [onInit] runs.
     */
    protected open fun declareDependencies() {}

    protected fun dependsOn(vararg modules: Module) {
        dependencies.addAll(modules)
    }

    protected open fun onInit() {}

    open fun start() {
        DeviceUtils.assertMainThread()
        if (started) return
        started = true
        declareDependencies()
        for (dependency in dependencies) {
            dependency.start()
            if (!dependency.isInited) dependency.addInitListener(::initIfReady)
        }
        initIfReady()
    }

    private fun initIfReady() {
        if (initRun || dependencies.any { !it.isInited }) return
        initRun = true
        onInit()
    }

    protected fun markInited() {
        DeviceUtils.assertMainThread()
        if (isInited) return
        isInited = true
        for (l in initListeners) l.onInited()
        initListeners.clear()
    }

    fun addInitListener(l: InitListener) {
        if (isInited) l.onInited() else initListeners.add(l)
    }
}
