package com.ralletor.goodmorning.widget.glance.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.background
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
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import com.ralletor.goodmorning.R
import com.ralletor.goodmorning.ui.components.GlanceText
import com.ralletor.goodmorning.widget.glance.state.GlanceRoutineItem
import com.ralletor.goodmorning.widget.glance.state.WidgetColorType
import com.ralletor.goodmorning.widget.glance.theme.WidgetGlanceTheme

/**
 * Shows the recent top routines side by side in one row, one cell per item. An empty list shows
 * EmptyContent instead of the header and row.
 */
class GridGlanceWidget : BaseGlanceWidget() {

    /**
     * Single mode renders one layout for every widget size, so cells are laid out the same
     * whatever the host gives.
     */
    override val sizeMode = SizeMode.Single

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            val repo = rememberGlanceDataRepository()
            val colorType = rememberWidgetColorType()
            // Starts from an empty list, so EmptyContent is drawn until the repository emits its
            // first value.
            val routines by repo.recentTopRoutines.collectAsState(emptyList())

            GlanceTheme(colors = WidgetGlanceTheme.getThemeForColor(colorType)) {
                Box(
                    modifier = GlanceModifier.fillMaxSize()
                ) {
                    WidgetContent(repo, colorType, showLongRecentText = true) {
                        if (routines.isEmpty()) {
                            EmptyContent(colorType)
                        } else {
                            Column(
                                modifier = GlanceModifier.fillMaxSize(),
                                verticalAlignment = Alignment.Vertical.CenterVertically
                            ) {
                                Text(
                                    text = LocalContext.current.getString(R.string.recent),
                                    style = TextStyle(color = WidgetGlanceTheme.primaryText(colorType))
                                )
                                Spacer(modifier = GlanceModifier.height(8.dp))
                                Row(
                                    modifier = GlanceModifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // Every routine gets an equal defaultWeight share of the row
                                    // width and nothing limits the count, so more routines mean
                                    // narrower cells. The index is passed so each position can
                                    // pick its own background.
                                    routines.forEachIndexed { i, routine ->
                                        RoutineGridCell(
                                            routine = routine,
                                            colorType = colorType,
                                            index = i,
                                            modifier = GlanceModifier
                                                .defaultWeight()
                                                .padding(horizontal = 2.dp)
                                        )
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

/**
 * One grid cell: the title on top, and the time/location with a completion icon pinned to the
 * bottom.
 */
@Composable
private fun RoutineGridCell(
    routine: GlanceRoutineItem,
    colorType: WidgetColorType,
    index: Int,
    modifier: GlanceModifier
) {
    // The background drawable depends on both colorType and position, so neighbouring cells can
    // differ within one theme.
    Column(
        modifier = modifier
            .background(ImageProvider(WidgetGlanceTheme.backgroundDrawable(colorType, index)))
            .padding(horizontal = 10.dp, vertical = 5.dp),
    ) {
        GlanceText(
            text = routine.title,
            fontSize = 14,
            fontWeight = FontWeight.Bold,
            color = WidgetGlanceTheme.primaryText(colorType),
            textAlignment = TextAlign.Start,
            maxLines = 1,
        )
        // Pushes the time/location row to the bottom of the cell.
        Spacer(modifier = GlanceModifier.defaultWeight())
        Row(
            modifier = GlanceModifier.fillMaxWidth(),
            verticalAlignment = Alignment.Vertical.CenterVertically
        ) {
            // The weight lets this text take whatever width is left, so the 16dp status icon
            // always stays at the end. Long text is cut to one line.
            GlanceText(
                text = routine.timeOrLocation,
                modifier = GlanceModifier.defaultWeight(),
                fontSize = 10,
                color = WidgetGlanceTheme.secondaryText(colorType),
                textAlignment = TextAlign.Start,
                maxLines = 1
            )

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
