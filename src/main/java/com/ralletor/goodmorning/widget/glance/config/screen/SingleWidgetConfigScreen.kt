/*
 * Builds the configuration screen for a single-routine widget from a
 * WidgetConfigViewModel.WidgetConfigUiState and passes every user action to the caller's
 * callbacks, without changing any state itself. It works out the preview colour type, the routine
 * to preview and the subtitle labels from the state. These feed a preview area and the setting
 * rows in a scrollable column, with save and cancel buttons fixed below it. While the screen is
 * composed it hides the system bars and shows them again when it is disposed. The routine and
 * theme dialogs are drawn over the screen whenever their visibility flags in the state are set.
 */
package com.ralletor.goodmorning.widget.glance.config.screen

import android.app.Activity

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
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
import com.ralletor.goodmorning.model.widget.WidgetType
import com.ralletor.goodmorning.ui.components.CommonText
import com.ralletor.goodmorning.widget.glance.config.RoutineSelectDialog
import com.ralletor.goodmorning.widget.glance.config.ThemeSelectDialog
import com.ralletor.goodmorning.widget.glance.config.WidgetConfigViewModel
import com.ralletor.goodmorning.widget.glance.config.screen.component.WidgetConfigButtons
import com.ralletor.goodmorning.widget.glance.state.WidgetColorType

@Composable
fun SingleWidgetConfigScreen(
    uiState: WidgetConfigViewModel.WidgetConfigUiState,
    widgetType: WidgetType,
    onRoutineSelectClick: () -> Unit,
    onThemeClick: () -> Unit,
    onTransparencyChange: (Int) -> Unit,
    onRoutineSelected: (Int) -> Unit,
    onColorSelected: (WidgetColorType) -> Unit,
    onDismissRoutineModal: () -> Unit,
    onDismissThemeModal: () -> Unit,
    onSaveClick: () -> Unit,
    onCancelClick: () -> Unit
) {
    val background = colorResource(R.color.white01)
    val textDark = colorResource(R.color.navy05)
    val textMedium = colorResource(R.color.navy02)
    val isDarkTheme = isSystemInDarkTheme()

    // In system mode the preview follows the device theme, BLACK when dark and WHITE when light,
    // and selectedColor is ignored; otherwise selectedColor is used as it is.
    val previewColorType = if (uiState.isSystemMode) {
        if (isDarkTheme) WidgetColorType.BLACK else WidgetColorType.WHITE
    } else {
        uiState.selectedColor
    }
    // getOrNull yields null for an index outside the list, such as a negative one or one past the
    // end, so an unset selection throws nothing.
    val selectedRoutine = uiState.routines.getOrNull(uiState.selectedRoutineIndex)
    // The preview falls back to the first routine; the label only shows an actual selection
    val currentRoutine = selectedRoutine ?: uiState.routines.firstOrNull()
    val routineName = selectedRoutine?.title
        ?: stringResource(R.string.widget_routine_non_select)
    // Any colour type other than WHITE is labelled dark, and the label follows previewColorType,
    // so in system mode it shows the device theme.
    val themeName = if (previewColorType == WidgetColorType.WHITE)
        stringResource(R.string.light)
    else
        stringResource(R.string.dark)

    // Hide the system bars while this screen is shown
    val view = LocalView.current
    // Keyed on Unit, so the bars are hidden once when the screen enters composition and shown
    // again only when it leaves, not on every recomposition.
    DisposableEffect(Unit) {
        val window = (view.context as Activity).window
        val insetsController = WindowCompat.getInsetsController(window, view)
        insetsController.hide(WindowInsetsCompat.Type.systemBars())
        // With this behaviour, bars revealed by a swipe appear only for a short time and then hide
        // again.
        insetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        onDispose {
            insetsController.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    // The inner column takes weight(1f), meaning the height left over after the buttons, so only
    // the settings scroll while the buttons stay in place.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(background)
            .systemBarsPadding()
    ) {
        // Scrollable content area
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
        ) {
            // Title
            CommonText(
                stringResource(R.string.widget_setting),
                Modifier.padding(16.dp),
                24,
                FontWeight.Bold,
                textDark,
                TextAlign.Center
            )

            // Preview area
            SingleWidgetPreviewArea(
                routines = uiState.routines,
                routine = currentRoutine,
                widgetType = widgetType,
                colorType = previewColorType,
                bgAlpha = uiState.transparency,
                weekDayLabels = uiState.weekDayLabels,
                todayIndex = uiState.todayDayIndex
            )

            // Setting rows
            WidgetSettingRow(
                title = stringResource(R.string.widget_routine_select),
                subtitle = routineName,
                titleColor = textDark,
                subtitleColor = textMedium,
                onClick = onRoutineSelectClick
            )

            // The subtitle is themeName, which comes from previewColorType rather than directly
            // from selectedColor.
            WidgetSettingRow(
                title = stringResource(R.string.widget_select_theme),
                subtitle = themeName,
                titleColor = textDark,
                subtitleColor = textMedium,
                onClick = onThemeClick
            )

            // The slider shows uiState.transparency and reports changes through the callback
            // without keeping a local copy, so it only moves once the caller updates the state.
            TransparencyRow(
                alpha = uiState.transparency,
                color = textDark,
                onTransparencyChange = onTransparencyChange
            )

        }

        // Buttons (always visible at bottom)
        WidgetConfigButtons(
            onSaveClick = onSaveClick,
            onCancelClick = onCancelClick,
            saveButtonEnabled = uiState.isSaveEnabled
        )
    }

    // Routine select modal
    if (uiState.isRoutineSelectModalVisible) {
        // The dialog gets the raw selectedRoutineIndex, not the first-routine fallback used for
        // the preview, so nothing appears selected when the index is out of range.
        RoutineSelectDialog(
            routines = uiState.routines,
            selectedIndex = uiState.selectedRoutineIndex,
            onRoutineSelected = onRoutineSelected,
            onDismiss = onDismissRoutineModal
        )
    }

    // Theme select modal
    if (uiState.isThemeSelectModalVisible) {
        // The dialog is given previewColorType instead of selectedColor, so in system mode the
        // highlighted choice matches the device theme shown in the preview.
        ThemeSelectDialog(
            currentColor = previewColorType,
            onColorSelected = onColorSelected,
            onDismiss = onDismissThemeModal
        )
    }
}
