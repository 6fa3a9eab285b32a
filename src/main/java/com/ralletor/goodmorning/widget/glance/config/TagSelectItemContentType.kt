/*
 * Turns a content-type lambda that takes an item into a lookup by index over a fixed item list.
 */
package com.ralletor.goodmorning.widget.glance.config

class TagSelectItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
