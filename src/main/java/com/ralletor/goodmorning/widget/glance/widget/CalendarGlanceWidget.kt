/*
 * Renders a month grid for the selected routine. The routine is found by state.routineId, its
 * calendarStatus list is cut into rows of seven, and each entry becomes a round cell filled by its
 * status. CalendarContent chooses between the initial content, the calendar under a lock overlay
 * and the plain calendar, and makes the whole widget a tap target for WidgetClickAction.
 * CalendarBody sizes the cells from the widget height and draws a weekday header from a
 * comma-separated string resource above the weeks; CalendarDayCell draws one day.
 */
package com.ralletor.goodmorning.widget.glance.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.clickable
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.text.FontWeight
import androidx.glance.text.TextAlign
import androidx.glance.unit.ColorProvider
import com.ralletor.goodmorning.R
import com.ralletor.goodmorning.ui.components.GlanceText
import com.ralletor.goodmorning.widget.glance.action.WidgetClickAction
import com.ralletor.goodmorning.widget.glance.state.CalendarDayEntry
import com.ralletor.goodmorning.widget.glance.state.CalendarDayStatus
import com.ralletor.goodmorning.widget.glance.state.GlanceRoutineItem
import com.ralletor.goodmorning.widget.glance.state.WidgetColorType
import com.ralletor.goodmorning.widget.glance.state.WidgetGlanceState
import com.ralletor.goodmorning.widget.glance.theme.WidgetGlanceTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CalendarGlanceWidget : BaseGlanceWidget() {
   override val sizeMode: SizeMode = SizeMode.Exact

   /**
    * currentState is read inside provideContent, so each state update recomposes the grid from the
    * stored state.
    */
   override suspend fun provideGlance(context: Context, id: GlanceId) {
      provideContent {
         CalendarContent(currentState<WidgetGlanceState>())
      }
   }
}

@Composable
internal fun CalendarContent(state: WidgetGlanceState) {
    // An unmatched id gives a null routine and no weeks, so the body shows an empty title and only
    // the header. chunked(7) turns 31 entries into four full weeks and a last week of three.
    val routine = state.routines.firstOrNull { it.id == state.routineId }
    val weeks = (routine?.calendarStatus ?: emptyList()).chunked(7)

    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(
                ImageProvider(
                    WidgetGlanceTheme.backgroundDrawable(state.color, state.opacity)
                )
            )
            .cornerRadius(16.dp)
            .clickable(actionRunCallback<WidgetClickAction>())
    ) {
        // The default_routine check comes first, so that id shows the initial content even when
        // the state is not available.
        when {
            state.routineId == "default_routine" -> InitialWidgetContent(
                colorType = state.color
            )
            !state.isAvailable -> {
                // Draw the calendar, then the lock overlay on top of it.
                CalendarBody(
                    routine = routine,
                    state = state,
                    weeks = weeks
                )
                SubscriptionLockOverlay(true)
            }
            else -> CalendarBody(
                routine = routine,
                state = state,
                weeks = weeks
            )
        }
    }
}

/**
 * Widget height set aside before testing whether the header and all weeks fit at the largest cell
 * size.
 */
private const val CALENDAR_HEADER_OVERHEAD_DP = 42

