package com.ralletor.goodmorning.widget.glance.state

import com.ralletor.goodmorning.model.widget.WidgetType
import kotlinx.serialization.Serializable

/**
 * Unified, serializable state for the entire widget.
 */
@Serializable
data class WidgetGlanceState(
    // Global settings
    val color: WidgetColorType = WidgetColorType.WHITE,
    val opacity: Int = 255,          // Transparency as 0-255 Int
    val routineId: String = "default_routine",
    val isSystemMode: Boolean = true,
    val widgetType: String = WidgetType.CALENDAR.type, // widget_type key

    // Calendar specific settings
    val weekDayLabels: List<String> = emptyList(),
    val todayDayIndex: Int = 0,
    val startWeekOn: String = "Sun",

    // Routine widget state
    val routines: List<GlanceRoutineItem> = emptyList(),
    val isAvailable: Boolean = false,

    // CheckList widget state
    val checkLists: List<GlanceCheckList> = emptyList(),
    val checkListId: String = "default_checklist",
    val checkListFontSize: WidgetFontSizeType = WidgetFontSizeType.MEDIUM,
    
    // CheckList configuration
    val selectedTagIds: List<String> = emptyList(),
    val showCompleted: Boolean = true,
    val availableTags: List<GlanceTagItem> = emptyList(),

    // Attendance widget state
    val attendanceStreak: Int = 0,

    // Lumi widget state
    val lumiMessage: String = "",
    val lumiSource:  String = "FALLBACK"
)
