/*
 * Draws a preview of the weekly widget for one routine: its title and time or location at the top
 * left, and a row of day dots at the bottom right. WeeklyPreview reads the day labels from a
 * comma-separated string resource and pairs each label by index with the item's weeklyStatus. It
 * passes each pair to WeeklyDotCell, which picks a filled or outlined dot and text colour from the
 * status, colorType and whether that index is today. A null item still draws the full layout, with
 * blank text and every day shown as empty.
 */
package com.ralletor.goodmorning.widget.glance.config.screen.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ralletor.goodmorning.R
import com.ralletor.goodmorning.ui.components.CommonText
import com.ralletor.goodmorning.widget.glance.config.screen.widgetPrimaryTextColor
import com.ralletor.goodmorning.widget.glance.config.screen.widgetWeeklyCompleteText
import com.ralletor.goodmorning.widget.glance.config.screen.widgetWeeklySecondaryText
import com.ralletor.goodmorning.widget.glance.state.GlanceRoutineItem
import com.ralletor.goodmorning.widget.glance.state.WeekDayStatus
import com.ralletor.goodmorning.widget.glance.state.WidgetColorType

// region 요일 도트

@Composable
private fun WeeklyDotCell(
    label: String,
    status: WeekDayStatus,
    colorType: WidgetColorType,
    isToday: Boolean,
    isWeekend: Boolean,
    modifier: Modifier = Modifier
) {
    // Used only when an empty cell is today's, so today stands out from other days that have no
    // status.
    val primaryText = widgetPrimaryTextColor(colorType)
    // Serves twice for NONE cells: as the outline colour and as the label colour for days other
    // than today. BLACK gets its own shade.
    val emptyBorder = if (colorType == WidgetColorType.BLACK) Color(0xFF606166) else Color(0xFFCFCFD4)
    // COMPLETE and PARTIAL share one text colour and differ only in background, so the label
    // colour depends on colorType and not on the fill.
    val textColor = when (status) {
        WeekDayStatus.COMPLETE, WeekDayStatus.PARTIAL -> widgetWeeklyCompleteText(colorType)
        WeekDayStatus.NONE -> if (isToday) primaryText else emptyBorder
    }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        // Every branch draws the same 20dp centred box with a 10sp label, so cells line up
        // whatever their status.
        when (status) {
            WeekDayStatus.COMPLETE -> {
                // The filled background for a completed day is chosen per colorType, with BLACK
                // getting its own fixed colour.
                val completeBg = if (colorType == WidgetColorType.BLACK) Color.White else Color(0xFF3B3D4A)
                Box(
                    modifier = Modifier
                        .size(20.dp)
                        .clip(CircleShape)
                        .background(completeBg),
                    contentAlignment = Alignment.Center
                ) {
                    CommonText(
                        text = label,
                        fontSizeSp = 10,
                        fontWeight = FontWeight.Medium,
                        color = textColor
                    )
                }
            }

            WeekDayStatus.PARTIAL -> {
                // Also per colorType, and different from the COMPLETE fill, so partly done days
                // are told apart only by this fill.
                val partialBg = if (colorType == WidgetColorType.BLACK) Color(0xFF787980) else Color(0xFFB1B1B7)
                Box(
                    modifier = Modifier
                        .size(20.dp)
                        .clip(CircleShape)
                        .background(partialBg),
                    contentAlignment = Alignment.Center
                ) {
                    CommonText(
                        text = label,
                        fontSizeSp = 10,
                        fontWeight = FontWeight.Medium,
                        color = textColor
                    )
                }
            }

            // Transparent with a 1dp border; a 10dp corner radius on a 20dp box gives a circle,
            // matching the other two states.
            WeekDayStatus.NONE -> {
                Box(
                    modifier = Modifier
                        .size(20.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color.Transparent)
                        .border(1.dp, emptyBorder, RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    CommonText(
                        text = label,
                        fontSizeSp = 10,
                        fontWeight = FontWeight.Medium,
                        color = textColor,
                    )
                }
            }
        }
    }
}

// endregion

// region WEEKLY

@Composable
fun WeeklyPreview(
    item: GlanceRoutineItem?,
    colorType: WidgetColorType,
    weekDayLabels: List<String>,
    todayIndex: Int
) {
    val primaryText = widgetPrimaryTextColor(colorType)
    val secondaryText = widgetWeeklySecondaryText()
    // The number of labels here decides how many cells are drawn. split does not trim, so spaces
    // around commas stay in the labels.
    val labels = stringResource(R.string.widget_day_of_week).split(",")
    // A null item falls back to seven NONE entries, so the dot row still shows empty outlines.
    val status = item?.weeklyStatus ?: List(7) { WeekDayStatus.NONE }

    // 루틴 이름 + 시간 + 7칸 도트
    Box(
        modifier = Modifier.fillMaxSize()
    ) {
        // 루틴 이름 + 시간
        Column(
            modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, top = 16.dp)
        ) {
            // orEmpty turns a null item into blank text rather than the word "null".
            CommonText(
                text = item?.title.orEmpty(),
                fontSizeSp = 16,
                fontWeight = FontWeight.Medium,
                color = primaryText,
                overflow = TextOverflow.Ellipsis,
                maxLine = 1
            )
            CommonText(
                text = item?.timeOrLocation.orEmpty(),
                fontSizeSp = 10,
                color = secondaryText,
                overflow = TextOverflow.Ellipsis,
                maxLine = 1
            )

        }

        // 7칸 도트
        Box(
            modifier = Modifier.fillMaxSize().padding(
                end = 12.dp,
                bottom = 8.dp
            ),
            contentAlignment = Alignment.BottomEnd
        ) {
            // The fixed 176dp width is shared out evenly by weight(1f). With seven labels each
            // cell gets about 25.1dp (176 / 7), and its 20dp dot is centred in that space.
            Row(
                modifier = Modifier.width(176.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                labels.forEachIndexed { index, label ->
                    val dayStatus = status.getOrNull(index) ?: WeekDayStatus.NONE
                    WeeklyDotCell(
                        label = label,
                        status = dayStatus,
                        colorType = colorType,
                        isToday = index == todayIndex,
                        isWeekend = index == 0 || index == 6,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    }
}

// endregion
