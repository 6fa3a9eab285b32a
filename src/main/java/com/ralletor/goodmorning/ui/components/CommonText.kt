/*
 * Material 3 text composable that takes its font size as a plain Int and turns it into sp. The
 * caller must always give a colour, and line count and overflow are optional.
 */
package com.ralletor.goodmorning.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

/**
 * The app's text: a size given in sp, one colour, at most [maxLine] lines.
 */
@Composable
fun CommonText(
    text: String,
    modifier: Modifier = Modifier,
    fontSizeSp: Int,
    fontWeight: FontWeight? = null,
    color: Color,
    textAlign: TextAlign = TextAlign.Unspecified,
    maxLine: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip
) {
    // With the default maxLine there is no limit, and Clip cuts off anything past the limit
    // without an ellipsis.
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = fontSizeSp.sp,
        fontWeight = fontWeight,
        textAlign = textAlign,
        maxLines = maxLine,
        overflow = overflow
    )
}
