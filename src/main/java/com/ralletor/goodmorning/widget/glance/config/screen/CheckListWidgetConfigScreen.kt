/*
 * Renders the checklist widget's settings screen entirely from a CheckListConfigUiState and
 * reports every user action through the callback parameters, so it keeps no state of its own apart
 * from the scroll position. It first works out the values to display: the theme actually in
 * effect, the chosen checklist and the labels for theme and font size. These feed a live preview,
 * the setting rows and the optional selection dialogs. While the screen is in composition, the
 * system bars are hidden. Each dialog is shown only when its visibility flag in the state is set,
 * so opening or closing one depends on the caller updating that state.
 */
package com.ralletor.goodmorning.widget.glance.config.screen

import android.app.Activity

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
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
import com.ralletor.goodmorning.widget.glance.config.CheckListConfigViewModel
import com.ralletor.goodmorning.widget.glance.config.CheckListSelectDialog
import com.ralletor.goodmorning.widget.glance.config.FontSizeSelectDialog
import com.ralletor.goodmorning.widget.glance.config.ThemeSelectDialog
import com.ralletor.goodmorning.widget.glance.config.screen.component.CheckListPreviewArea
import com.ralletor.goodmorning.widget.glance.config.screen.component.WidgetConfigButtons
import com.ralletor.goodmorning.widget.glance.state.WidgetColorType
import com.ralletor.goodmorning.widget.glance.state.WidgetFontSizeType

/**
 * Changes such as a new transparency or a selection are passed to the callbacks, and they only
 * appear on screen once the caller supplies a new state.
 */