@Composable
internal fun CalendarBody(
    routine: GlanceRoutineItem?,
    state: WidgetGlanceState,
    weeks: List<List<CalendarDayEntry>>
) {
    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .padding(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 12.dp)
    ) {
        GlanceText(
            text = routine?.title ?: "",
            fontSize = 14,
            color = WidgetGlanceTheme.primaryText(state.color),
            textAlign = TextAlign.Start,
            maxLines = 1
        )
        Spacer(GlanceModifier.height(10.dp))

        // Use the largest cells only when the header row and all weeks fit the widget height
        val maxHeight = LocalSize.current.height
        // With 5 weeks, rowCount is 6 and needs 96dp. A 140dp widget leaves 98dp, fits, and gets
        // 16dp cells at font 8. A 130dp widget leaves 88dp and drops to 14dp at font 7. Six weeks
        // that do not fit get 12dp at font 6.
        val rowCount = (weeks.size + 1).coerceAtLeast(1)
        val availableHeight = maxHeight - CALENDAR_HEADER_OVERHEAD_DP.dp
        val fits = availableHeight >= 16.dp * rowCount

        val cellSize: Dp = when {
            fits -> 16.dp
            weeks.size <= 5 -> 14.dp
            else -> 12.dp
        }
        val cellFontSize = when {
            fits -> 8
            weeks.size <= 5 -> 7
            else -> 6
        }

        // One header column per comma-separated label. The first and last labels get the weekend
        // color, matching the index test used for day cells.
        val calendarDayLabels = LocalContext.current.getString(R.string.widget_day_of_week).split(",")

        // Header and week rows share the column height equally through defaultWeight, and each
        // cell box splits the width into equal columns.
        Row(modifier = GlanceModifier.fillMaxWidth().defaultWeight()) {
            calendarDayLabels.forEachIndexed { index, day ->
                Box(
                    modifier = GlanceModifier.defaultWeight(),
                    contentAlignment = Alignment.Center
                ) {
                    Box(
                        modifier = GlanceModifier.size(cellSize),
                        contentAlignment = Alignment.Center
                    ) {
                        GlanceText(
                            text = day,
                            fontSize = cellFontSize,
                            color = WidgetGlanceTheme.calendarHeaderText(state.color, index == 0 || index == 6)
                        )
                    }
                }
            }
        }

        // Computed once per composition in yyyy-MM-dd format; a cell is bold only when its date
        // string equals this exactly.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

        weeks.forEach { week ->
            Row(modifier = GlanceModifier.fillMaxWidth().defaultWeight()) {
                // Weekend color and column come from the position within the chunk, not from the
                // date, so entries must be laid out from the first header column.
                week.forEachIndexed { index, day ->
                    CalendarDayCell(
                        day = day,
                        colorType = state.color,
                        isWeekend = index == 0 || index == 6,
                        isToday = day.date == today,
                        cellSize = cellSize,
                        fontSize = cellFontSize,
                        modifier = GlanceModifier.defaultWeight()
                    )
                }
                // Fill empty cells if week is incomplete
                repeat(7 - week.size) {
                    // Empty weighted boxes keep a short week's cells aligned with the header
                    // columns.
                    Box(modifier = GlanceModifier.defaultWeight()) {}
                }
            }
        }
    }
}

@Composable
private fun CalendarDayCell(
    day: CalendarDayEntry,
    colorType: WidgetColorType,
    isWeekend: Boolean,
    isToday: Boolean,
    cellSize: Dp,
    fontSize: Int,
    modifier: GlanceModifier
) {
    // NONE days get a transparent fill, so only their number shows.
    val bgColor = when (day.status) {
        CalendarDayStatus.COMPLETE -> WidgetGlanceTheme.calendarComplete()
        CalendarDayStatus.PARTIAL -> WidgetGlanceTheme.calendarPartial()
        CalendarDayStatus.NONE -> ColorProvider(Color.Transparent)
    }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = GlanceModifier
                .size(cellSize)
                .background(bgColor)
                .cornerRadius(cellSize / 2),
            contentAlignment = Alignment.Center
        ) {
            // An entry with an empty date draws only its fill, with no number.
            if (day.date.isNotEmpty()) {
                // Day of month without leading zeros
                val dayNumber = day.date.substringAfterLast("-").trimStart('0')
                GlanceText(
                    text = dayNumber.ifEmpty { "0" },
                    fontSize = fontSize,
                    fontWeight = if (isToday) FontWeight.Bold else FontWeight.Normal,
                    color = WidgetGlanceTheme.calendarDayText(colorType, day.status, isWeekend)
                )
            }
        }
    }
}
