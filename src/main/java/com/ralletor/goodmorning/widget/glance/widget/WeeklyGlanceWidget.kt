/*
 * Renders a home-screen widget showing one routine's title, its time or location, and a row of
 * seven day cells styled by that routine's weekly status. The widget class hands its content to
 * WeeklyGlanceLayout, which reads the widget state, looks up the routine whose id matches
 * state.routineId, and shows an initial placeholder, the body under a lock overlay, or the body
 * alone. WeeklyBody picks a narrow or wide arrangement from the widget's current width and sizes
 * the cells to fit. WeeklyDayCell then draws each day with colors and a background from the theme
 * helpers.
 */
package com.ralletor.goodmorning.widget.glance.widget

import android.content.Context
import androidx.compose.runtime.Composable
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
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.TextAlign
import com.ralletor.goodmorning.R
import com.ralletor.goodmorning.ui.components.GlanceText
import com.ralletor.goodmorning.widget.glance.action.WidgetClickAction
import com.ralletor.goodmorning.widget.glance.state.GlanceRoutineItem
import com.ralletor.goodmorning.widget.glance.state.WeekDayStatus
import com.ralletor.goodmorning.widget.glance.state.WidgetColorType
import com.ralletor.goodmorning.widget.glance.state.WidgetGlanceState
import com.ralletor.goodmorning.widget.glance.theme.WidgetGlanceTheme

class WeeklyGlanceWidget : BaseGlanceWidget() {
    /**
     * With a single size mode the layout is composed for one size only, so the width WeeklyBody
     * reads from LocalSize is that one size.
     */
    override val sizeMode: SizeMode = SizeMode.Single
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            WeeklyGlanceLayout()
        }
    }
}

@Composable
internal fun WeeklyGlanceLayout() {
    val state = currentState<WidgetGlanceState>()
    // Null when no routine has the selected id; the body then shows empty text and every day as
    // NONE.
    val routine = state.routines.firstOrNull { it.id == state.routineId }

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
        when {
            // The placeholder check comes first, so the default id shows the initial content even
            // when the widget is unavailable.
            state.routineId == "default_routine" -> InitialWidgetContent(
                colorType = state.color
            )

            // Box stacks its children in order, so the overlay is drawn on top of a fully rendered
            // body.
            !state.isAvailable -> {
                WeeklyBody(routine = routine, state = state)
                SubscriptionLockOverlay()
            }

            else -> {
                WeeklyBody(
                    routine = routine,
                    state = state
                )
            }
        }
    }
}

private const val WEEKLY_CONTAINER_HORIZONTAL_PADDING_DP = 24
private const val WEEKLY_LARGE_CELL_SIZE_DP = 20
private const val WEEKLY_SMALL_MAX_CELL_SIZE_DP = 15
private const val WEEKLY_SMALL_WIDTH_THRESHOLD_DP = 175
private const val WEEKLY_LARGE_ROW_WIDTH_DP = 176
private const val WEEKLY_DAY_COUNT = 7

