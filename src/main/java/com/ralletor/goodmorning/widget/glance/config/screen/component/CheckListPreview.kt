/*
 * Renders a static preview of the checklist widget for the config screen from a GlanceCheckList, a
 * WidgetColorType and a transparency value. The colorType drives every color and drawable choice:
 * the backdrop, the text colors, the card color (through widgetBgColor together with transparency)
 * and the light or dark icon set. When a list is present, a header shows its name and a
 * checked/total counter, and each entry below it becomes a row with a checkbox icon and its item
 * name. Only the scroll position is remembered; everything else is recomputed from the arguments
 * on each recomposition.
 */
package com.ralletor.goodmorning.widget.glance.config.screen.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ralletor.goodmorning.R
import com.ralletor.goodmorning.ui.components.CommonText
import com.ralletor.goodmorning.widget.glance.config.screen.widgetBgColor
import com.ralletor.goodmorning.widget.glance.state.GlanceCheckList
import com.ralletor.goodmorning.widget.glance.state.WidgetColorType
import com.ralletor.goodmorning.widget.glance.theme.WidgetGlanceTheme

/**
 * Draws a fixed-size mock of the checklist widget for the config screen. A null list shows a
 * "nothing selected" placeholder. itemFontSize sets both the item icon size and the item text size.
 */
@Composable
fun CheckListPreviewArea(list: GlanceCheckList?, colorType: WidgetColorType, transparency: Int, itemFontSize: Int = 14) {
    // Only WHITE counts as the white type; every other type gets white text and the _dark drawable
    // variants below.
    val isWhiteType = colorType == WidgetColorType.WHITE
    // The backdrop keys on BLACK rather than on isWhiteType: BLACK gets the first color, and WHITE
    // and any other type share the second.
    val backgroundColor = if (colorType == WidgetColorType.BLACK) Color(0xFFF2F2F2) else Color(0xFF1E1E23)
    val normalTextColor = if (isWhiteType) Color(0xFF3B3D4A) else Color(0xFFFFFFFF)
    val secondTextColor = WidgetGlanceTheme.checkListSecondaryTextColor(colorType)
    val checkedTextColor = WidgetGlanceTheme.checkListCheckedTextColor(colorType)
        // The 300 dp full-width backdrop centers the 224 dp card, leaving 38 dp above and 38 dp
        // below it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(300.dp)
                .background(backgroundColor),
            contentAlignment = Alignment.Center,
        ) {
            // After 16 dp horizontal and 12 dp vertical padding, the 176x224 dp card leaves a
            // 144x200 dp content area. The header, the spacer and the item list must all fit in
            // that area.
            Box(
                modifier = Modifier
                    .width(176.dp)
                    .height(224.dp)
                    .clip(RoundedCornerShape(23.dp))
                    .background(widgetBgColor(colorType, transparency))
                    .padding(horizontal = 16.dp, vertical = 12.dp)
            ) {
                // With no list, the placeholder text is centered in the card and no header or
                // counter is drawn.
                if (list == null) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CommonText(
                            text = stringResource(id = R.string.widget_checklist_non_select),
                            fontSizeSp = 12,
                            color = secondTextColor,
                        )
                    }
                } else {
                    // For example, 5 entries with 2 checked gives checked = 2 and total = 5, and
                    // the counter reads "2/5". An empty list shows "0/0" and no item rows.
                    val checked = list.list.count { it.checked }
                    val total = list.list.size
                    Column(modifier = Modifier.fillMaxSize()) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The weight gives the name only the width left over after the counter
                            // group. A long name is cut to one line instead of pushing the counter
                            // and chevron out of the card.
                            Box(modifier = Modifier.weight(1f)) {
                                CommonText(
                                    text = list.name, modifier = Modifier.fillMaxWidth(),
                                    fontSizeSp = 14,
                                    fontWeight = FontWeight.Bold,
                                    color = normalTextColor,
                                    textAlign = TextAlign.Start,
                                    maxLine = 1,
                                )
                            }
                            // The counter group is measured at its natural width before the
                            // weighted name box takes the rest of the row.
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Spacer(modifier = Modifier.width(8.dp))
                                CommonText(
                                    text = "$checked/$total",
                                    fontSizeSp = 10,
                                    color = secondTextColor,
                                    textAlign = TextAlign.End,
                                )
                                Spacer(modifier = Modifier.width(4.dp))
                                // The chevron is decorative, so a null contentDescription keeps
                                // accessibility services from announcing it.
                                Image(
                                    painter = painterResource(if (isWhiteType) R.drawable.ic_chevron else R.drawable.ic_chevron_dark),
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp)
                                )
                            }
                        }
                        // The 8 dp gap separates the header row from the item list.
                        Spacer(modifier = Modifier.height(8.dp))
                        // The weight bounds this column to the height left in the 200 dp content
                        // area. Because verticalScroll is applied after it, a long list scrolls
                        // inside the card instead of growing past it.
                        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                            list.list.forEach { entry ->
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 2.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // The icon is picked from four drawables by two flags: checked
                                    // or unchecked, and white type or dark variant.
                                    Image(
                                        painter = if (entry.checked) {
                                            if (isWhiteType) painterResource(R.drawable.check_list_checked) else painterResource(R.drawable.check_list_checked_dark)
                                        } else {
                                            if (isWhiteType) painterResource(R.drawable.check_list_none_checked) else painterResource(R.drawable.check_list_none_checked_dark)
                                        },
                                        contentDescription = null,
                                        modifier = Modifier.size(itemFontSize.dp),
                                    )
                                    Spacer(modifier = Modifier.width(6.dp))
                                    // The icon size reuses itemFontSize. With the default of 14, each
                                    // row has a 14 dp icon and size-14 text.
                                    CommonText(
                                        text = entry.itemName,
                                        fontSizeSp = itemFontSize,
                                        color = if (entry.checked) checkedTextColor else normalTextColor,
                                        maxLine = 1,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
}
