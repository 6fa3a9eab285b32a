/*
 * Shows the localized Save label at 14sp in the given color. As a RowScope extension, it can only
 * be called inside a Row.
 */
package com.ralletor.goodmorning.widget.glance.config

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.ralletor.goodmorning.R
import com.ralletor.goodmorning.ui.components.CommonText

@Composable
fun RowScope.ThemeSelectSaveText(
    navy05: Color
) {
    CommonText(
        text = stringResource(R.string.Save),
        fontSizeSp = 14,
        color = navy05
    )
}
