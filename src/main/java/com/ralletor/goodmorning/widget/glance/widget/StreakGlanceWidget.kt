/*
 * Renders a streak widget for one routine, and also holds placeholder composables that the grid
 * widget reuses. provideGlance looks up the routine whose id matches state.routineId and picks one
 * of three bodies: the initial placeholder for the "default_routine" id, the streak body with
 * SubscriptionLockOverlay drawn over it when isAvailable is false, or the streak body alone.
 * StreakBody draws the day count and title over a streak-level image from getStreakLevelDrawable.
 * AllCompletedWidgetContent and InitialWidgetContent share one sizing scheme based on whp and
 * differ only in image and text.
 */
package com.ralletor.goodmorning.widget.glance.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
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
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.text.FontWeight
import androidx.glance.text.TextAlign
import com.ralletor.goodmorning.R
import com.ralletor.goodmorning.ui.components.GlanceText
import com.ralletor.goodmorning.widget.glance.action.WidgetClickAction
import com.ralletor.goodmorning.widget.glance.state.GlanceRoutineItem
import com.ralletor.goodmorning.widget.glance.state.WidgetColorType
import com.ralletor.goodmorning.widget.glance.state.WidgetGlanceState
import com.ralletor.goodmorning.widget.glance.theme.WidgetGlanceTheme
import com.ralletor.goodmorning.widget.glance.util.getStreakLevelDrawable
import com.ralletor.goodmorning.widget.glance.util.whp

/**
 * Shows the chosen routine's streak in days with its streak-level image, a placeholder until a
 * routine is chosen, and the lock badge when widgets are not available.
 */
class StreakGlanceWidget : BaseGlanceWidget() {

    override val sizeMode = SizeMode.Single

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            val state = currentState<WidgetGlanceState>()
            // This is null when no routine has the stored id; StreakBody then shows a streak of 0
            // and an empty title.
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
                // Order matters: the default_routine check comes first, so the placeholder shows
                // even when isAvailable is false.
                when {
                    state.routineId == "default_routine" -> {
                        InitialWidgetContent(
                            colorType = state.color
                        )
                    }
                    !state.isAvailable -> {
                        StreakBody(routine = routine, state = state)
                        // Called without arguments, so isLocked is false and the badge sits in the
                        // top end corner over the body.
                        SubscriptionLockOverlay()
                    }
                    else -> {
                        StreakBody(routine = routine, state = state)
                    }
                }
            }
        }
    }
}

/**
 * Used by the grid widget when every selected routine is completed and completed ones are hidden.
 */
@Composable
fun AllCompletedWidgetContent(colorType: WidgetColorType) {
    // Sizes follow the widget height and are clamped to a readable range
    val imageSize = whp(28f).coerceIn(16.dp, 48.dp)
    // The whp result is truncated to an Int, then clamped to 8..14: 16.4 becomes 16, then 14.
    val fontSize = whp(10f).value.toInt().coerceIn(8, 14)
    val spacerSize = whp(5f).coerceIn(4.dp, 10.dp)

    // The 12dp padding keeps the centred column away from the widget edges.
    Box(
        modifier = GlanceModifier.fillMaxSize().padding(12.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Image(
                provider = ImageProvider(R.drawable.image_routine_is_completed),
                contentDescription = null,
                modifier = GlanceModifier.size(imageSize)
            )
            Spacer(GlanceModifier.height(spacerSize))
            GlanceText(
                LocalContext.current.getString(R.string.widget_all_completed),
                fontSize = fontSize,
                color = WidgetGlanceTheme.primaryText(colorType),
                textAlign = TextAlign.Center,
                maxLines = 2
            )
        }
    }
}

/**
 * textResId lets callers change the label while keeping the add-routine image; the default is the
 * edit-widget string.
 */
@Composable
fun InitialWidgetContent(colorType: WidgetColorType, textResId: Int = R.string.widget_edit_widget) {
    // Sizes follow the widget height and are clamped to a readable range
    val imageSize = whp(28f).coerceIn(16.dp, 48.dp)
    // The same truncate-and-clamp as in AllCompletedWidgetContent, so both placeholders size their
    // text alike.
    val fontSize = whp(10f).value.toInt().coerceIn(8, 14)
    val spacerSize = whp(5f).coerceIn(4.dp, 10.dp)

    Box(
        modifier = GlanceModifier.fillMaxSize().padding(12.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Image(
                provider = ImageProvider(R.drawable.image_add_routine),
                contentDescription = null,
                modifier = GlanceModifier.size(imageSize)
            )
            Spacer(GlanceModifier.height(spacerSize))
            GlanceText(
                LocalContext.current.getString(textResId),
                fontSize = fontSize,
                color = WidgetGlanceTheme.primaryText(colorType),
                textAlign = TextAlign.Center,
                maxLines = 2
            )
        }
    }
}

/**
 * The image and text boxes are stacked in one full-size Box, so the 60dp streak image in the
 * bottom end corner can sit under the text column.
 */
@Composable
private fun StreakBody(routine: GlanceRoutineItem?, state: WidgetGlanceState) {
    Box(modifier = GlanceModifier.fillMaxSize()) {
        Box(
            modifier = GlanceModifier.fillMaxSize(),
            contentAlignment = Alignment.BottomEnd
        ) {
            // The streak count picks the level drawable; a missing routine counts as 0.
            Image(
                provider = ImageProvider(getStreakLevelDrawable(routine?.streakCount ?: 0)),
                contentDescription = null,
                modifier = GlanceModifier.size(60.dp)
            )
        }
        Column(
            modifier = GlanceModifier.fillMaxWidth()
                .padding(start = 12.dp, top = 4.dp, end = 12.dp, bottom = 4.dp)
        ) {
            val context = LocalContext.current
            // Formats the streak count into the day string resource.
            GlanceText(
                context.getString(R.string.widget_streak_day_format, routine?.streakCount ?: 0),
                fontSize = 28,
                fontWeight = FontWeight.Bold,
                color = WidgetGlanceTheme.primaryText(state.color),
                textAlign = TextAlign.Start
            )
            // The title colour comes from streakTitleText(), which, unlike the other text here,
            // takes no colour type.
            GlanceText(
                routine?.title ?: "",
                fontSize = 12,
                color = WidgetGlanceTheme.streakTitleText(),
                textAlign = TextAlign.Start,
                maxLines = 2
            )
        }
    }
}

/**
 * When locked, the 44dp unlock image sits centred over the widget. Otherwise it sits in the top
 * end corner, which is the default.
 */
@Composable
fun SubscriptionLockOverlay(isLocked: Boolean = false) {
    // The top end branch insets the badge by 16dp from the top and end edges; the centred branch
    // adds no padding.
    if (isLocked) {
        Box(
            modifier = GlanceModifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Image(
                provider = ImageProvider(R.drawable.widget_unlock),
                contentDescription = null,
                modifier = GlanceModifier.size(44.dp)
            )
        }
    } else {
        // Badge in the top end corner
        Box(
            modifier = GlanceModifier.fillMaxSize().padding(top = 16.dp, end = 16.dp),
            contentAlignment = Alignment.TopEnd
        ) {
            Image(
                provider = ImageProvider(R.drawable.widget_unlock),
                contentDescription = null,
                modifier = GlanceModifier.size(44.dp)
            )
        }
    }
}
