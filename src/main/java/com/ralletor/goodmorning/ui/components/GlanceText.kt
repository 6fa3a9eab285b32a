/*
 * Glance text for the widgets, built from plain parameters so callers need not build a TextStyle
 * themselves.
 */
package com.ralletor.goodmorning.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

/** Text of the Glance widgets; [fontSize] is in sp. */
@Composable
fun GlanceText(
    text: String,
    modifier: GlanceModifier = GlanceModifier,
    fontSize: Int,
    fontWeight: FontWeight = FontWeight.Normal,
    color: ColorProvider,
    textAlign: TextAlign = TextAlign.Start,
    maxLines: Int = Int.MAX_VALUE,
) {
    // Size, colour, weight and alignment go into one TextStyle, because Glance Text styles only
    // through it; maxLines stays a separate argument.
    Text(
        text = text,
        modifier = modifier,
        style = TextStyle(color = color, fontSize = fontSize.sp, fontWeight = fontWeight, textAlign = textAlign),
        maxLines = maxLines,
    )
}
