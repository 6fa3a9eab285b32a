package com.ralletor.goodmorning.widget.glance.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.layout.Box
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.size
import com.ralletor.goodmorning.R
import com.ralletor.goodmorning.widget.glance.action.LumiClickAction
import com.ralletor.goodmorning.widget.glance.state.WidgetGlanceState

/**
 * Composable singletons for [LumiGlanceWidget].
 */
internal object `ComposableSingletons$LumiGlanceWidgetKt` {

    internal val `lambda$-1585181449`: @Composable () -> Unit = @Composable {
        val state = currentState<WidgetGlanceState>()
        // A blank or whitespace-only message falls back to the sample string resource.
        val message = state.lumiMessage.ifBlank { LocalContext.current.getString(R.string.widget_lumi_sample) }

        val size = LocalSize.current
        // At or above MEDIUM_BREAKPOINT, the medium background and medium body are chosen. Both
        // follow this one flag, so they always match.
        val isMedium = size.width >= LumiGlanceWidget.MEDIUM_BREAKPOINT

        val backgroundRes = if (isMedium) {
            R.drawable.shape_lumi_ground_medium
        } else {
            R.drawable.shape_lumi_ground_small
        }

        // This background uses a fixed drawable and ignores the color and opacity settings that
        // the other widgets apply.
        Box(
            modifier = GlanceModifier
                .fillMaxSize()
                .background(ImageProvider(backgroundRes))
                .cornerRadius(16.dp)
                .clickable(actionRunCallback<LumiClickAction>())
        ) {
            if (isMedium) {
                LumiMediumBody(message = message)
            } else {
                LumiSmallBody(message = message)
            }
        }
    }

    /**
     * Orb image sized by MEDIUM_ORB_SIZE.
     */
    internal val `lambda$-1991973127`: @Composable () -> Unit = @Composable {
        Image(
            provider = ImageProvider(R.drawable.lumi_orb),
            contentDescription = null,
            modifier = GlanceModifier.size(MEDIUM_ORB_SIZE)
        )
    }

    /**
     * Orb image at a fixed 40dp.
     */
    internal val `lambda$-1435983419`: @Composable () -> Unit = @Composable {
        Image(
            provider = ImageProvider(R.drawable.lumi_orb),
            contentDescription = null,
            modifier = GlanceModifier.size(40.dp)
        )
    }
}
