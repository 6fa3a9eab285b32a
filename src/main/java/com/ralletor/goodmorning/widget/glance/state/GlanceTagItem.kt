/*
 * Serializable id and name pair for one tag in widget state.
 */
package com.ralletor.goodmorning.widget.glance.state

import kotlinx.serialization.Serializable

@Serializable
data class GlanceTagItem(
    val id: String,
    val name: String,
)
