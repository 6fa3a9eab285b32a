/*
 * Composes one radio-list row per check list. The incoming change flags are filled in from the
 * composer's own checks on the item scope and the index, and then decide whether the row runs or
 * is skipped. When it runs, the element is cast to GlanceCheckList and a remembered
 * CheckListItemClick sends index to onCheckListSelected. The row shows a radio button, marked when
 * index equals selectedIndex, beside the list name. Groups open and close in pairs in a fixed
 * order so that the remembered handler is found at the same place on each pass.
 */
package com.ralletor.goodmorning.widget.glance.config

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ralletor.goodmorning.ui.components.CommonText
import com.ralletor.goodmorning.widget.glance.state.GlanceCheckList

/**
 * Each row reads items by its index, and navy05 colours both radio states and the text.
 */
class CheckListItemContent(private val items: List<*>,private val onCheckListSelected: (Int) -> Unit,private val selectedIndex: Int,private val navy05: Color):Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(lazyItem: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var changed = changed
        // If the caller left the bits under mask 6 empty, the composer fills them in: 4 when
        // lazyItem changed, 2 when it did not.
        if (changed and 6 == 0) {
            changed = changed or if (composer.changed(lazyItem)) 4 else 2
        }
        // The index gets the same treatment under mask 48: 32 when it changed, 16 when it did not.
        // Starting from 0 with nothing changed, the flags become 18.
        if (changed and 48 == 0) {
            changed = changed or if (composer.changed(index)) 32 else 16
        }
        // Runs unless the flags masked with 147 equal 146, where both inputs are the same. In that
        // case it runs only when the composer cannot skip.
        if (changed and 147 != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2039820996,
                    changed,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)"
                )
            }
            // Throws if index is outside items or if the element is not a GlanceCheckList.
            val list = items[index] as GlanceCheckList
            composer.startReplaceableGroup(1209627053)
            // Remembered click handler, recreated when the callback or the index changes
            composer.startReplaceableGroup(-1633490746)
            val callbackChanged = composer.changed(onCheckListSelected)
            // With flags 32, the second test makes this true. With flags 16, (16 and 112) xor 48 =
            // 32, which is not above 32, so only a changed callback makes it true.
            val invalid = ((changed and 112 xor 48) > 32 && composer.changed(index) || changed and 48 == 32) or callbackChanged
            var remembered = composer.rememberedValue()
            // Composer.Empty means nothing is stored yet, so the first pass always creates a
            // handler.
            if (invalid || remembered === Composer.Empty) {
                remembered = CheckListItemClick(onCheckListSelected, index)
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            composer.endReplaceableGroup()
            // The row is composed as a composable lambda run on this composer.
            (@Composable {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onClick)
                    .padding(horizontal = 0.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // With onClick null the radio only shows the state, and the tap is taken by the
                // clickable row.
                RadioButton(
                    selected = (index == selectedIndex),
                    onClick = null,
                    colors = RadioButtonDefaults.colors(
                        selectedColor = navy05,
                        unselectedColor = navy05
                    )
                )
                CommonText(list.name, Modifier.padding(start = 8.dp), 16, null, navy05, TextAlign.Start)
            }
            } as (Composer, Int) -> Unit)(composer, 0)
            composer.endReplaceableGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Leaves the row as it was composed last time.
            composer.skipToGroupEnd()
        }
    }
}
