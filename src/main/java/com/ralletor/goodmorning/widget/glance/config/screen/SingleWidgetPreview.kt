package com.ralletor.goodmorning.widget.glance.config.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.ralletor.goodmorning.model.widget.WidgetType
import com.ralletor.goodmorning.widget.glance.config.screen.component.CalendarPreview
import com.ralletor.goodmorning.widget.glance.config.screen.component.StreakPreview
import com.ralletor.goodmorning.widget.glance.config.screen.component.WeeklyPreview
import com.ralletor.goodmorning.widget.glance.state.GlanceRoutineItem
import com.ralletor.goodmorning.widget.glance.state.WidgetColorType

/**
 * 세부 설정 화면 최상단 미리보기.
 *
 * 루틴이 있을 때 / 없을 때 모두 외곽 300dp 영역은 동일.
 * 내부 위젯은 외곽 영역 중앙에 배치되며 크기는 위젯 종류에 따라 다름 (모서리 23dp 라운드).
 *
 * CALENDAR: 176×224
 * 그 외: 269×104
 *
 * @param routines       미리보기 대상 루틴 리스트
 * @param colorType      WHITE / BLACK
 * @param bgAlpha        0..255
 * @param weekDayLabels  요일 헤더 라벨
 */
@Composable
fun SingleWidgetPreviewArea(
	routines: List<GlanceRoutineItem>,
	routine: GlanceRoutineItem?,
	widgetType: WidgetType,
	colorType: WidgetColorType,
	bgAlpha: Int,
	weekDayLabels: List<String>,
	todayIndex: Int,
) {
	// The wrapper colour is the opposite of the widget colour: light behind BLACK, dark otherwise.
	// This keeps the widget's rounded edge visible even at low bgAlpha.
	val previewBg = widgetPreviewBg(colorType)

	Box(
		modifier = Modifier
			.fillMaxWidth()
			.height(300.dp)
			.background(previewBg),
		contentAlignment = Alignment.Center,
	) {
		// Size depends only on widgetType, so the empty state and the filled widget have the same
		// footprint. clip must come before background, or the fill is drawn square past the 23dp
		// corners.
		val innerModifier = when (widgetType) {
			WidgetType.CALENDAR -> Modifier
				.width(176.dp)
				.height(224.dp)
			else -> Modifier
				.width(269.dp)
				.height(104.dp)
		}
			.clip(RoundedCornerShape(23.dp))
			.background(widgetBgColor(colorType, bgAlpha))

		// ── 루틴 미등록 Empty 분기 ──
		if (routines.isEmpty()) {
			// Emptiness is checked on the list, not on routine. With a non-empty list, routine can
			// still be null and is passed to the previews unchanged.
			WidgetNoRoutineEmpty(
				modifier = innerModifier,
				colorType = colorType,
			)
		} else {
			Box(
				modifier = innerModifier,
				contentAlignment = Alignment.TopStart,
			) {
				when (widgetType) {
					WidgetType.CALENDAR -> CalendarPreview(
						item = routine,
						colorType = colorType,
						weekDayLabels = weekDayLabels,
					)
					WidgetType.STREAK_DAY -> StreakPreview(
						item = routine,
						colorType = colorType,
					)
					WidgetType.WEEK -> WeeklyPreview(
						item = routine,
						colorType = colorType,
						weekDayLabels = weekDayLabels,
						todayIndex = todayIndex,
					)

					else -> Unit
				}
			}
		}
	}
}
