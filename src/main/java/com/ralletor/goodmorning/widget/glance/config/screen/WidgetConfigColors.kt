package com.ralletor.goodmorning.widget.glance.config.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.ralletor.goodmorning.R
import com.ralletor.goodmorning.ui.components.CommonText
import com.ralletor.goodmorning.widget.glance.state.WidgetColorType

/** 프리뷰 wrapper 배경색 */
internal fun widgetPreviewBg(colorType: WidgetColorType) = when (colorType) {
	// else covers WHITE and any other value, so only BLACK gets the light wrapper.
	WidgetColorType.BLACK -> Color(0xFFf2f2f2)
	else -> Color(0xFF1e1e23)
}

/** 실제 위젯 배경색 (alpha 적용) */
internal fun widgetBgColor(colorType: WidgetColorType, alpha: Int) = when (colorType) {
	// alpha is 0..255 and is scaled to Compose's 0f..1f. For example, 128 gives 128/255 ≈ 0.50,
	// 255 is fully opaque, and 0 leaves only the wrapper colour visible.
	WidgetColorType.BLACK -> Color(0xFF171717).copy(alpha = alpha / 255f)
	else -> Color.White.copy(alpha = alpha / 255f)
}

/** 위젯 배경 위 주요 텍스트 */
internal fun widgetPrimaryTextColor(colorType: WidgetColorType) = when (colorType) {
	// Pairs with widgetBgColor: light text on the BLACK widget, dark text on the white one.
	WidgetColorType.BLACK -> Color.White
	else -> Color(0xFF3b3d4a)
}

/** 위젯 배경 위 보조 텍스트 (루틴 미등록 안내 등) */
internal fun widgetSecondaryText(colorType: WidgetColorType) = when (colorType) {
	WidgetColorType.BLACK -> Color(0xFF7a7a7a)
	else -> Color(0xFFa1a2a8)
}

/** WEEK 위젯 — 요일별 달성 칸 텍스트 */
internal fun widgetWeeklyCompleteText(colorType: WidgetColorType) = when (colorType) {
	// Same values as widgetCalendarCompleteText for both colour types.
	WidgetColorType.BLACK -> Color(0xFF212123)
	else -> Color.White
}

/** WEEK 위젯 — 요일별 미달성 칸 텍스트 */
internal fun widgetWeeklySecondaryText() = Color(0xFF9c9c9c)

/** STREAK_DAY 위젯 타이틀 */
internal fun widgetStreakTitleText() = Color(0xFF9a9ba1)

/** CALENDAR 위젯 — 달성 날짜 텍스트 */
internal fun widgetCalendarCompleteText(colorType: WidgetColorType) = when (colorType) {
	WidgetColorType.BLACK -> Color(0xFF212123)
	else -> Color.White
}

/** CALENDAR 위젯 — 부분 달성 날짜 텍스트 */
internal fun widgetCalendarPartialText(colorType: WidgetColorType) = when (colorType) {
	// On the non-BLACK widget, partial and normal dates share 0xFF787980. Only BLACK tells them
	// apart by colour.
	WidgetColorType.BLACK -> Color(0xFFa1a2a8)
	else -> Color(0xFF787980)
}

/** CALENDAR 위젯 — 일반 날짜 텍스트 (달성/부분 모두 아닌 경우) */
internal fun widgetCalendarNormalText(colorType: WidgetColorType) = when (colorType) {
	WidgetColorType.BLACK -> Color(0xFFaeaeae)
	else -> Color(0xFF787980)
}

/** CALENDAR 위젯 — 공휴일 날짜 텍스트 */
internal fun widgetCalendarHolidayText() = Color(0xFFd8d8d8)

/** 그리드 셀 텍스트 */
internal fun widgetGridCellText(colorType: WidgetColorType): Color = when (colorType) {
	WidgetColorType.BLACK -> Color(0xFFcfcfd4)
	else -> Color(0xFF606166)
}

/** 루틴 미등록 안내 텍스트 */
@Composable
internal fun WidgetNoRoutineEmpty(
	modifier: Modifier,
	colorType: WidgetColorType,
) {
	Box(
		modifier = modifier,
		contentAlignment = Alignment.Center,
	) {
		CommonText(
			text = stringResource(R.string.widget_grid_no_routine),
			fontSizeSp = 16,
			color = widgetSecondaryText(colorType),
		)
	}
}
