/*
 * Serializable three-level completion status that routine weeklyStatus lists hold per entry.
 */
package com.ralletor.goodmorning.widget.glance.state

import kotlinx.serialization.Serializable

@Serializable
enum class WeekDayStatus {
    NONE,
    PARTIAL,
    COMPLETE,
}
