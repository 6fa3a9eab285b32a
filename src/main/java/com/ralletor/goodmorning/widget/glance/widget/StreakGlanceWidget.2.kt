package com.ralletor.goodmorning.widget.glance.widget

import com.ralletor.goodmorning.R
import com.ralletor.goodmorning.ui.components.GlanceText
import com.ralletor.goodmorning.widget.glance.state.GlanceRoutineItem
import com.ralletor.goodmorning.widget.glance.state.WidgetColorType
import com.ralletor.goodmorning.widget.glance.state.WidgetGlanceState
import com.ralletor.goodmorning.widget.glance.theme.WidgetGlanceTheme
import com.ralletor.goodmorning.widget.glance.util.getStreakLevelDrawable
import com.ralletor.goodmorning.widget.glance.util.whp
import e1.Composable
import h3.GlanceModifier
import h3.Image
import h3.ImageProvider
import h3.LocalContext
import n2.dp
import p3.Alignment
import p3.Box
import p3.Column
import p3.Spacer
import p3.fillMaxSize
import p3.fillMaxWidth
import p3.height
import p3.padding
import p3.size
import t3.FontWeight
import t3.TextAlign

@Composable
fun AllCompletedWidgetContent(colorType: WidgetColorType) {
    // Sizes follow the widget height and are clamped to a readable range
    val imageSize = whp(28f).coerceIn(16.dp, 48.dp)
    // The dp value is cut to a whole number before clamping, so 11.7 becomes 11, and anything
    // under 8 becomes 8.
    val fontSize = whp(10f).value.toInt().coerceIn(8, 14)
    val spacerSize = whp(5f).coerceIn(4.dp, 10.dp)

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
 * textResId lets callers reuse this layout with another message. It defaults to
 * R.string.widget_edit_widget.
 */
@Composable
fun InitialWidgetContent(colorType: WidgetColorType, textResId: Int = R.string.widget_edit_widget) {
    // Sizes follow the widget height and are clamped to a readable range
    val imageSize = whp(28f).coerceIn(16.dp, 48.dp)
    // Same sizing as AllCompletedWidgetContent, so both states lay out alike.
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
 * Shows the streak count and title over a streak-level image. A null routine renders as a zero-day
 * streak with an empty title.
 */
@Composable
private fun StreakBody(routine: GlanceRoutineItem?, state: WidgetGlanceState) {
    // Box children are drawn in order, so the streak image drawn first sits beneath the text
    // column.
    Box(modifier = GlanceModifier.fillMaxSize()) {
        Box(
            modifier = GlanceModifier.fillMaxSize(),
            contentAlignment = Alignment.BottomEnd
        ) {
            // Nothing reserves space for this fixed 60dp image in the bottom end corner, so the
            // text may run over it.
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
            GlanceText(
                context.getString(R.string.widget_streak_day_format, routine?.streakCount ?: 0),
                fontSize = 28,
                fontWeight = FontWeight.Bold,
                color = WidgetGlanceTheme.primaryText(state.color),
                textAlign = TextAlign.Start
            )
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
 * When locked, a large centered lock covers the widget. Otherwise only a small corner badge shows,
 * which is the default.
 */
@Composable
fun SubscriptionLockOverlay(isLocked: Boolean = false) {
    if (isLocked) {
        Box(
            modifier = GlanceModifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Image(
                provider = ImageProvider(R.drawable.ic_lock),
                contentDescription = null,
                modifier = GlanceModifier.size(32.dp)
            )
        }
    } else {
        // Small badge in the top end corner
        Box(
            modifier = GlanceModifier.fillMaxSize().padding(top = 16.dp, end = 16.dp),
            contentAlignment = Alignment.TopEnd
        ) {
            Image(
                provider = ImageProvider(R.drawable.ic_lock),
                contentDescription = null,
                modifier = GlanceModifier.size(16.dp)
            )
        }
    }
}