@Composable
fun WeeklyBody(routine: GlanceRoutineItem?, state: WidgetGlanceState) {
    val widthDp = LocalSize.current.width
    // For example, a width of 160 dp is below the 175 dp threshold and takes the narrow layout.
    val isVeryNarrow = widthDp < WEEKLY_SMALL_WIDTH_THRESHOLD_DP.dp
    val context = LocalContext.current
    // The labels come from one comma-separated string resource; the rotation below only runs when
    // it splits into exactly seven parts.
    val dayOfWeekString = context.getString(R.string.widget_day_of_week)
    var days = dayOfWeekString.split(",")
    // Rotate the labels so the week starts on Monday
    if (state.startWeekOn == "Mon" && days.size == WEEKLY_DAY_COUNT) {
        // Moves the first label to the end, so position 0 becomes the second resource entry; the
        // status lookup and the today check below use these rotated positions.
        days = days.drop(1) + days.first()
    }
    val containerPadding: Dp = WEEKLY_CONTAINER_HORIZONTAL_PADDING_DP.dp
    // For example, 160 dp wide minus 24 dp of padding leaves 136 dp for the week row.
    val effectiveWeekWidth = (widthDp - containerPadding)
    
    val (iconSize, iconSpSize) = if (isVeryNarrow) {
        // At 136 dp each day gets about 19.4 dp, so the cell is capped at 15 dp with 8 sp text; at
        // 90 dp wide, 66 / 7 is about 9.4 dp, which drops the text to 6 sp.
        val safeIconSize = minOf(WEEKLY_SMALL_MAX_CELL_SIZE_DP.dp, effectiveWeekWidth / WEEKLY_DAY_COUNT)
        safeIconSize to (if (safeIconSize < 10.dp) 6 else 8)
    } else {
        // Wide widgets always use fixed 20 dp cells with 10 sp labels.
        WEEKLY_LARGE_CELL_SIZE_DP.dp to 10
    }

    if (isVeryNarrow) {
        Column(
            modifier = GlanceModifier.fillMaxSize().padding(12.dp, 12.dp, 12.dp, 8.dp)
        ) {
            GlanceText(text = routine?.title ?: "", fontSize = 16, fontWeight = FontWeight.Bold, color = WidgetGlanceTheme.primaryText(state.color), textAlign = TextAlign.Center, maxLines = 1)
            GlanceText(text = routine?.timeOrLocation ?: "", fontSize = 11, color = WidgetGlanceTheme.weeklySecondaryText(), textAlign = TextAlign.Center)
            // The weighted spacer takes the leftover height, pushing the day row to the bottom of
            // the column.
            Spacer(GlanceModifier.defaultWeight())
            Row(
                modifier = GlanceModifier.width(effectiveWeekWidth),
            ) {
                days.forEachIndexed { index, dayLabel ->
                    WeeklyDayCell(
                        label = dayLabel,
                        status = routine?.weeklyStatus?.getOrNull(index) ?: WeekDayStatus.NONE,
                        isToday = (index == state.todayDayIndex),
                        type = state.color,
                        cellSize = iconSize,
                        fontSize = iconSpSize,
                        modifier = GlanceModifier.defaultWeight()
                    )
                }
            }
        }
    } else {
        Box(modifier = GlanceModifier.fillMaxSize()) {
            Column(
                modifier = GlanceModifier.fillMaxWidth().padding(12.dp, 12.dp, 12.dp)
            ) {
                GlanceText(text = routine?.title ?: "", fontSize = 16, fontWeight = FontWeight.Bold, color = WidgetGlanceTheme.primaryText(state.color), textAlign = TextAlign.Center, maxLines = 1)
                GlanceText(text = routine?.timeOrLocation ?: "", fontSize = 11, color = WidgetGlanceTheme.secondaryText(state.color), textAlign = TextAlign.Center)
            }
            // This full-size box overlaps the header column and pins the day row to the bottom
            // edge.
            Box(
                modifier = GlanceModifier
                    .fillMaxSize()
                    .padding(start = 12.dp, end = 12.dp, bottom = 8.dp),
                contentAlignment = Alignment.BottomCenter
            ) {
                Row(
                    modifier = GlanceModifier.width(minOf(WEEKLY_LARGE_ROW_WIDTH_DP.dp, effectiveWeekWidth))
                ) {
                    days.forEachIndexed { index, dayLabel ->
                        WeeklyDayCell(
                            label = dayLabel,
                            status = routine?.weeklyStatus?.getOrNull(index) ?: WeekDayStatus.NONE,
                            isToday = (index == state.todayDayIndex),
                            type = state.color,
                            cellSize = iconSize,
                            fontSize = iconSpSize,
                            modifier = GlanceModifier.defaultWeight()
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun WeeklyDayCell(
    label: String,
    status: WeekDayStatus,
    isToday: Boolean,
    type: WidgetColorType,
    cellSize: Dp,
    fontSize: Int,
    modifier: GlanceModifier
) {
    // Text color depends on both the day's status and whether it is today; the background depends
    // only on status.
    val textColor = WidgetGlanceTheme.weeklyDayText(type, isToday, status)
    val bgDrawable = WidgetGlanceTheme.weeklyBackgroundDrawable(type, status)
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        // The outer weighted box spreads the cells evenly, while this fixed-size inner box keeps
        // each background square and centered.
        Box(
            modifier = GlanceModifier.size(cellSize)
                .background(ImageProvider(bgDrawable)),
            contentAlignment = Alignment.Center
        ) {
            GlanceText(text = label, fontSize = fontSize, fontWeight = FontWeight.Bold, color = textColor)
        }
    }
}
