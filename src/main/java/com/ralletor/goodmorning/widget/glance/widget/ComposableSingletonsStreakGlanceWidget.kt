package com.ralletor.goodmorning.widget.glance.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.layout.Box
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.size
import com.ralletor.goodmorning.R
import com.ralletor.goodmorning.widget.glance.action.WidgetClickAction
import com.ralletor.goodmorning.widget.glance.state.WidgetGlanceState
import com.ralletor.goodmorning.widget.glance.theme.WidgetGlanceTheme

/**
 * Composable singletons for [StreakGlanceWidget].
 */
internal object `ComposableSingletons$StreakGlanceWidgetKt` {

    internal val `lambda$-2106242473`: @Composable () -> Unit = @Composable {
        val state = currentState<WidgetGlanceState>()
        // This is null when no routine has routineId, and StreakBody then receives null.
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
            // The placeholder check runs before availability, so the lock overlay never covers the
            // placeholder.
            when {
                state.routineId == "default_routine" -> {
                    InitialWidgetContent(
                        color = state.color
                    )
                }
                // The body is drawn first and the overlay second, so the overlay lies on top
                // inside the Box.
                !state.isAvailable -> {
                    StreakBody(routine = routine, state = state)
                    // Uses the overlay's default argument, while the Calendar widget passes true.
                    SubscriptionLockOverlay()
                }
                else -> {
                    StreakBody(routine = routine, state = state)
                }
            }
        }
    }

    /**
     * 44dp unlock icon.
     */
    internal val `lambda$-1900978436`: @Composable () -> Unit = @Composable {
        Image(
            provider = ImageProvider(R.drawable.widget_unlock),
            contentDescription = null,
            modifier = GlanceModifier.size(44.dp)
        )
    }

    /**
     * Same 44dp unlock icon as the lambda above.
     */
    internal val `lambda$-1642139245`: @Composable () -> Unit = @Composable {
        Image(
            provider = ImageProvider(R.drawable.widget_unlock),
            contentDescription = null,
            modifier = GlanceModifier.size(44.dp)
        )
    }
}
