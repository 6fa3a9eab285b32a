/*
 * Turns a key lambda that takes an item into a key lookup by index over items.
 */
package com.ralletor.goodmorning.widget.glance.config

class TagSelectItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
