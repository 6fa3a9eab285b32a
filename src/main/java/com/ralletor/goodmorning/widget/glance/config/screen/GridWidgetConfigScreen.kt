/*
 * Draws the configuration screen for a grid-style widget. It keeps no settings state of its own:
 * all values come from the view model's UI state, and each user action goes out through a
 * callback, so the caller applies every change. From that state it works out the colour actually
 * shown, the tag summary text and the routines visible in the preview. It then lays out a
 * scrolling column of preview and setting rows above a fixed button bar. The theme and tag dialogs
 * appear only while their visibility flags in the state are set.
 */
package com.ralletor.goodmorning.widget.glance.config.screen

import android.app.Activity

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.ralletor.goodmorning.R
import com.ralletor.goodmorning.ui.components.CommonText
import com.ralletor.goodmorning.widget.glance.config.TagSelectDialog
import com.ralletor.goodmorning.widget.glance.config.ThemeSelectDialog
import com.ralletor.goodmorning.widget.glance.config.WidgetConfigViewModel
import com.ralletor.goodmorning.widget.glance.config.screen.component.WidgetConfigButtons
import com.ralletor.goodmorning.widget.glance.state.WidgetColorType

@Composable
fun GridWidgetConfigScreen(
    state: WidgetConfigViewModel.WidgetConfigUiState,
    onTransparencyChange: (Int) -> Unit,
    onThemeClick: () -> Unit,
    onColorSelected: (WidgetColorType) -> Unit,
    onDismissThemeModal: () -> Unit,
    onTagClick: () -> Unit,
    onTagToggled: (String) -> Unit,
    onDismissTagModal: () -> Unit,
    onShowCompletedChange: (Boolean) -> Unit,
    onSaveClick: () -> Unit,
    onCancelClick: () -> Unit
) {
    val backgroundColor = colorResource(id = R.color.white01)
    val textColor = colorResource(id = R.color.navy05)
    val subtitleColor = colorResource(id = R.color.navy02)
    val isSystemInDarkTheme = isSystemInDarkTheme()

    // In system mode the widget colour follows the device theme, not the stored selection, so a
    // dark device gives BLACK even if selectedColor is WHITE. The preview, the theme subtitle and
    // the theme dialog all use this value, so they agree.
    val effectiveColor =
        if (state.isSystemMode) {
            if (isSystemInDarkTheme) {
                WidgetColorType.BLACK
            } else {
                WidgetColorType.WHITE
            }
        } else {
            state.selectedColor
        }

    // Only WHITE maps to the light label, so any other colour type is described as dark.
    val settingsColorName =
        if (effectiveColor == WidgetColorType.WHITE) {
            stringResource(id = R.string.light)
        } else {
            stringResource(id = R.string.dark)
        }

    // Names follow the order of availableTags, not the order of selection, and selected ids that
    // match no available tag add nothing. For example, tags A(1) and B(2) with selection {2} give
    // "B". If nothing matches, the empty string becomes the "none" label.
    val selectedTagNames =
        state.availableTags.filter { it.id in state.selectedTagIds }.joinToString(", ") { it.name }
            .ifEmpty { stringResource(id = R.string.widget_tag_none) }

    // The tag filter runs first, then the completion filter. With no tags selected every routine
    // passes the tag filter. Otherwise a routine needs at least one matching tag, so a routine
    // without tags is hidden once any tag is chosen. Completed routines are then dropped unless
    // showCompleted is on.
    val filteredRoutines =
        state.routines
            .filter { routine ->
                if (state.selectedTagIds.isEmpty()) {
                    return@filter true
                }
                routine.tagIds.any { it in state.selectedTagIds }
            }.filter { routine ->
                state.showCompleted || !routine.isCompleted
            }

    val view = LocalView.current

    // Hide the system bars while the config screen is shown and restore them on dispose
    DisposableEffect(Unit) {
        // The effect is keyed on Unit, so this setup runs once when the screen enters composition,
        // not on every state change.
        val window = (view.context as Activity).window
        val insetsController = WindowCompat.getInsetsController(window, view)
        insetsController.hide(WindowInsetsCompat.Type.systemBars())
        // With this behaviour a swipe from the edge shows the hidden bars for a short time, and
        // then they hide again.
        insetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        onDispose {
            insetsController.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(backgroundColor)
                .navigationBarsPadding(),
    ) {
        // weight(1f) gives this inner column all the height left after the button bar. Only this
        // column scrolls, so the save and cancel buttons stay at the bottom.
        Column(
            modifier =
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
        ) {
            CommonText(
                text = stringResource(id = R.string.widget_setting),
                modifier =
                    Modifier
                        .padding(16.dp),
                fontSizeSp = 24,
                fontWeight = FontWeight.Medium,
                color = textColor,
                textAlign = TextAlign.Start,
            )

            GridWidgetPreview(
                routines = filteredRoutines,
                colorType = effectiveColor,
                transparency = state.transparency,
            )

            WidgetSettingRow(
                title = stringResource(id = R.string.widget_select_theme),
                subtitle = settingsColorName,
                titleColor = textColor,
                subtitleColor = subtitleColor,
                onClick = onThemeClick,
            )

            WidgetSettingRow(
                title = stringResource(id = R.string.widget_select_tag),
                subtitle = selectedTagNames,
                titleColor = textColor,
                subtitleColor = subtitleColor,
                onClick = onTagClick,
            )

            TransparencyRow(
                alpha = state.transparency,
                color = textColor,
                onTransparencyChange = onTransparencyChange,
            )

            WidgetToggleRow(
                title = stringResource(id = R.string.widget_show_completed),
                checked = state.showCompleted,
                color = textColor,
                onCheckedChange = onShowCompletedChange,
            )
        }

        // Whether saving is allowed comes only from isSaveEnabled in the state; this screen makes
        // no check of its own.
        WidgetConfigButtons(
            onSaveClick = onSaveClick,
            onCancelClick = onCancelClick,
            saveButtonEnabled = state.isSaveEnabled,
        )
    }

    // The dialogs are declared after the main column, so they are composed on top of it. Each one
    // exists only while its flag is true, and closes through its dismiss callback.
    if (state.isThemeSelectModalVisible) {
        ThemeSelectDialog(
            currentColor = effectiveColor,
            onColorSelected = onColorSelected,
            onDismiss = onDismissThemeModal,
        )
    }

    if (state.isTagSelectModalVisible) {
        TagSelectDialog(
            tags = state.availableTags,
            selectedTagIds = state.selectedTagIds,
            onTagToggled = onTagToggled,
            onDismiss = onDismissTagModal,
        )
    }
}
