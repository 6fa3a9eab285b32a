/*
 * Renders a home-screen widget that lists routines two per row in a scrolling column, reading
 * everything from WidgetGlanceState. Routines are first narrowed by the selected tags and then by
 * the show-completed flag. The result picks one of three bodies: an all-completed message, the
 * initial placeholder, or the grid. Row and cell heights come from the widget's current size, so a
 * whole number of rows fills its height. RoutineGridCell draws one routine and gets its size,
 * weight and click action from the caller's modifier: tapping a cell sends that routine's id, and
 * tapping elsewhere runs the list action.
 */
package com.ralletor.goodmorning.widget.glance.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalSize
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.appwidget.lazy.items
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
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.TextAlign
import com.ralletor.goodmorning.R
import com.ralletor.goodmorning.ui.components.GlanceText
import com.ralletor.goodmorning.widget.glance.action.GridItemClickAction
import com.ralletor.goodmorning.widget.glance.action.RoutineListClickAction
import com.ralletor.goodmorning.widget.glance.state.GlanceRoutineItem
import com.ralletor.goodmorning.widget.glance.state.WidgetColorType
import com.ralletor.goodmorning.widget.glance.state.WidgetGlanceState
import com.ralletor.goodmorning.widget.glance.theme.WidgetGlanceTheme

/**
 * Shows the routines two to a row, filtered by the selected tags and by "show completed", with
 * placeholders when none is left to show.
 */
class GridGlanceWidget : BaseGlanceWidget() {

    /**
     * With a single size mode, LocalSize gives the widget's minimum size, and the row and cell
     * maths below work from that.
     */
    override val sizeMode = SizeMode.Single

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            val state = currentState<WidgetGlanceState>()
            // With no selected tags nothing is filtered. Otherwise a routine stays only if it
            // shares at least one tag id with the selection, so untagged routines drop out.
            val selectedRoutines = if (state.selectedTagIds.isEmpty()) {
                state.routines
            } else {
                // A set makes each membership check constant time instead of scanning the selected
                // list for every tag.
                val tagIdSet = state.selectedTagIds.toSet()
                state.routines.filter { routine ->
                    routine.tagIds.any { it in tagIdSet }
                }
            }

            val visibleRoutines = if (state.showCompleted) {
                selectedRoutines
            } else {
                selectedRoutines.filterNot { it.isCompleted }
            }

