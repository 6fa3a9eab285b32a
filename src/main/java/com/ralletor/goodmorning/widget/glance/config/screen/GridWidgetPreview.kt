/*
 * Draws a scaled mock of the grid widget inside a 300dp preview panel, with routines laid out as
 * cells two per row. Colours come from the widgetPreviewBg, widgetBgColor and widgetGridCellText
 * helpers. The rounded container is drawn with a lower transparency value than the cells inside
 * it. With no routines, the empty-state composable fills that same container instead of the grid.
 */
package com.ralletor.goodmorning.widget.glance.config.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.ralletor.goodmorning.widget.glance.config.screen.component.GridRoutineCell
import com.ralletor.goodmorning.widget.glance.state.GlanceRoutineItem
import com.ralletor.goodmorning.widget.glance.state.WidgetColorType

@Composable
fun GridWidgetPreview(
    routines: List<GlanceRoutineItem>,
    colorType: WidgetColorType,
    transparency: Int,
) {
    val previewBg = widgetPreviewBg(colorType)
    // The container gets a value 25 below transparency, floored at 0, while the cells get
    // transparency unchanged; for example, 80 gives 55 for the container, and 10 gives 0.
    val dimBg = widgetBgColor(colorType, (transparency - 25).coerceAtLeast(0))
    val widgetBg = widgetBgColor(colorType, transparency)
    val gridTextColor = widgetGridCellText(colorType)

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(300.dp)
            .background(previewBg),
        contentAlignment = Alignment.Center
    ) {
        // Widget container
        val widgetModifier = Modifier
            .fillMaxWidth(0.9f)
            .fillMaxHeight(0.85f)
            .clip(RoundedCornerShape(23.dp))
            .background(dimBg)
        // The empty state receives widgetModifier, so it takes the same size, rounded clip and dim
        // background as the grid container.
        if (routines.isEmpty()) {
            WidgetNoRoutineEmpty(widgetModifier, colorType = colorType)
        } else {
            // The scroll state is only remembered when there are routines; rows that overflow the
            // 85% container height scroll inside it.
            val widgetScrollState = rememberScrollState()
            Box(
                modifier = widgetModifier
                    .verticalScroll(widgetScrollState)
                    .padding(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 17.dp)
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // chunked(2) splits the list into rows of at most two, so five routines give
                    // rows of sizes 2, 2 and 1.
                    routines.chunked(2).forEach { rowItems ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            rowItems.forEach { routine ->
                                GridRoutineCell(
                                    routine = routine,
                                    backgroundColor = widgetBg,
                                    textColor = gridTextColor,
                                    isCompleted = routine.isCompleted,
                                    modifier = Modifier.weight(1f)
                                )
                            }
                            // If only one item, add empty spacer for alignment
                            if (rowItems.size == 1) {
                                // Without this weighted spacer, the lone cell's weight(1f) would
                                // stretch across the whole row instead of taking half, as cells in
                                // full rows do.
                                Spacer(modifier = Modifier.weight(1f))
                            }
                        }
                    }
                }
            }
        }
    }
}
