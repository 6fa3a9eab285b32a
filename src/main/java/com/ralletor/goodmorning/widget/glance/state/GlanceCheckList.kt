/*
 * Serializable checklist snapshot; the item counts are stored values, not derived from list.
 */
package com.ralletor.goodmorning.widget.glance.state

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be absent when decoding and then read as zero or false.
 */
@Serializable
data class GlanceCheckList(
    val id: String,
    val name: String,
    val order: Int,
    val list: List<GlanceCheckListItemEntry>,
    val totalItemCount: Int = 0,
    val checkedItemCount: Int = 0,
    val separateCompleted: Boolean = false,
    val autoResetCompleted: Boolean = false,
    val dayEndingTime: Int = 0,
)