@Composable
fun CheckListWidgetConfigScreen(
    state: CheckListConfigViewModel.CheckListConfigUiState,
    onCheckListSelectClick: () -> Unit,
    onThemeClick: () -> Unit,
    onFontSizeClick: () -> Unit,
    onTransparencyChange: (Int) -> Unit,
    onCheckListSelected: (Int) -> Unit,
    onColorSelected: (WidgetColorType) -> Unit,
    onFontSizeSelected: (WidgetFontSizeType) -> Unit,
    onDismissCheckListModal: () -> Unit,
    onDismissThemeModal: () -> Unit,
    onDismissFontSizeModal: () -> Unit,
    onSaveClick: () -> Unit,
    onCancelClick: () -> Unit,
) {
    // These colours come straight from resources and do not depend on the widget theme, so the
    // screen's own look stays the same whatever theme the preview shows.
    val bgColor = colorResource(R.color.white01)
    val textColor = colorResource(R.color.navy05)
    val subtitleColor = colorResource(R.color.navy02)
    val isDarkTheme = isSystemInDarkTheme()

    // In system mode the saved colour is ignored. For example, with isSystemMode true and a dark
    // device theme, the preview, the label and the theme dialog all get BLACK, even if
    // selectedColor is WHITE.
    val effectiveColorType = if (state.isSystemMode) {
        if (isDarkTheme) WidgetColorType.BLACK else WidgetColorType.WHITE
    } else {
        state.selectedColor
    }

    // getOrNull gives null for an index outside the list, such as -1 or any index into an empty
    // list. The row then shows the "not selected" text and the preview receives null.
    val selectedCheckList = state.checkLists.getOrNull(state.selectedCheckListIndex)
    val checkListName = selectedCheckList?.name
        ?: stringResource(R.string.widget_checklist_non_select)
    // Only WHITE is labelled light, so every other colour type shows the dark label.
    val colorText = if (effectiveColorType == WidgetColorType.WHITE) {
        stringResource(R.string.light)
    } else {
        stringResource(R.string.dark)
    }
    // The when is exhaustive over WidgetFontSizeType, so a new enum value will not compile until
    // it gets a label here.
    val fontSizeText = when (state.selectedFontSize) {
        WidgetFontSizeType.SMALL -> stringResource(R.string.widget_font_size_small)
        WidgetFontSizeType.MEDIUM -> stringResource(R.string.widget_font_size_medium)
        WidgetFontSizeType.LARGE -> stringResource(R.string.widget_font_size_large)
    }

    // 화면에 있는 동안 바를 숨기고, 벗어나면 다시 표시
    val view = LocalView.current
    // The Unit key runs this effect once when the screen enters composition, not on each
    // recomposition.
    DisposableEffect(Unit) {
        val window = (view.context as Activity).window
        // The controller is created once and captured, so onDispose shows the bars again on the
        // same window it hid them on.
        val windowInsetsController = WindowCompat.getInsetsController(window, view)
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        // 스와이프하면 바가 잠시 나타남
        windowInsetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        // Runs when the screen leaves composition, so other screens get their system bars back.
        onDispose {
            windowInsetsController.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    // systemBarsPadding keeps the content clear of the bar area even when a swipe briefly shows
    // the bars.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(bgColor)
            .systemBarsPadding()
    ) {
        // The 96dp bottom padding leaves room for the save and cancel buttons, which sit at the
        // bottom of the Box on top of this Column. The settings list below takes the remaining
        // height and scrolls when it does not fit.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = 96.dp)
        ) {
            // 설정 타이틀
            CommonText(
                stringResource(R.string.widget_setting),
                Modifier.padding(16.dp),
                24,
                FontWeight.Bold,
                textColor,
                TextAlign.Start
            )

            // 위젯 미리보기
            CheckListPreviewArea(
                list = selectedCheckList,
                colorType = effectiveColorType,
                transparency = state.transparency,
                itemFontSize = state.selectedFontSize.sp
            )

            // 설정 항목들
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
            ) {
                // 사용할 체크리스트 선택
                WidgetSettingRow(
                    title = stringResource(R.string.widget_checklist_select),
                    subtitle = checkListName,
                    titleColor = textColor,
                    subtitleColor = subtitleColor,
                    onClick = onCheckListSelectClick
                )

                // 테마 선택
                WidgetSettingRow(
                    title = stringResource(R.string.widget_select_theme),
                    subtitle = colorText,
                    titleColor = textColor,
                    subtitleColor = subtitleColor,
                    onClick = onThemeClick
                )

                // 글씨 크기
                WidgetSettingRow(
                    title = stringResource(R.string.widget_font_size),
                    subtitle = fontSizeText,
                    titleColor = textColor,
                    subtitleColor = subtitleColor,
                    onClick = onFontSizeClick
                )

                // 투명도
                TransparencyRow(
                    alpha = state.transparency,
                    color = textColor,
                    onTransparencyChange = onTransparencyChange
                )
            }
        }

        // 저장/취소
        WidgetConfigButtons(
            onSaveClick = onSaveClick,
            onCancelClick = onCancelClick,
            saveButtonEnabled = state.isSaveEnabled,
            modifier = Modifier.align(Alignment.BottomCenter)
        )
    }

    // 모달 다이얼로그
    if (state.isCheckListSelectModalVisible) {
        // The dialogs are placed after the Box, outside its layout. Picking an item and dismissing
        // are reported through separate callbacks, and neither one hides the dialog here.
        CheckListSelectDialog(
            checkLists = state.checkLists,
            selectedIndex = state.selectedCheckListIndex,
            onCheckListSelected = onCheckListSelected,
            onDismiss = onDismissCheckListModal
        )
    }

    if (state.isThemeSelectModalVisible) {
        // Receiving the effective colour means that in system mode the dialog marks the theme
        // currently resolved from the device setting.
        ThemeSelectDialog(
            currentColor = effectiveColorType,  // 시스템 모드면 효과적인 테마 전달
            onColorSelected = onColorSelected,
            onDismiss = onDismissThemeModal
        )
    }

    if (state.isFontSizeSelectModalVisible) {
        // Gets the stored font size directly, because font size has no system mode to resolve.
        FontSizeSelectDialog(
            currentSize = state.selectedFontSize,
            onSizeSelected = onFontSizeSelected,
            onDismiss = onDismissFontSizeModal
        )
    }
}
