package com.ralletor.goodmorning.widget.glance.state

import kotlinx.serialization.Serializable

/**
 * 위젯에서 표시하기 위한 간단한 일자 상태
 */
@Serializable
enum class CalendarDayStatus {
    /**
     * Serialized by constant name, so renaming a value breaks stored entries.
     */
    NONE,
    PARTIAL,
    COMPLETE
}
