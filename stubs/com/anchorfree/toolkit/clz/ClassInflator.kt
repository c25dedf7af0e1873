// Stand-in for the outside toolkit's ClassInflator, which no registry serves.
package com.anchorfree.toolkit.clz

class ClassInflator {
    @Suppress("UNCHECKED_CAST")
    fun <T> inflateClass(className: String) = Class.forName(className).getDeclaredConstructor().newInstance() as T

    companion object {
        fun getInstance() = ClassInflator()
    }
}
