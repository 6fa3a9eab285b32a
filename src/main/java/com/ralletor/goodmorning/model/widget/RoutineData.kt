/*
 * Groups routine attributes as separate string lists with dated routine logs, tags, an attendance
 * streak and widget settings, all read-only.
 */
package com.ralletor.goodmorning.model.widget

/**
 * Only the last five fields have defaults (widget unavailable, week starting on "Sun", no tags,
 * zero streak), so callers must pass every list before them.
 */
data class RoutineData(
    val routineTitleList :List<String>,
    val routineTimeList :List<String>,
    val routineIdList : List<String>,
    val todayIdList : List<String>,
    val routineActiveData : List<RoutineLog>,
    val logData : List<RoutineLog>,
    val routinePeriodList : List<String>,
    val routineWeekAlarmStatusList : List<String>,
    val routineStartOptionList : List<String>,
    val routineConditionList : List<String>,
    val routineLocationList : List<String>,
    val routineTotalCountList : List<String>,
    val routineStreakCountList : List<String>,
    val availableWidget : Boolean = false,
    val startWeekOn : String = "Sun",
    val routineTagList : List<String> = listOf(),
    val tagList : List<WidgetTagItem> = listOf(),
    val attendanceStreak : Int = 0,
)
