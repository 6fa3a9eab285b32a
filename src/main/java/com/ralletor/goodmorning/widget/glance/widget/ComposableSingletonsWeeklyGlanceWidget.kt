package com.ralletor.goodmorning.widget.glance.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.ImageProvider
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.layout.Box
import androidx.glance.layout.fillMaxSize
import com.ralletor.goodmorning.widget.glance.action.WidgetClickAction
import com.ralletor.goodmorning.widget.glance.state.WidgetGlanceState
import com.ralletor.goodmorning.widget.glance.theme.WidgetGlanceTheme

/**
 * Composable singletons for [WeeklyGlanceWidget].
 */
internal object `ComposableSingletons$WeeklyGlanceWidgetKt` {

    internal val `lambda$-149058441`: @Composable () -> Unit = @Composable {
        val state = currentState<WidgetGlanceState>()
        // This is null when no routine has routineId, and WeeklyBody then receives null.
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
            // The "default_routine" placeholder wins over the lock, so an unconfigured widget
            // shows no overlay.
            when {
                state.routineId == "default_routine" -> InitialWidgetContent(
                    color = state.color
                )

                // The weekly body is drawn under the lock overlay, so it stays visible behind it.
                !state.isAvailable -> {
                    WeeklyBody(routine = routine, state = state)
                    // Uses the overlay's default argument, while the Calendar widget passes true.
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
}
