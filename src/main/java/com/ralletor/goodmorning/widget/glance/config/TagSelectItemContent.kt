/*
 * Renders one entry of a lazy tag list. It looks up the tag at the given index, shows it as
 * checked when its id is in the selected set, and sends that id back through the toggle callback
 * when the row is clicked.
 */
package com.ralletor.goodmorning.widget.glance.config

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ralletor.goodmorning.ui.components.CommonText
import com.ralletor.goodmorning.widget.glance.state.GlanceTagItem

/**
 * Row of the tag selection list: a checkbox showing whether the tag is selected,
 * followed by the tag name. Clicking the row toggles the tag.
 */
@Composable
fun LazyItemScope.TagSelectItemContent(
    items: List<GlanceTagItem>,
    index: Int,
    onTagToggled: (String) -> Unit,
    selectedTagIds: Set<String>,
    navy05: Color
) {
    // The list is indexed directly, so the index must be within the bounds of items or this line
    // throws.
    val tag = items[index]
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onTagToggled(tag.id) }
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Passing null for onCheckedChange means the checkbox handles no input itself. The row's
        // clickable is the only toggle path, and the box changes only after the caller updates
        // selectedTagIds.
        Checkbox(
            checked = selectedTagIds.contains(tag.id),
            onCheckedChange = null,
            colors = CheckboxDefaults.colors(
                checkedColor = navy05,
                uncheckedColor = navy05
            )
        )
        CommonText(
            text = tag.name,
            modifier = Modifier.padding(start = 8.dp),
            fontSizeSp = 16,
            color = navy05,
            textAlign = TextAlign.Start
        )
    }
}
