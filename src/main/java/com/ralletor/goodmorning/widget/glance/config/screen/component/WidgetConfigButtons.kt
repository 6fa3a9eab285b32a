/*
 * Draws the action row for a widget configuration screen, with a gray close button on the leading
 * side and a navy apply button beside it. Tapping them calls onCancelClick and onSaveClick. The
 * caller's modifier is applied before the row's own full width and padding. Only the apply button
 * can be disabled, through saveButtonEnabled.
 */
package com.ralletor.goodmorning.widget.glance.config.screen.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralletor.goodmorning.R

@Composable
fun WidgetConfigButtons(
    onSaveClick: () -> Unit,
    onCancelClick: () -> Unit,
    saveButtonEnabled: Boolean = true,
    modifier: Modifier = Modifier
) {
    // Both buttons use weight(1f), so they split the width left after padding and the 8dp gap. For
    // example, a 360dp row gives 360 − 32 − 8 = 320, so each button is 160dp.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 24.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // RoundedCornerShape(50) means 50 percent, which gives each button fully round ends.
        Button(
            onClick = onCancelClick,
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(50),
            colors = ButtonDefaults.buttonColors(
                containerColor = colorResource(R.color.gray03)
            ),
        ) {
            // The label color is set to white to stand out on the gray container.
            Text(
                text = "닫기",
                color = Color.White,
                style = TextStyle(
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            )
        }
        // When disabled, the button keeps the same navy color at half alpha.
        Button(
            onClick = onSaveClick,
            modifier = Modifier.weight(1f),
            enabled = saveButtonEnabled,
            shape = RoundedCornerShape(50),
            colors = ButtonDefaults.buttonColors(
                containerColor = colorResource(R.color.navy05),
                disabledContainerColor = colorResource(R.color.navy05).copy(alpha = 0.5f) // 비활성화 시 색상
            )
        ) {
            // No text color is set here, so the content color comes from
            // ButtonDefaults.buttonColors.
            Text(
                text = "적용하기",
                style = TextStyle(
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            )
        }
    }
}
