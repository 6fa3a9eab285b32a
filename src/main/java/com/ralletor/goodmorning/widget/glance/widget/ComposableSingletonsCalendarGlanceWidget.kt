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
 * Composable singletons for [CalendarGlanceWidget].
 */
internal object `ComposableSingletons$CalendarGlanceWidgetKt` {

    internal val `lambda$1253798167`: @Composable () -> Unit = @Composable {
        val state = currentState<WidgetGlanceState>()
        // This is null when no routine has routineId. In that case CalendarBody gets a null
        // routine and an empty week list.
        val routine = state.routines.firstOrNull { it.id == state.routineId }
        // Splits the day statuses into rows of seven. For example, 35 entries give 5 full weeks,
        // and 31 give 5 rows whose last row holds 3.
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
            // The "default_routine" placeholder is checked before availability, so an unconfigured
            // widget never shows the lock overlay.
            when {
                state.routineId == "default_routine" -> InitialWidgetContent(
                    color = state.color
                )
                !state.isAvailable -> {
                    // Draw the calendar, then the lock overlay on top of it.
                    CalendarBody(
                        routine = routine,
                        state = state,
                        calendarDays = weeks
                    )
                    // Drawn after the body so it sits on top. It passes true, while the Streak and
                    // Weekly widgets use the parameter's default.
                    SubscriptionLockOverlay(true)
                }
                else -> CalendarBody(
                    routine = routine,
                    state = state,
                    calendarDays = weeks
                )
            }
        }
    }

    /**
     * Empty content that renders nothing.
     */
    internal val `lambda$-1043997314`: @Composable () -> Unit = @Composable {
    }
}
