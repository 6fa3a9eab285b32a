/*
 * Holds the label content for a cancel button and a save button as stored composable lambdas. Each
 * lambda draws one bold size-18 text with 8 dp padding, taking its string and color from
 * resources. Both are typed as RowScope extensions so they can be passed straight to a content
 * slot that runs inside a Row, such as a Material button's content.
 */
package com.ralletor.goodmorning.widget.glance.config.screen.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralletor.goodmorning.R
import com.ralletor.goodmorning.ui.components.CommonText

internal object ComposableSingletons {
    /**
     * The labels are vals, so each lambda object is created once when the object initializes and
     * is then reused. Being internal, they are visible only within this module.
     */
    internal object WidgetConfigButtonsKt {
        // Label content of the cancel button
        internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
            CommonText(
                text = stringResource(R.string.cancel),
                modifier = Modifier.padding(8.dp),
                fontSize = 18,
                fontWeight = FontWeight.Bold,
                textColor = colorResource(R.color.navy05),
            )
        }

        // Label content of the save button
        internal val saveButtonContent: @Composable RowScope.() -> Unit = {
            CommonText(
                text = stringResource(R.string.Save),
                modifier = Modifier.padding(8.dp),
                fontSize = 18,
                fontWeight = FontWeight.Bold,
                textColor = colorResource(R.color.white01),
            )
        }
    }
}
