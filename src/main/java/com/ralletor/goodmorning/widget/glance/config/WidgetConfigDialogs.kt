/*
 * Defines five Material 3 alert dialogs for a widget configuration screen: a theme picker, a
 * checklist picker, a routine picker, a tag picker and a font size picker. No dialog holds a
 * choice of its own. Each one draws from the current value passed in and sends a row tap straight
 * to its callback, so a radio only moves after the caller passes the new value back. In every
 * dialog the confirm button only calls onDismiss, because any choice was already reported when the
 * row was tapped. All five read the same two color resources, using navy05 for text and controls
 * and white01 for the container.
 */
package com.ralletor.goodmorning.widget.glance.config

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ralletor.goodmorning.R
import com.ralletor.goodmorning.ui.components.CommonText
import com.ralletor.goodmorning.widget.glance.state.GlanceCheckList
import com.ralletor.goodmorning.widget.glance.state.GlanceRoutineItem
import com.ralletor.goodmorning.widget.glance.state.GlanceTagItem
import com.ralletor.goodmorning.widget.glance.state.WidgetColorType
import com.ralletor.goodmorning.widget.glance.state.WidgetFontSizeType

/**
 * Offers the two WidgetColorType values BLACK and WHITE, labelled with the dark and light strings.
 * Tapping a row calls onColorSelected with that type, even when it is already the current one.
 */
@Composable
fun ThemeSelectDialog(
    currentColor: WidgetColorType,
    onColorSelected: (WidgetColorType) -> Unit,
    onDismiss: () -> Unit,
) {
    // Both colors are read once per composition and reused for the title, the radio tint, the
    // labels and the dialog content colors.
    val navy05 = colorResource(R.color.navy05)
    val white01 = colorResource(R.color.white01)

    // A tap outside the dialog, a back press and the confirm button all go to onDismiss, so the
    // caller cannot tell them apart from this dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                // The confirm label comes from ThemeSelectSaveText and is given navy05. The other
                // four dialogs build this label inline from the Save string.
                ThemeSelectSaveText(navy05)
            }
        },
        title = {
            CommonText(
                text = stringResource(R.string.widget_select_theme),
                fontSizeSp = 24,
                fontWeight = FontWeight.Bold,
                color = navy05,
                textAlign = TextAlign.Start,
            )
        },
        text = {
            Column {
                // The list order sets the row order, with BLACK first and then WHITE. A type
                // missing from this list gets no row, and if currentColor is such a type, no radio
                // shows as selected.
                listOf(
                    WidgetColorType.BLACK to stringResource(R.string.dark),
                    WidgetColorType.WHITE to stringResource(R.string.light),
                ).forEach { (type, label) ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onColorSelected(type) }
                            .padding(vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Selection is worked out from currentColor on each recomposition. Both
                        // tints are navy05, so selected and unselected radios differ only by the
                        // filled dot.
                        RadioButton(
                            selected = currentColor == type,
                            onClick = null,
                            colors = RadioButtonDefaults.colors(selectedColor = navy05, unselectedColor = navy05),
                        )
                        // The label sits 8 dp to the right of the radio. Padding is applied after
                        // clickable, so the 12 dp vertical padding is part of the tappable area.
                        CommonText(
                            text = label,
                            modifier = Modifier.padding(start = 8.dp),
                            fontSizeSp = 16,
                            color = navy05,
                            textAlign = TextAlign.Start,
                        )
                    }
                }
            }
        },
        containerColor = white01,
        titleContentColor = navy05,
        textContentColor = navy05,
    )
}

/**
 * Lists each checklist by name and reports the tapped position through onCheckListSelected, not an
 * identifier, so the caller must map that index back into the same checkLists list. A
 * selectedIndex outside 0 until checkLists.size, such as -1, leaves every radio unselected.
 */
@Composable
fun CheckListSelectDialog(
    checkLists: List<GlanceCheckList>,
    selectedIndex: Int,
    onCheckListSelected: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    val navy05 = colorResource(R.color.navy05)
    val white01 = colorResource(R.color.white01)

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                // Save only closes the dialog, because the chosen index was already sent when the
                // row was tapped.
                CommonText(text = stringResource(R.string.Save), fontSizeSp = 14, color = navy05)
            }
        },
        title = {
            CommonText(
                text = stringResource(R.string.widget_checklist_select),
                fontSizeSp = 24,
                fontWeight = FontWeight.Bold,
                color = navy05,
                textAlign = TextAlign.Start,
            )
        },
        text = {
            LazyColumn {
                // No key is given, so rows are tracked by position. If checkLists is reordered
                // while selectedIndex stays the same, the filled radio moves to whichever item now
                // sits at that position. An empty list gives an empty column with no placeholder
                // text.
                itemsIndexed(checkLists) { index, item ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onCheckListSelected(index) }
                            .padding(vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick is null, so the whole row takes the click.
                        RadioButton(
                            selected = index == selectedIndex,
                            onClick = null,
                            colors = RadioButtonDefaults.colors(selectedColor = navy05, unselectedColor = navy05),
                        )
                        // For example, with checkLists [A, B, C] and selectedIndex 1, only B's
                        // radio is filled, and tapping C calls onCheckListSelected(2).
                        CommonText(
                            text = item.name,
                            modifier = Modifier.padding(start = 8.dp),
                            fontSizeSp = 16,
                            color = navy05,
                            textAlign = TextAlign.Start,
                        )
                    }
                }
            }
        },
        containerColor = white01,
        titleContentColor = navy05,
        textContentColor = navy05,
    )
}

