/*
 * Draws one routine as a fixed-height rounded tile, with the title at the top and a bottom row
 * holding the time-or-location text and a 16dp completion icon. Colors and completion state come
 * from the caller, so the cell keeps no state of its own.
 */
package com.ralletor.goodmorning.widget.glance.config.screen.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ralletor.goodmorning.R
import com.ralletor.goodmorning.ui.components.CommonText
import com.ralletor.goodmorning.widget.glance.state.GlanceRoutineItem

@Composable
fun GridRoutineCell(
    routine: GlanceRoutineItem,
    backgroundColor: Color,
    textColor: Color,
    isCompleted: Boolean,
    modifier: Modifier = Modifier
) {
    // Modifier order matters here. The caller's modifier comes first, so its placement wraps the
    // tile. Clip comes before background so the fill takes the 20dp rounded shape. Padding comes
    // last so the 10dp inset sits inside the colored area.
    Column(
        modifier = modifier
            .height(83.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(backgroundColor)
            .padding(10.dp),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        // With two children, SpaceBetween pins this title to the top and the row to the bottom.
        // The two-line title shares the 63dp left after padding (83 − 2×10) with that row.
        CommonText(
            text = routine.title,
            fontSizeSp = 14,
            fontWeight = FontWeight.Bold,
            color = textColor,
            textAlign = TextAlign.Start,
            maxLine = 2,
        )
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            CommonText(
                text = routine.timeOrLocation,
                fontSizeSp = 10,
                color = textColor,
                textAlign = TextAlign.Start,
                maxLine = 1
            )

            // Only isCompleted picks the drawable. A null contentDescription leaves the icon
            // without an accessibility label.
            Image(
                painter = painterResource(id = if (isCompleted) R.drawable.image_routine_is_completed else R.drawable.image_routine_is_uncompleted),
                contentDescription = null,
                modifier = Modifier.size(16.dp)
            )
        }
    }
}
