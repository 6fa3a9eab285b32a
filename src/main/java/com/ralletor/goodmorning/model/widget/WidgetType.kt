package com.ralletor.goodmorning.model.widget

enum class WidgetType(val type : String) {
    NORMAL("NORMAL"),
    CALENDAR("CALENDAR"),
    WEEK("WEEK"),
    STREAK_DAY("STREAK_DAY"),
    TOTAL_DAY("TOTAL_DAY"),
    CHECKLIST("CHECKLIST");

    companion object {
        /*
        제공된 매개변수와 일치하는 WidgetType을 검색하고,
        일치하는 항목이 없으면 NORMAL을 반환
         */

        fun fromString(type : String) : WidgetType {
            // Matching is case-sensitive, so "week" yields NORMAL rather than an exception. Each
            // type string equals its constant's name.
            return values().firstOrNull { it.type == type  } ?: NORMAL
        }
    }
}
