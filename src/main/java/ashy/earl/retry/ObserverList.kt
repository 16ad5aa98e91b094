package ashy.earl.retry

/**
 * A list of observers that may be changed while it is iterated: an observer removed during an
 * iteration is skipped from then on, one added is reached by the running iterations. An iteration
 * left early must call [endIteration].
 */
class ObserverList<T> : Iterable<T> {
    private val observers = ArrayList<T?>()
    private var iterating = 0

    val size: Int
        get() = observers.count { it != null }

    fun isEmpty() = size == 0

    fun add(observer: T): Boolean {
        if (observers.contains(observer)) return false
        return observers.add(observer)
    }

    fun remove(observer: T): Boolean {
        val index = observers.indexOf(observer)
        if (index < 0) return false
        if (iterating > 0) observers[index] = null else observers.removeAt(index)
        return true
    }

    fun clear() {
        if (iterating > 0) observers.replaceAll { null } else observers.clear()
    }

    fun endIteration() {
        if (iterating > 0 && --iterating == 0) observers.removeAll { it == null }
    }

    override fun iterator(): Iterator<T> {
        iterating++
        return object : Iterator<T> {
            private var index = 0
            private var ended = false

            override fun hasNext(): Boolean {
                while (index < observers.size && observers[index] == null) index++
                if (index < observers.size) return true
                if (!ended) {
                    ended = true
                    endIteration()
                }
                return false
            }

            override fun next(): T {
                if (!hasNext()) throw NoSuchElementException()
                return observers[index++]!!
            }
        }
    }
}
