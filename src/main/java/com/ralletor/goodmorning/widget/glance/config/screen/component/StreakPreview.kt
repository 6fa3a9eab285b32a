/*
 * Renders a streak summary as a row with a text column and a 60dp level image. The column shows
 * the streak count in a day-format string with the routine title beneath it. A null item falls
 * back to a count of 0 and an empty title. The same fallback count picks the image, so the text
 * and the picture always agree. Text colors come from the given color type and a shared
 * title-color helper.
 */
package com.ralletor.goodmorning.widget.glance.config.screen.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ralletor.goodmorning.R
import com.ralletor.goodmorning.ui.components.CommonText
import com.ralletor.goodmorning.widget.glance.config.screen.widgetPrimaryTextColor
import com.ralletor.goodmorning.widget.glance.config.screen.widgetStreakTitleText
import com.ralletor.goodmorning.widget.glance.state.GlanceRoutineItem
import com.ralletor.goodmorning.widget.glance.state.WidgetColorType
import com.ralletor.goodmorning.widget.glance.util.getStreakLevelDrawable

@Composable
fun StreakPreview(item: GlanceRoutineItem?, colorType: WidgetColorType) {
    val primaryTextColor = widgetPrimaryTextColor(colorType)

    Row(
        modifier = Modifier.fillMaxHeight()
    ) {
        // weight(1f) gives this column all the width left beside the fixed 60dp image. Long titles
        // therefore wrap within that space instead of pushing the image out.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 12.dp, top = 6.dp, end = 12.dp, bottom = 6.dp)
                .align(Alignment.Top)
        ) {
            CommonText(
                text = stringResource(R.string.widget_streak_day_format, item?.streakCount ?: 0),
                fontSizeSp = 28,
                fontWeight = FontWeight.Bold,
                color = primaryTextColor,
                textAlign = TextAlign.Start
            )
            CommonText(
                text = item?.title ?: "",
                fontSizeSp = 12,
                color = widgetStreakTitleText(),
                textAlign = TextAlign.Start,
                maxLine = 2
            )
        }

        // align(Bottom) sets the image against the row's bottom edge, while the text column is
        // aligned to the top.
        Image(
            painter = painterResource(id = getStreakLevelDrawable(item?.streakCount ?: 0)),
            contentDescription = null,
            modifier = Modifier
                .size(60.dp)
                .align(Alignment.Bottom)
        )
    }
}
