/*
 * Registry mapping a class to one process-wide instance; later registration for the same class
 * replaces the earlier one.
 */
package unified.vpn.sdk

import java.util.concurrent.ConcurrentHashMap

class DepsLocator private constructor() {
    private val singletons = ConcurrentHashMap<Class<*>, Any>()

    /**
     * getValue throws NoSuchElementException when nothing is registered for clazz.
     */
    fun <T> provide(clazz: Class<T>): T = clazz.cast(singletons.getValue(clazz))

    fun <T : Any> registerSingleton(clazz: Class<T>, instance: T) {
        singletons[clazz] = instance
    }

    companion object {
        private val INSTANCE = DepsLocator()

        fun instance() = INSTANCE
    }
}
