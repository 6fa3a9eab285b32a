package com.ralletor.goodmorning.alarm

/**
 * What the ring screen shows: written by [AlarmViewModel], read by [AlarmActivity].
 */
data class AlarmUiState(
    val isAlarmReady: Boolean = false,
    val currentDate: String = "",
    val currentTime: String = "",
    val title: String = "",
    val timeRange: String = "",
    val endTimeText: String = "",
    val isSnoozing: Boolean = false,
    val isAlarmFired: Boolean = false,
    val leftTimeText: String = "",
)
