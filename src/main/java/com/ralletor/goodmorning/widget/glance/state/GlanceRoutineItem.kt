/*
 * Serializable snapshot of one routine as the widget shows it; the two status lists, streakCount
 * and tagIds have defaults, so kotlinx serialization can decode input that leaves them out.
 */
package com.ralletor.goodmorning.widget.glance.state

import kotlinx.serialization.Serializable

@Serializable
data class GlanceRoutineItem(
    val id: String,
    val title: String,
    val timeOrLocation: String,
    val isCompleted: Boolean,
    val weeklyStatus: List<WeekDayStatus> = emptyList(),
    val calendarStatus: List<CalendarDayEntry> = emptyList(),
    val streakCount: Int = 0,
    val tagIds: List<String> = emptyList(),
)
