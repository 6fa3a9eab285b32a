package com.ralletor.goodmorning.widget.glance.state

import kotlinx.serialization.Serializable

/**
 * 달력 한 셀(날짜)에 대한 정보
 */
@Serializable
data class CalendarDayEntry(
    val date: String,
    val status: CalendarDayStatus,
    val isCurrentMonth: Boolean = true
)
