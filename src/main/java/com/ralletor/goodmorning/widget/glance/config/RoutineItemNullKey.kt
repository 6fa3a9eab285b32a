/*
 * Gives every row a null key after reading items[index], which throws for a bad index.
 */
package com.ralletor.goodmorning.widget.glance.config

class RoutineItemNullKey(private val items: List<*>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
