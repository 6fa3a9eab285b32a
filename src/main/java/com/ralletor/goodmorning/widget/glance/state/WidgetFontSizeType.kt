/*
 * Serializable font size setting whose constants carry an integer sp value, from 12 to 16.
 */
package com.ralletor.goodmorning.widget.glance.state

import kotlinx.serialization.Serializable

@Serializable
enum class WidgetFontSizeType(val sp: Int) {
    SMALL(12),
    MEDIUM(14),
    LARGE(16),
}
