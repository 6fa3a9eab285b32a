/*
 * Draws the attendance streak cell: a caption, then a row holding the streak level image and the
 * streak count. Each size is the widget height's share of a reference cell measured in design
 * units. The two font sizes are derived from the caption band and the image size, then clamped.
 * Colors come from WidgetGlanceTheme by the stored color type, and the image comes from
 * getStreakLevelDrawable by the streak count.
 */
package com.ralletor.goodmorning.widget.glance.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.TextAlign
import com.ralletor.goodmorning.R
import com.ralletor.goodmorning.ui.components.GlanceText
import com.ralletor.goodmorning.widget.glance.state.WidgetGlanceState
import com.ralletor.goodmorning.widget.glance.theme.WidgetGlanceTheme
import com.ralletor.goodmorning.widget.glance.util.getStreakLevelDrawable

private const val LEVEL_IMAGE_SIZE_DP = 50
private const val CAPTION_FONT_SP = 12
private const val NUMBER_FONT_SP = 30
/**
 * Reference cell in design units. DESIGN_BODY is the 74 left after both vertical paddings, and
 * each part is sized as its share of it.
 */
private const val DESIGN_CELL_HEIGHT = 92f
private const val DESIGN_PAD_V = 9f
private const val DESIGN_CAPTION = 17f
private const val DESIGN_CAPTION_GAP = 7f
private const val DESIGN_IMAGE = 50f
private const val DESIGN_BODY = DESIGN_CELL_HEIGHT - DESIGN_PAD_V * 2
/**
 * 12 / 17 as a Float, about 0.71 sp per unit of caption height.
 */
private const val CAPTION_FONT_RATIO = CAPTION_FONT_SP / DESIGN_CAPTION
private const val NUMBER_FONT_RATIO = 0.6f

// Scales the design cell to the widget height; sizes never grow past the design values.
@Composable
internal fun AttendanceStreakBody(state: WidgetGlanceState) {
   val height = LocalSize.current.height
   // At a 60dp height, padding is about 5.9dp, body 48.3dp, caption band 11.1dp, caption gap 4.6dp
   // and image 32.6dp. The caption font comes to 7.8, is truncated to 7 and then raised to 8. The
   // number font is 19 and the image gap 3.9dp.
   val verticalPadding = (height * (DESIGN_PAD_V / DESIGN_CELL_HEIGHT)).coerceAtMost(DESIGN_PAD_V.dp)
   val bodyHeight = height - verticalPadding * 2
   val captionHeight = bodyHeight * (DESIGN_CAPTION / DESIGN_BODY)
   val captionGap = bodyHeight * (DESIGN_CAPTION_GAP / DESIGN_BODY)
   val levelImageSize = (bodyHeight * (DESIGN_IMAGE / DESIGN_BODY)).coerceAtMost(LEVEL_IMAGE_SIZE_DP.dp)
   // toInt truncates before clamping, so the caption stays between 8 and 12 sp.
   val captionFontSize = (captionHeight.value * CAPTION_FONT_RATIO).toInt().coerceIn(8, CAPTION_FONT_SP)
   // Tied to the image size so the count grows and shrinks with the image, staying between 12 and
   // 30 sp.
   val numberFontSize = (NUMBER_FONT_RATIO * levelImageSize.value).toInt().coerceIn(12, NUMBER_FONT_SP)
   val imageGap = (levelImageSize * 0.12f).coerceAtMost(6.dp)

   Column(
      modifier = GlanceModifier.fillMaxSize().padding(horizontal = 12.dp, vertical = verticalPadding),
      verticalAlignment = Alignment.CenterVertically,
      horizontalAlignment = Alignment.CenterHorizontally,
   ) {
      GlanceText(
         text = LocalContext.current.getString(R.string.widget_attendance_streak_sub),
         fontSize = captionFontSize,
         color = WidgetGlanceTheme.attendanceCaptionText(state.color),
         textAlign = TextAlign.Center,
      )
      Spacer(GlanceModifier.height(captionGap))
      Row(
         verticalAlignment = Alignment.CenterVertically,
      ) {
         Image(
            provider = ImageProvider(getStreakLevelDrawable(state.attendanceStreak)),
            contentDescription = null,
            modifier = GlanceModifier.size(levelImageSize),
            contentScale = ContentScale.Fit,
         )
         Spacer(GlanceModifier.width(imageGap))
         GlanceText(
            text = state.attendanceStreak.toString(),
            fontSize = numberFontSize,
            fontWeight = FontWeight.Bold,
            color = WidgetGlanceTheme.primaryText(state.color),
            textAlign = TextAlign.Center,
         )
      }
   }
}
