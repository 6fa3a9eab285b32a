/*
 * Maps a widget's color type, a day's status and a few flags to the text colors, fills and
 * drawable resource ids that the Glance widgets draw with. Every branch tests only for
 * WidgetColorType.BLACK, so any other color type gets the light-background palette. The
 * status-based methods switch exhaustively over CalendarDayStatus or WeekDayStatus, so a new
 * status value must be given a color in each of them. The checklist ColorProvider methods wrap the
 * raw Color methods, which keeps both forms on one value.
 */
package com.ralletor.goodmorning.widget.glance.theme

import androidx.compose.ui.graphics.Color
import androidx.glance.unit.ColorProvider
import com.ralletor.goodmorning.R
import com.ralletor.goodmorning.widget.glance.state.CalendarDayStatus
import com.ralletor.goodmorning.widget.glance.state.WeekDayStatus
import com.ralletor.goodmorning.widget.glance.state.WidgetColorType

object WidgetGlanceTheme {
   /**
    * Only NONE days read isWeekend; filled days get one color per color type.
    */
   fun calendarDayText(
      colorType: WidgetColorType,
      status: CalendarDayStatus,
      isWeekend: Boolean = false,
   ): ColorProvider = when (status) {
      CalendarDayStatus.COMPLETE -> {
         if (colorType == WidgetColorType.BLACK) ColorProvider(Color(0xFF212123)) else ColorProvider(Color.White)
      }
      CalendarDayStatus.PARTIAL -> {
         if (colorType == WidgetColorType.BLACK) ColorProvider(Color(0xFFA1A2A8)) else ColorProvider(Color(0xFF787980))
      }
      CalendarDayStatus.NONE -> {
         // For an empty day, the weekend color wins over the color type.
         if (isWeekend) {
            ColorProvider(Color(0xFFD8D8D8))
         } else if (colorType == WidgetColorType.BLACK) {
            ColorProvider(Color(0xFFAEAEAE))
         } else {
            ColorProvider(Color(0xFF787980))
         }
      }
   }

   /**
    * Filled days share one color per color type. For an empty day, isToday wins over isDimmed,
    * which wins over the color type, and today reuses primaryText.
    */
   fun weeklyDayText(
      colorType: WidgetColorType,
      isToday: Boolean,
      status: WeekDayStatus,
      isDimmed: Boolean = false,
   ): ColorProvider = when (status) {
      WeekDayStatus.COMPLETE,
      WeekDayStatus.PARTIAL,
      -> if (colorType == WidgetColorType.BLACK) {
         ColorProvider(Color(0xFF212123))
      } else {
         ColorProvider(Color.White)
      }

      WeekDayStatus.NONE -> if (isToday) {
         primaryText(colorType)
      } else if (isDimmed) {
         ColorProvider(Color(0xFFD8D8D8))
      } else if (colorType == WidgetColorType.BLACK) {
         ColorProvider(Color(0xFF606166))
      } else {
         ColorProvider(Color(0xFFCFCFD4))
      }
   }

   fun weeklySecondaryText(): ColorProvider = ColorProvider(Color(0xFF9C9C9C))

   /**
    * Returns a drawable resource id for the day's backdrop, one for each status and color type
    * pair, six in all.
    */
   fun weeklyBackgroundDrawable(
      colorType: WidgetColorType,
      status: WeekDayStatus,
   ): Int = when (status) {
      WeekDayStatus.COMPLETE -> if (colorType == WidgetColorType.BLACK) {
         R.drawable.widget_weekly_complete_background_dark
      } else {
         R.drawable.widget_weekly_complete_background
      }

      WeekDayStatus.PARTIAL -> if (colorType == WidgetColorType.BLACK) {
         R.drawable.widget_weekly_partitial_background_dark
      } else {
         R.drawable.widget_weekly_partitial_background
      }

      WeekDayStatus.NONE -> if (colorType == WidgetColorType.BLACK) {
         R.drawable.widget_weekly_normal_background_dark
      } else {
         R.drawable.widget_weekly_normal_background
      }
   }

   fun calendarComplete(): ColorProvider = ColorProvider(Color(0xFFFCD200))

   fun calendarPartial(): ColorProvider = ColorProvider(Color(0xFFFFF2B2))

   /**
    * Uses the same three colors, checked in the same order, as an empty day in calendarDayText, so
    * header labels match the empty days beneath them.
    */
   fun calendarHeaderText(colorType: WidgetColorType, isWeekend: Boolean): ColorProvider = if (isWeekend) {
      ColorProvider(Color(0xFFD8D8D8))
   } else if (colorType == WidgetColorType.BLACK) {
      ColorProvider(Color(0xFFAEAEAE))
   } else {
      ColorProvider(Color(0xFF787980))
   }

   fun streakTitleText(): ColorProvider = ColorProvider(Color(0xFF9A9BA1))

   fun attendanceCaptionText(colorType: WidgetColorType): ColorProvider =
      ColorProvider(Color(if (colorType == WidgetColorType.BLACK) 0xFFAEAEAE else 0xFF67686E))

   fun checkListCheckedTextColor(colorType: WidgetColorType): Color = if (colorType == WidgetColorType.BLACK) {
      Color(0xFF7A7A7A)
   } else {
      Color(0xFFA1A2A8)
   }

   fun checkListSecondaryTextColor(colorType: WidgetColorType): Color = if (colorType == WidgetColorType.BLACK) {
      Color(0xFF9C9C9C)
   } else {
      Color(0xFF878991)
   }

   /**
    * @param opacity
    * 투명도. (0~255) 값이 0이면 투명.
    * */
   fun backgroundDrawable(colorType: WidgetColorType, opacity: Int): Int {
      return if (colorType == WidgetColorType.BLACK) {
         // 255 * 2 / 3 is integer math giving 170. So 255 is opaque, 171–254 picks _75, 81–170
         // picks _50, 1–80 picks _25, and 0 or below picks _0. For example, 200 gives _75, 128
         // gives _50 and 40 gives _25. Values above 255 also fall into _75.
         when {
            opacity == 255 -> R.drawable.shape_black
            opacity > (255 * 2 / 3) -> R.drawable.shape_black_75
            opacity > 80 -> R.drawable.shape_black_50
            opacity > 0 -> R.drawable.shape_black_25
            else -> R.drawable.shape_black_0
         }
      } else {
         // Same thresholds as the black branch, with the white shapes.
         when {
            opacity == 255 -> R.drawable.shape_white
            opacity > (255 * 2 / 3) -> R.drawable.shape_white_75
            opacity > 80 -> R.drawable.shape_white_50
            opacity > 0 -> R.drawable.shape_white_25
            else -> R.drawable.shape_white_0
         }
      }
   }

   /**
    * White text on the black theme and dark gray otherwise; weeklyDayText reuses it for today.
    */
   fun primaryText(colorType: WidgetColorType): ColorProvider = if (colorType == WidgetColorType.BLACK) {
      ColorProvider(Color.White)
   } else {
      ColorProvider(Color(0xFF3B3D4A))
   }

   fun secondaryText(colorType: WidgetColorType): ColorProvider =
      ColorProvider(if (colorType == WidgetColorType.BLACK) Color(0xFF7A7A7A) else Color(0xFFA1A2A8))

   /**
    * Built from the Color helpers above, so the ColorProvider and raw Color forms cannot differ.
    */
   fun checkListSecondaryText(colorType: WidgetColorType): ColorProvider =
      ColorProvider(checkListSecondaryTextColor(colorType))

   fun checkListCheckedText(colorType: WidgetColorType): ColorProvider =
      ColorProvider(checkListCheckedTextColor(colorType))
}
