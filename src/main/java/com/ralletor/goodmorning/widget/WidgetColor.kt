/*
 * Holds two fixed palettes of colour ints for drawing widgets and picks one from the chosen
 * colour. getThemeColor returns LightColor only for exactly Color.WHITE and DarkColor for anything
 * else, including Color.BLACK and any custom colour. Each palette is an object whose values are
 * parsed from hex strings by Color.parseColor when the object is first used.
 */
package com.ralletor.goodmorning.widget

import android.graphics.Color

object WidgetColor {
    fun getThemeColor(selectedColor: Int): ThemeColor {
        return when (selectedColor) {
            Color.WHITE -> LightColor
            else -> DarkColor
        }
    }

    /**
     * Color.parseColor throws IllegalArgumentException on a malformed string, and here that would
     * surface the first time this object is touched.
     */
    object DarkColor : ThemeColor(
        backgroundColor = Color.parseColor("#171717"),
        innerBackgroundColor = Color.parseColor("#212123"),
        textColor = Color.parseColor("#FFFFFF"),
        calendarHolidayTextColor = Color.parseColor("#D8D8D8"),
        calendarNormalTextColor = Color.parseColor("#AEAEAE"),
        calendarCompleteTextColor = Color.parseColor("#212123"),
        calendarPartiallyCompleteTextColor = Color.parseColor("#A1A2A8"),
        weeklyTitleTextColor = Color.parseColor("#FFFFFF"),
        weeklyTimeTextColor = Color.parseColor("#B1B1B7"),
        weeklyNonCompleteTextColor = Color.parseColor("#606166"),
        weeklyCompleteTextColor = Color.parseColor("#212123"),
        weeklyTodayTextColor = Color.parseColor("#FFFFFF"),
        streakNumberTextColor = Color.parseColor("#FFFFFF"),
        streakTitleTextColor = Color.parseColor("#9A9BA1"),
    )

    object LightColor : ThemeColor(
        backgroundColor = Color.parseColor("#FFFFFF"),
        innerBackgroundColor = Color.parseColor("#F2F2F2"),
        textColor = Color.parseColor("#3B3D4A"),
        calendarHolidayTextColor = Color.parseColor("#D8D8D8"),
        calendarNormalTextColor = Color.parseColor("#787980"),
        calendarCompleteTextColor = Color.parseColor("#FFFFFF"),
        calendarPartiallyCompleteTextColor = Color.parseColor("#787980"),
        weeklyTitleTextColor = Color.parseColor("#3B3D4A"),
        weeklyTimeTextColor = Color.parseColor("#B1B1B7"),
        weeklyNonCompleteTextColor = Color.parseColor("#CFCFD4"),
        weeklyCompleteTextColor = Color.parseColor("#FFFFFF"),
        weeklyTodayTextColor = Color.parseColor("#3B3D4A"),
        streakNumberTextColor = Color.parseColor("#3B3D4A"),
        streakTitleTextColor = Color.parseColor("#9A9BA1"),
    )

    /**
     * A new palette is another subclass that must supply every colour except
     * calendarPartiallyCompleteTextColor, which defaults to calendarNormalTextColor when omitted.
     * That default reads an earlier parameter, so it must stay declared after
     * calendarNormalTextColor. Both palettes shown pass it explicitly.
     */
    abstract class ThemeColor(
        val backgroundColor: Int,
        val innerBackgroundColor: Int,
        val textColor: Int,
        val calendarHolidayTextColor: Int,
        val calendarNormalTextColor: Int,
        val calendarCompleteTextColor: Int,
        val calendarPartiallyCompleteTextColor: Int = calendarNormalTextColor,
        val weeklyTitleTextColor: Int,
        val weeklyTimeTextColor: Int,
        val weeklyNonCompleteTextColor: Int,
        val weeklyCompleteTextColor: Int,
        val weeklyTodayTextColor: Int,
        val streakNumberTextColor: Int,
        val streakTitleTextColor: Int,
    )
}
