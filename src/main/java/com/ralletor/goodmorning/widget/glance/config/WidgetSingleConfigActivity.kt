/*
 * Base activity for configuring one fixed kind of widget: each subclass names its widget type, and
 * that choice decides both the reported type override and the widget provider class. The screen is
 * drawn from the view model's config state, and every user action is sent back to the view model.
 * Picking a routine or a color applies it and then closes the matching modal. Save goes through
 * saveAndFinish, while cancel simply finishes the activity.
 */
package com.ralletor.goodmorning.widget.glance.config

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.ralletor.goodmorning.model.widget.WidgetType
import com.ralletor.goodmorning.widget.CalendarWidget
import com.ralletor.goodmorning.widget.StreakWidget
import com.ralletor.goodmorning.widget.WeeklyWidget
import com.ralletor.goodmorning.widget.glance.config.screen.SingleWidgetConfigScreen
import com.ralletor.goodmorning.widget.glance.state.WidgetColorType

/**
 * 단일 위젯 설정 Activity 기본 클래스
 *
 * 달력 위젯, 주간 뷰 위젯, Streak by Day 위젯에 사용됩니다.
 * 각 위젯의 고정 타입만 지정하면 됩니다.
 */
abstract class WidgetSingleConfigActivity : WidgetBaseConfigActivity() {

    /** 서브클래스에서 고정 위젯 타입을 지정 */
    abstract val fixedWidgetType: WidgetType

    /** 그리드 모드 여부 (단일 위젯이므로 항상 false) */
    override val isGridMode: Boolean = false

    /**
     * A getter reads the subclass value on access, not during base-class construction, when a
     * stored subclass property would not yet be set.
     */
    override val widgetTypeOverride: WidgetType? get() = fixedWidgetType

    /**
     * For example, WEEK maps to WeeklyWidget, and any type not listed falls back to
     * CalendarWidget.
     */
    override val widgetProviderClass: Class<*> get() {
        return when (fixedWidgetType) {
            WidgetType.CALENDAR -> CalendarWidget::class.java
            WidgetType.WEEK -> WeeklyWidget::class.java
            WidgetType.STREAK_DAY -> StreakWidget::class.java
            else -> CalendarWidget::class.java
        }
    }

    /**
     * 단일 위젯 설정 화면 Composable
     */
    @Composable
    override fun ConfigContent() {
        // The screen recomposes whenever configState emits a new value.
        val state by viewModel.configState.collectAsState()

        // Selecting an item applies it and then hides its modal, while the dismiss callbacks only
        // hide the modal.
        SingleWidgetConfigScreen(
            uiState = state,
            widgetType = fixedWidgetType,
            onRoutineSelectClick = viewModel::showRoutineModal,
            onThemeClick = viewModel::showThemeModal,
            onTransparencyChange = viewModel::onTransparencyChanged,
            onRoutineSelected = { index: Int ->
                viewModel.onRoutineSelected(index)
                viewModel.hideRoutineModal()
            },
            onColorSelected = { color: WidgetColorType ->
                viewModel.onColorSelected(color)
                viewModel.hideThemeModal()
            },
            onDismissRoutineModal = viewModel::hideRoutineModal,
            onDismissThemeModal = viewModel::hideThemeModal,
            onSaveClick = ::saveAndFinish,
            onCancelClick = ::finish
        )
    }
}
