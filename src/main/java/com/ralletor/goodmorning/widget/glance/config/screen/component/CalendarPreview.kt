/*
 * Renders a preview of a month calendar widget: a title, a row of weekday labels and a grid of
 * circular day cells tinted by completion status. Day data comes from the item's calendarStatus,
 * or, when that is null or empty, from buildCurrentMonthCalendarDays, which lists the current
 * month with every day at NONE. The entries are cut into rows of seven, so each entry's position
 * in the list sets its column. Columns 0 and 6 get the holiday text color in both the header and
 * the grid.
 */
package com.ralletor.goodmorning.widget.glance.config.screen.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ralletor.goodmorning.R
import com.ralletor.goodmorning.ui.components.CommonText
import com.ralletor.goodmorning.widget.glance.config.screen.widgetCalendarCompleteText
import com.ralletor.goodmorning.widget.glance.config.screen.widgetCalendarHolidayText
import com.ralletor.goodmorning.widget.glance.config.screen.widgetCalendarNormalText
import com.ralletor.goodmorning.widget.glance.config.screen.widgetCalendarPartialText
import com.ralletor.goodmorning.widget.glance.config.screen.widgetPrimaryTextColor
import com.ralletor.goodmorning.widget.glance.state.CalendarDayEntry
import com.ralletor.goodmorning.widget.glance.state.CalendarDayStatus
import com.ralletor.goodmorning.widget.glance.state.GlanceRoutineItem
import com.ralletor.goodmorning.widget.glance.state.WidgetColorType
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 주간 달력 개월 위젯 프리뷰
 */
@Composable
internal fun CalendarPreview(
    item: GlanceRoutineItem?,
    colorType: WidgetColorType,
    weekDayLabels: List<String>,
) {
    val primaryTextColor = widgetPrimaryTextColor(colorType)
    // The header labels come from one comma-separated string resource. The code does not check
    // that it yields seven labels, so any other count would misalign the header with the
    // seven-column grid.
    val daysOfWeek = stringResource(R.string.widget_day_of_week).split(",")
    // ifEmpty turns an empty list into null, so an item with no calendar data still shows the
    // generated current month rather than an empty grid.
    val rawDays = item?.calendarStatus?.ifEmpty { null }
        ?: buildCurrentMonthCalendarDays()
    val weeks = rawDays.chunked(7)
    // Uses the same yyyy-MM-dd pattern as the generated entries. Only an exact string match with
    // entry.date makes that day bold.
    val todayStr = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, top = 34.dp, end = 12.dp, bottom = 12.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // A null item shows an empty title, while the grid still shows the generated month.
        CommonText(
            text = item?.title ?: "",
            fontSizeSp = 14,
            color = primaryTextColor,
            textAlign = TextAlign.Start,
            maxLine = 1,
        )

        Spacer(modifier = Modifier.height(4.dp))

        // 요일 헤더 (weight 7분할)
        Row(modifier = Modifier.fillMaxWidth()) {
            daysOfWeek.forEachIndexed { index, day ->
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    CommonText(
                        text = day,
                        fontSizeSp = 8,
                        color = if (index == 0 || index == 6) widgetCalendarHolidayText()
                                else widgetCalendarNormalText(colorType),
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(4.dp))

        // 날짜 행렬 (weight 7분할)
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            weeks.forEach { week ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    week.forEachIndexed { dayIndex, entry ->
                        val isHoliday = dayIndex == 0 || dayIndex == 6
                        // The background follows status only. NONE stays transparent, so those
                        // cells show just their number.
                        val bgColor = when (entry.status) {
                            CalendarDayStatus.COMPLETE -> Color(0xFFFCD200)
                            CalendarDayStatus.PARTIAL  -> Color(0xFFFFF2B2)
                            CalendarDayStatus.NONE     -> Color.Transparent
                        }
                        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                            Box(
                                modifier = Modifier
                                    .size(18.dp)
                                    .clip(CircleShape)
                                    .background(bgColor),
                                contentAlignment = Alignment.Center,
                            ) {
                                // Leading filler entries have an empty date. They keep their
                                // column slot but draw no text.
                                if (entry.date.isNotEmpty()) {
                                    // Takes the part after the last dash and drops leading zeros,
                                    // so a date ending in -05 shows 5. A part of all zeros shows 0
                                    // instead of nothing.
                                    val dayNum = entry.date.substringAfterLast("-").trimStart('0').ifEmpty { "0" }
                                    CommonText(
                                        text = dayNum,
                                        fontSizeSp = 8,
                                        fontWeight = if (entry.date == todayStr) FontWeight.Bold else FontWeight.Normal,
                                        color = when (entry.status) {
                                            CalendarDayStatus.COMPLETE -> widgetCalendarCompleteText(colorType)
                                            CalendarDayStatus.PARTIAL  -> widgetCalendarPartialText(colorType)
                                            // Only NONE days in columns 0 or 6 get the holiday
                                            // color. COMPLETE and PARTIAL keep their status colors
                                            // on any weekday.
                                            CalendarDayStatus.NONE     -> if (isHoliday) widgetCalendarHolidayText() else widgetCalendarNormalText(colorType)
                                        },
                                    )
                                }
                            }
                        }
                    }
                    // 월 길이가 7n이 아닌 경우 빈 칸 채움 (weight 7분할 유지)
                    repeat(7 - week.size) {
                        // Pads a short final row with empty weighted boxes so its cells keep the
                        // same width as the header columns. For example, a 31-day month starting
                        // on Wednesday has 3 fillers plus 31 days, which is 34 entries. That gives
                        // five rows, the last holding 6 entries and 1 pad.
                        Box(modifier = Modifier.weight(1f)) {}
                    }
                }
            }
        }
    }
}

private fun buildCurrentMonthCalendarDays(): List<CalendarDayEntry> {
    val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    val cal = Calendar.getInstance()
    val year = cal.get(Calendar.YEAR)
    val month = cal.get(Calendar.MONTH)
    // Read before the calendar is moved to day 1. That is fine because both refer to the same
    // current month.
    val maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
    cal.set(year, month, 1)
    // DAY_OF_WEEK counts from SUNDAY = 1, so this gives the number of empty slots before day 1 in
    // a Sunday-first grid. A month starting on Wednesday (4) gets 3.
    val leadingEmpty = cal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY
    val result = mutableListOf<CalendarDayEntry>()
    repeat(leadingEmpty) { result.add(CalendarDayEntry(date = "", status = CalendarDayStatus.NONE)) }
    for (day in 1..maxDay) {
        // The calendar is reset for each day so that cal.time formats to that day's yyyy-MM-dd
        // string. This keeps the value comparable with todayStr.
        cal.set(year, month, day)
        result.add(CalendarDayEntry(date = sdf.format(cal.time), status = CalendarDayStatus.NONE))
    }
    return result
}
