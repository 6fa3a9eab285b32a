/*
 * Renders a message widget with an orb image, choosing a small or a medium layout by the widget's
 * width. The responsive size mode makes Glance compose the content once per listed size, and each
 * pass compares the LocalSize width with MEDIUM_BREAKPOINT. The text comes from lumiMessage in
 * WidgetGlanceState, falling back to a sample string resource when blank, and a tap anywhere runs
 * LumiClickAction.
 */
package com.ralletor.goodmorning.widget.glance.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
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
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.text.FontWeight
import androidx.glance.text.TextAlign
import androidx.glance.unit.ColorProvider
import com.ralletor.goodmorning.R
import com.ralletor.goodmorning.ui.components.GlanceText
import com.ralletor.goodmorning.widget.glance.action.LumiClickAction
import com.ralletor.goodmorning.widget.glance.state.WidgetGlanceState

/**
 * Both bodies share the background, corner radius and click handler set up here; only the drawable
 * and the body differ by width.
 */
class LumiGlanceWidget : BaseGlanceWidget() {

    /**
     * Both listed sizes are 110dp tall. At 140dp wide the width falls below the 220dp breakpoint
     * and gets the small body; at 250dp it is at or above the breakpoint and gets the medium body.
     */
    override val sizeMode = SizeMode.Responsive(
        setOf(
            DpSize(SMALL_WIDTH, MIN_HEIGHT),
            DpSize(MEDIUM_WIDTH, MIN_HEIGHT),
        )
    )

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            val state = currentState<WidgetGlanceState>()
            // ifBlank also treats a message of only whitespace as missing.
            val message = state.lumiMessage.ifBlank { LocalContext.current.getString(R.string.widget_lumi_sample) }

            val size = LocalSize.current
            // The width is compared against the breakpoint, not the listed widths, so any width
            // from 220dp up counts as medium.
            val isMedium = size.width >= LumiGlanceWidget.MEDIUM_BREAKPOINT

            // The background drawable follows the same flag as the body, so the shape always
            // matches the layout.
            val backgroundRes = if (isMedium) {
                R.drawable.shape_lumi_ground_medium
            } else {
                R.drawable.shape_lumi_ground_small
            }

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
    }

    companion object {
        private val SMALL_WIDTH = 140.dp
        private val MEDIUM_WIDTH = 250.dp
        private val MIN_HEIGHT = 110.dp

        // Widths at or above this use the medium layout.
        val MEDIUM_BREAKPOINT = 220.dp
    }
}

/**
 * A single text colour from a resource, shared by both bodies.
 */
private val textColor = ColorProvider(R.color.lumi_widget_text)
/**
 * MEDIUM_ORB_RESERVED (122dp) covers this 106dp orb plus its 8dp start and 4dp end padding, with
 * 4dp to spare.
 */
private val MEDIUM_ORB_SIZE = 106.dp
// Space kept free at the end of the medium text column for the orb.
private val MEDIUM_ORB_RESERVED = 122.dp

@Composable
private fun LumiSmallBody(message: String) {
    // The outer 18dp/16dp padding applies to both inner boxes, so the orb and the text share one
    // inset. The two full-size boxes overlap, and each aligns its child to a different corner.
    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .padding(horizontal = 18.dp, vertical = 16.dp)
    ) {
        // Orb in the top-start corner, message anchored to the bottom-start.
        Box(
            modifier = GlanceModifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            Image(
                provider = ImageProvider(R.drawable.lumi_orb),
                contentDescription = null,
                modifier = GlanceModifier.size(40.dp)
            )
        }
        Box(
            modifier = GlanceModifier.fillMaxSize(),
            contentAlignment = Alignment.BottomStart
        ) {
            // Long messages are capped at four lines.
            GlanceText(
                text = message,
                fontSize = 15,
                fontWeight = FontWeight.Medium,
                color = textColor,
                textAlign = TextAlign.Start,
                maxLines = 4,
            )
        }
    }
}

@Composable
private fun LumiMediumBody(message: String) {
    Box(
        modifier = GlanceModifier.fillMaxSize()
    ) {
        // The orb sits at the bottom end, behind the message.
        Box(
            modifier = GlanceModifier.fillMaxSize(),
            contentAlignment = Alignment.BottomEnd
        ) {
            Image(
                provider = ImageProvider(R.drawable.lumi_orb),
                contentDescription = null,
                modifier = GlanceModifier
                    .padding(
                        start = 8.dp,
                        end = 4.dp,
                        top = 2.dp,
                        bottom = 2.dp
                    )
                    .size(MEDIUM_ORB_SIZE)
            )
        }
        // An end padding equal to MEDIUM_ORB_RESERVED keeps the text column clear of the orb's
        // horizontal span.
        Column(
            modifier = GlanceModifier
                .fillMaxSize()
                .padding(start = 20.dp, top = 18.dp, end = MEDIUM_ORB_RESERVED, bottom = 18.dp),
            verticalAlignment = Alignment.Vertical.Top
        ) {
            // Larger text than in the small layout, also capped at four lines.
            GlanceText(
                text = message,
                fontSize = 17,
                fontWeight = FontWeight.Medium,
                color = textColor,
                textAlign = TextAlign.Start,
                maxLines = 4,
            )
        }
    }
}
