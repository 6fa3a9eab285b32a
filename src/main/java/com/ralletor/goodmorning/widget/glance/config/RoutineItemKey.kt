/*
 * Makes a row key from the index together with the list element found at that index.
 */
package com.ralletor.goodmorning.widget.glance.config

class RoutineItemKey(private val key: (Int, Any?) -> Any, private val items: List<*>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
