/*
 * Serializable two-value colour setting for the widget.
 */
package com.ralletor.goodmorning.widget.glance.state

import kotlinx.serialization.Serializable

@Serializable
enum class WidgetColorType {
    WHITE,
    BLACK,
}