/**
 * Works the same way as the checklist dialog, using index-based single choice, but over routines,
 * and shows each item's title.
 */
@Composable
fun RoutineSelectDialog(
    routines: List<GlanceRoutineItem>,
    selectedIndex: Int,
    onRoutineSelected: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    val navy05 = colorResource(R.color.navy05)
    val white01 = colorResource(R.color.white01)

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                CommonText(text = stringResource(R.string.Save), fontSizeSp = 14, color = navy05)
            }
        },
        title = {
            CommonText(
                text = stringResource(R.string.widget_routine_select),
                fontSizeSp = 24,
                fontWeight = FontWeight.Bold,
                color = navy05,
                textAlign = TextAlign.Start,
            )
        },
        text = {
            LazyColumn {
                // An empty routines list also gives an empty column with no message. Tapping the
                // first row passes index 0 to onRoutineSelected.
                itemsIndexed(routines) { index, item ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onRoutineSelected(index) }
                            .padding(vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick is null, so the whole row takes the click.
                        RadioButton(
                            selected = index == selectedIndex,
                            onClick = null,
                            colors = RadioButtonDefaults.colors(selectedColor = navy05, unselectedColor = navy05),
                        )
                        CommonText(
                            text = item.title,
                            modifier = Modifier.padding(start = 8.dp),
                            fontSizeSp = 16,
                            color = navy05,
                            textAlign = TextAlign.Start,
                        )
                    }
                }
            }
        },
        containerColor = white01,
        titleContentColor = navy05,
        textContentColor = navy05,
    )
}

/**
 * Takes a set of selected tag ids instead of a single index, so more than one tag can be marked at
 * once. How each row shows and reports its state is left to TagSelectItemContent, which receives
 * onTagToggled and the set.
 */
@Composable
fun TagSelectDialog(
    tags: List<GlanceTagItem>,
    selectedTagIds: Set<String>,
    onTagToggled: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val navy05 = colorResource(R.color.navy05)
    val white01 = colorResource(R.color.white01)

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                CommonText(text = stringResource(R.string.Save), fontSizeSp = 14, color = navy05)
            }
        },
        title = {
            CommonText(
                text = stringResource(R.string.widget_select_tag),
                fontSizeSp = 24,
                fontWeight = FontWeight.Bold,
                color = navy05,
                textAlign = TextAlign.Start,
            )
        },
        text = {
            if (tags.isEmpty()) {
                // When there are no tags, a message is shown instead of a list. The checklist and
                // routine dialogs do not do this.
                CommonText(
                    text = stringResource(R.string.widget_tag_empty),
                    fontSizeSp = 16,
                    color = navy05,
                    textAlign = TextAlign.Start,
                )
            } else {
                // Rows are built only when there is at least one tag, so the keyed list never sees
                // an empty input.
                LazyColumn {
                    // Each row is keyed by tag id so it keeps its identity when tags are
                    // reordered. Ids must be unique, because LazyColumn rejects duplicate keys.
                    // The whole tags list and the position are passed down, not the single item.
                    items(tags.size, key = { tags[it].id }) { index ->
                        TagSelectItemContent(tags, index, onTagToggled, selectedTagIds, navy05)
                    }
                }
            }
        },
        containerColor = white01,
        titleContentColor = navy05,
        textContentColor = navy05,
    )
}

/**
 * Single choice over SMALL, MEDIUM and LARGE in that order, following the theme dialog's pattern.
 * A tap reports the type at once, and currentSize decides which radio is filled.
 */
@Composable
fun FontSizeSelectDialog(
    currentSize: WidgetFontSizeType,
    onSizeSelected: (WidgetFontSizeType) -> Unit,
    onDismiss: () -> Unit,
) {
    val navy05 = colorResource(R.color.navy05)
    val white01 = colorResource(R.color.white01)

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                CommonText(text = stringResource(R.string.Save), fontSizeSp = 14, color = navy05)
            }
        },
        title = {
            CommonText(
                text = stringResource(R.string.widget_font_size),
                fontSizeSp = 24,
                fontWeight = FontWeight.Bold,
                color = navy05,
                textAlign = TextAlign.Start,
            )
        },
        text = {
            Column {
                // Each size is paired with its own label string, and the pairs are laid out as
                // rows in list order.
                listOf(
                    WidgetFontSizeType.SMALL to stringResource(R.string.widget_font_size_small),
                    WidgetFontSizeType.MEDIUM to stringResource(R.string.widget_font_size_medium),
                    WidgetFontSizeType.LARGE to stringResource(R.string.widget_font_size_large),
                ).forEach { (type, label) ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSizeSelected(type) }
                            .padding(vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A currentSize that is not one of the three listed types leaves every
                        // radio clear.
                        RadioButton(
                            selected = currentSize == type,
                            onClick = null,
                            colors = RadioButtonDefaults.colors(selectedColor = navy05, unselectedColor = navy05),
                        )
                        CommonText(
                            text = label,
                            modifier = Modifier.padding(start = 8.dp),
                            fontSizeSp = 16,
                            color = navy05,
                            textAlign = TextAlign.Start,
                        )
                    }
                }
            }
        },
        containerColor = white01,
        titleContentColor = navy05,
        textContentColor = navy05,
    )
}
