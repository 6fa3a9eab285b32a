/*
 * Builds three stateless rows for a widget settings screen: a tappable menu entry with a trailing
 * arrow, an on/off toggle, and a transparency slider. Each row only draws the values the caller
 * passes in and forwards user input through its callback, so the caller owns the state and must
 * recompose with new values for anything to change. All three share a 16dp horizontal inset, and a
 * weighted or fixed-width title pushes the trailing control to the right edge.
 */
package com.ralletor.goodmorning.widget.glance.config.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.ralletor.goodmorning.R
import com.ralletor.goodmorning.ui.components.CommonText

import kotlin.math.roundToInt

/**
 * 위젯 설정 화면 메뉴 아이템 행
 */
@Composable
fun WidgetSettingRow(
    title: String,
    subtitle: String,
    titleColor: Color,
    subtitleColor: Color,
    onClick: () -> Unit
) {
    // The whole row, not just the arrow, carries the click, and the 88dp minimum height leaves
    // room for the two stacked text lines.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .clickable(onClick = onClick)
            .heightIn(min = 88.dp)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f makes the text column take all width the icon leaves, so long titles wrap
        // instead of pushing the arrow off screen.
        Column(
            modifier = Modifier.weight(1f)
        ) {
            CommonText(
                text = title,
                fontWeight = FontWeight.Bold,
                fontSizeSp = 16,
                color = titleColor,
                textAlign = TextAlign.Start
            )
            CommonText(
                text = subtitle,
                fontSizeSp = 16,
                color = subtitleColor,
                textAlign = TextAlign.Start
            )
        }

            // 우측 액션 영역
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = subtitleColor
            )

    }
}

/**
 * 위젯 설정 화면 토글 아이템 행
 */
@Composable
fun WidgetToggleRow(
    title: String,
    checked: Boolean,
    color: Color,
    onCheckedChange: (Boolean) -> Unit
) {
    // Read once so the checked track and its 30% alpha unchecked variant come from the same
    // resource color.
    val toggleTrackColor = colorResource(R.color.navy05)
    // Tapping anywhere on the row reports the negation of the current value, so a checked row
    // sends false.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .clickable { onCheckedChange(!checked) }
            .heightIn(min = 64.dp)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CommonText(
            text = title,
            fontWeight = FontWeight.Bold,
            fontSizeSp = 16,
            color = color,
            textAlign = TextAlign.Start,
            modifier = Modifier.weight(1f)
        )

        // A null onCheckedChange leaves the Switch with no click handling of its own, so every tap
        // goes through the row's single handler.
        Switch(
            checked = checked,
            onCheckedChange = null,
            colors = SwitchDefaults.colors(
                checkedThumbColor = colorResource(R.color.white01),
                checkedTrackColor = toggleTrackColor,
                uncheckedThumbColor = colorResource(R.color.white01),
                uncheckedTrackColor = toggleTrackColor.copy(alpha = 0.3f)
            )
        )
    }
}

/**
 * 투명도 슬라이더 행 (0~10 범위, 표시 alpha 기반)
 */
@Composable
fun TransparencyRow(
    alpha: Int,
    color: Color,
    onTransparencyChange: (Int) -> Unit
) {
    val navy05 = colorResource(R.color.navy05)
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The fixed 120dp width keeps the slider's start position the same whatever the localized
        // label length.
        CommonText(
            text = stringResource(R.string.transparency),
            fontWeight = FontWeight.Bold,
            fontSizeSp = 16,
            color = color,
            textAlign = TextAlign.Start,
            modifier = Modifier.width(120.dp)
        )
        // The Slider keeps its default 0..1 range; 9 steps give 11 stops at tenths. The position
        // is alpha / 255, so alpha 128 sits near 0.5. A drag reports value × 10 rounded: a release
        // at 0.7 sends 7, so callbacks carry 0..10.
        Slider(
            value = alpha / 255f,
            onValueChange = { value ->
                onTransparencyChange((value * 10).roundToInt())
            },
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 16.dp),
            steps = 9,
            colors = SliderDefaults.colors(
                thumbColor = navy05,
                activeTrackColor = navy05,
                activeTickColor = colorResource(R.color.white01),
                inactiveTrackColor = navy05.copy(alpha = 0.3f),
                inactiveTickColor = navy05
            )
        )
    }
}
