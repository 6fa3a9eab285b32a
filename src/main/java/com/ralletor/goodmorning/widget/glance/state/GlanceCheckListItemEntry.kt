/*
 * One serializable checklist row; every field must be present when decoding, since none has a
 * default.
 */
package com.ralletor.goodmorning.widget.glance.state

import kotlinx.serialization.Serializable

@Serializable
data class GlanceCheckListItemEntry(
    val id: String,
    val itemName: String,
    val checked: Boolean,
    val order: Int
)