            // True only when the show-completed filter removed every selected routine, e.g. three
            // selected, all completed, showCompleted false. It must be tested before
            // visibleRoutines.isEmpty() in the when below, because that test would also match.
            val isAllCompleted = visibleRoutines.isEmpty() && selectedRoutines.isNotEmpty()
            // chunked(2) yields rows of two, with a lone last row for an odd count: five routines
            // give three rows, the last holding one.
            val pairs = visibleRoutines.chunked(2)
            val mainPaddingVertical = 6.dp
            val innerPaddingVertical = 3.dp
            val paddingHorizontal = 6.dp
            val size = LocalSize.current
            val availableHeight = size.height - mainPaddingVertical * 2
            // About one row per 70dp of available space, at least one
            val rowCount = ((availableHeight.value + 30) / 70).toInt().coerceAtLeast(1)
            val columnCount = ((size.width.value + 30) / 70).toInt().coerceAtLeast(1)
            // For a 180dp tall widget: available height is 168dp, rowCount is (168+30)/70 = 2.83,
            // truncated to 2, and cellHeight is 168/2 − 3*2 = 78dp. The subtracted 6dp matches the
            // vertical padding each Row adds.
            val cellHeight = availableHeight / rowCount - innerPaddingVertical * 2
            // The container background uses the state opacity minus 25, floored at 0 (20 gives 0,
            // 90 gives 65), while each cell uses the full value. A tap outside any cell runs
            // RoutineListClickAction.
            Box(
                modifier = GlanceModifier
                    .fillMaxSize()
                    .background(
                        ImageProvider(
                            WidgetGlanceTheme.backgroundDrawable(
                                state.color,
                                (state.opacity - 25).coerceAtLeast(0)
                            )
                        )
                    )
                    .cornerRadius(16.dp)
                    .clickable(actionRunCallback<RoutineListClickAction>()),
            ) {
                when {
                    isAllCompleted -> {
                        AllCompletedWidgetContent(
                            colorType = state.color
                        )
                    }

                    // Reached when nothing is selected at all: either no routines exist or none
                    // carries a selected tag.
                    visibleRoutines.isEmpty() -> {
                        InitialWidgetContent(
                            colorType = state.color
                        )
                    }

                    else -> {
                        // Horizontal padding is 6dp × 1.2 = 7.2dp, slightly wider than the gap
                        // between cells.
                        LazyColumn(
                            modifier = GlanceModifier.fillMaxSize()
                                .padding(
                                    horizontal = paddingHorizontal * 1.2f,
                                    vertical = mainPaddingVertical
                                )
                        ) {
                            // The row id hashes the first routine's id string with multiplier 31,
                            // wrapping on overflow. Masking with Long.MAX_VALUE clears the sign
                            // bit so the id is never negative; for id "ab", 97*31 + 98 = 3105.
                            items(
                                pairs,
                                itemId = { pair ->
                                    // Stable id from the first routine id of the row
                                    var hash = 0L
                                    pair.firstOrNull()?.id?.forEach { hash = hash * 31 + it.code }
                                    hash and Long.MAX_VALUE
                                }
                            ) { pair ->
                                Row(
                                    modifier = GlanceModifier.fillMaxWidth().padding(vertical = innerPaddingVertical)
                                ) {
                                    // A spacer goes only between cells, so a full row is cell, 6dp
                                    // gap, cell.
                                    pair.forEachIndexed { routineIndex, routine ->

                                        if (routineIndex > 0) {
                                            Spacer(
                                                modifier = GlanceModifier.width(paddingHorizontal)
                                            )
                                        }

                                        // Each cell gets equal weight and the computed height. Its
                                        // click carries the routine id under
                                        // GridItemClickAction.ROUTINE_ID_KEY.
                                        RoutineGridCell(
                                            routine = routine,
                                            color = state.color,
                                            opacity = state.opacity,
                                            modifier = GlanceModifier.defaultWeight()
                                                .height(cellHeight)
                                                .cornerRadius(16.dp)
                                                .clickable(
                                                    actionRunCallback<GridItemClickAction>(
                                                        actionParametersOf(GridItemClickAction.ROUTINE_ID_KEY to routine.id)
                                                    )
                                                ),
                                        )
                                    }

                                    // A lone last cell is paired with a 12dp gap and an empty
                                    // weighted box, so it takes about half the row instead of
                                    // stretching across it.
                                    if (pair.size == 1) {
                                        Spacer(modifier = GlanceModifier.width(12.dp))
                                        Box(modifier = GlanceModifier.defaultWeight()) {}
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun RoutineGridCell(
    routine: GlanceRoutineItem,
    color: WidgetColorType,
    opacity: Int,
    modifier: GlanceModifier
) {
    // The background and padding are applied after the caller's modifier, inside the height and
    // corner radius the caller set.
    Column(
        modifier = modifier
            .background(ImageProvider(WidgetGlanceTheme.backgroundDrawable(color, opacity)))
            .padding(horizontal = 10.dp, vertical = 5.dp),
    ) {
        GlanceText(
            text = routine.title,
            fontSize = 14,
            fontWeight = FontWeight.Bold,
            color = WidgetGlanceTheme.primaryText(color),
            textAlign = TextAlign.Start,
            maxLines = 1,
        )
        // Pushes the time/location row to the bottom of the cell.
        Spacer(modifier = GlanceModifier.defaultWeight())
        Row(
            modifier = GlanceModifier.fillMaxWidth(),
            verticalAlignment = Alignment.Vertical.CenterVertically
        ) {
            // The weighted text takes whatever width the 16dp status icon leaves, kept to one
            // line.
            GlanceText(
                text = routine.timeOrLocation,
                modifier = GlanceModifier.defaultWeight(),
                fontSize = 10,
                color = WidgetGlanceTheme.secondaryText(color),
                textAlign = TextAlign.Start,
                maxLines = 1
            )

            // The icon is chosen by isCompleted between the completed and uncompleted drawables.
            Image(
                provider = ImageProvider(
                    if (routine.isCompleted) R.drawable.image_routine_is_completed
                    else R.drawable.image_routine_is_uncompleted
                ),
                contentDescription = null,
                modifier = GlanceModifier.size(16.dp)
            )
        }
    }
}
