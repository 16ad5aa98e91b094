package ashy.earl.player_normal.support

import ashy.earl.retry.ObserverList

/**
 * Who holds the section player's shared resources (the web page's audio session): a web section
 * registers here while its page plays and leaves when it is released.
 */
class ResourceRegistry private constructor() {
    interface ResourceListener

    private val listeners = ObserverList<ResourceListener>()

    fun addListener(listener: ResourceListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: ResourceListener) {
        listeners.remove(listener)
    }

    companion object {
        private val instance = ResourceRegistry()

        @JvmStatic
        fun getInstance() = instance
    }
}
