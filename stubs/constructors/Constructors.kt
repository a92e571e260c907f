// Stand-ins for Gson's object construction; they hand on to Gson's own allocator.
package constructors

import com.google.gson.internal.UnsafeAllocator

fun interface ObjectFactory<T> {
    fun createInstance(): T
}

object UnsafeInstantiator {
    val instance: UnsafeAllocator = UnsafeAllocator.INSTANCE
}
