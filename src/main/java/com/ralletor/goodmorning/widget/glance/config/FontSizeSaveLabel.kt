/*
 * Composes the Save label of the font-size choice from the string resource, in navy05 at size 14,
 * inside a row scope. It is recomposed unless the flags equal 16 under mask 17 while the composer
 * is skipping. Trace events are emitted only during an active trace.
 */
package com.ralletor.goodmorning.widget.glance.config

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.ralletor.goodmorning.R
import com.ralletor.goodmorning.ui.components.CommonText

internal class FontSizeSaveLabel(private val navy05: Color) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(rowScope: RowScope, composer: Composer, changed: Int) {
        // For example, flags 16 masked with 17 stay 16, so the composer may skip. Flags 1 give 1,
        // and the label is composed again.
        if (changed and 17 != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1773344170,
                    changed,
                    -1,
                    "com.ralletor.goodmorning.widget.glance.config.FontSizeSelectDialog.<anonymous>.<anonymous> (WidgetConfigDialogs.kt:252)"
                )
            }
            (@Composable { CommonText(stringResource(R.string.Save), fontSizeSp = 14, color = navy05) } as (Composer, Int) -> Unit)(composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
