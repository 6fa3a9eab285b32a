package com.ralletor.goodmorning.widget.glance.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.appWidgetBackground
import androidx.glance.appwidget.provideContent
import androidx.glance.background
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

class LumiGlanceWidget : BaseGlanceWidget() {

    /**
     * Glance renders one layout for each listed size: 140x110 and 250x110.
     */
    override val sizeMode = SizeMode.Responsive(
        setOf(
            DpSize(SMALL_WIDTH, MIN_HEIGHT),
            DpSize(MEDIUM_WIDTH, MIN_HEIGHT),
        )
    )

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            val repo = rememberGlanceDataRepository()
            // Lumi does not use the widget color type: it draws on its own
            // gradient background with a fixed text color.
            GlanceTheme {
                Box(
                    modifier = GlanceModifier
                        .fillMaxSize()
                        .appWidgetBackground()
                        .background(imageProvider = ImageProvider(R.drawable.gradient_lumi_widget))
                ) {
                    // Starts as null. Null and any state other than Success show the empty-state
                    // string.
                    val messageState by repo.lumiMessage.collectAsState(null)
                    val message = when (val state = messageState) {
                        is MessageState.Success -> {
                            // This runs inside composition, so it is called again on every
                            // recomposition that sees a Success state.
                            ensureCopyRefreshForLocale(state.lumiSub)
                            state.message
                        }
                        else -> LocalContext.current.getString(R.string.lumi_message_empty_state)
                    }

                    // In Responsive mode this is the listed size being rendered, not the exact
                    // host size: 140dp gives the small body and 250dp the medium one.
                    val size = androidx.glance.LocalSize.current
                    val isMedium = size.width >= MEDIUM_BREAKPOINT

                    if (isMedium) LumiMediumBody(message) else LumiSmallBody(message)
                }
            }
        }
    }

    /**
     * MEDIUM_BREAKPOINT (220dp) falls between SMALL_WIDTH (140dp) and MEDIUM_WIDTH (250dp), so
     * each responsive size gets a different body. If it leaves that range, both sizes pick the
     * same body.
     */
    companion object {
        private val SMALL_WIDTH = 140.dp
        private val MEDIUM_WIDTH = 250.dp
        private val MIN_HEIGHT = 110.dp

        // Widths at or above this use the medium layout.
        val MEDIUM_BREAKPOINT = 220.dp
    }
}

private val textColor = ColorProvider(R.color.lumi_widget_text)
/**
 * With the 8dp start and 4dp end padding, the orb needs 106 + 8 + 4 = 118dp. The 122dp reserved
 * for the text column leaves a 4dp gap.
 */
private val MEDIUM_ORB_SIZE = 106.dp
// Space kept free at the end of the medium text column for the orb.
private val MEDIUM_ORB_RESERVED = 122.dp

@Composable
private fun LumiSmallBody(message: String) {
    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .padding(horizontal = 18.dp, vertical = 16.dp)
    ) {
        // Avatar in the top-start corner, message anchored to the bottom-start.
        Box(
            modifier = GlanceModifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            Image(
                provider = ImageProvider(R.drawable.ic_lumi_avatar),
                contentDescription = null,
                modifier = GlanceModifier.size(34.dp)
            )
        }
        Box(
            modifier = GlanceModifier.fillMaxSize(),
            contentAlignment = Alignment.BottomStart
        ) {
            GlanceText(
                text = message,
                fontSize = 15,
                fontWeight = FontWeight.Medium,
                color = textColor,
                textAlignment = TextAlign.Start,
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
                provider = ImageProvider(R.drawable.ic_lumi_avatar),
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
        // Box draws its children in order, so this column is drawn over the orb. Its end padding
        // keeps the text out of the orb's area.
        Column(
            modifier = GlanceModifier
                .fillMaxSize()
                .padding(start = 20.dp, top = 18.dp, end = MEDIUM_ORB_RESERVED, bottom = 18.dp),
            verticalAlignment = Alignment.Vertical.Top
        ) {
            GlanceText(
                text = message,
                fontSize = 17,
                fontWeight = FontWeight.Medium,
                color = textColor,
                textAlignment = TextAlign.Start,
                maxLines = 4,
            )
        }
    }
}
