/*
 * Fills an already inflated widget preview view so it shows the routine and color chosen in
 * settings. update turns the selected index into a title and then picks one updater by WidgetType.
 * Each updater looks up its views by id, hides the initial placeholder text, sets the title, and
 * takes text colors from WidgetColor.getThemeColor(selectedColor). The calendar, weekly and streak
 * updaters also read the stored routine data from WidgetRoutineSharedPreferencesManager. They use
 * selectedRoutineIndex to index its parallel lists, where -1 means no routine is selected.
 */
package com.ralletor.goodmorning.widget

import android.content.Context
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import com.ralletor.goodmorning.R
import com.ralletor.goodmorning.model.widget.WidgetType
import com.ralletor.goodmorning.widget.calendar.CalendarGridItemAdapter
import com.ralletor.goodmorning.widget.weekly.WeeklyWidgetGridItemAdapter

/**
 * ウィジェットプレビューの更新を行うクラス
 * ウィジェットデータを受け取って、表示を更新する
 */
class WidgetPreviewUpdater(
    private val context: Context,
    private val selectedRoutineIndex: Int,
    private val arrTitles: List<String>,
    private val selectedColor: Int,
    private val transparency: Int
) {

    fun update(widgetView: View, widgetType: WidgetType) {
        val routineTitleCount = arrTitles.size
        // 選択されたルーティーンタイトルを取得
        val selectedRoutineTitle = if (selectedRoutineIndex in 0..<routineTitleCount) {
            if (selectedRoutineIndex == -1) {
                ""
            } else {
                arrTitles[selectedRoutineIndex]
            }
        } else {
            context.getString(R.string.widget_routine_non_select) // デフォルトのタイトル
        }

        // Any WidgetType other than CALENDAR, WEEK and STREAK_DAY goes to updateDefaultWidget,
        // which writes into the weekly title view ids.
        when (widgetType) {
            WidgetType.CALENDAR -> updateCalendarWidget(widgetView, selectedRoutineTitle, context)
            WidgetType.WEEK -> updateWeeklyWidget(widgetView, selectedRoutineTitle, context)
            WidgetType.STREAK_DAY -> updateStreakWidget(
                widgetView,
                selectedRoutineTitle,
                context,
                selectedRoutineIndex
            )

            else -> updateDefaultWidget(widgetView, selectedRoutineTitle)
        }
    }

    /**
     * The theme colors come from the class property, while the adapter receives the selectedColor
     * parameter, which defaults to that same property.
     */
    private fun updateCalendarWidget(
        widgetView: View,
        routineTitle: String,
        context: Context,
        selectedColor: Int = this.selectedColor
    ) {

        val widgetColor = WidgetColor.getThemeColor(this.selectedColor)
        val textColor = widgetColor.textColor

        val textCalendar = widgetView.findViewById<TextView>(R.id.calendar_widget_title)
        val calendarGrid = widgetView.findViewById<GridView>(R.id.calendar_grid)
        val initialView = widgetView.findViewById<TextView>(R.id.calendar_widget_initial_title)
        val dayHeaderTexts = listOf<TextView?>(
            widgetView.findViewById<TextView>(R.id.calendar_sun),
            widgetView.findViewById(R.id.calendar_mon),
            widgetView.findViewById(R.id.calendar_tue),
            widgetView.findViewById(R.id.calendar_wed),
            widgetView.findViewById(R.id.calendar_thu),
            widgetView.findViewById(R.id.calendar_fri),
            widgetView.findViewById(R.id.calendar_sat),
        )

        textCalendar?.text = routineTitle
        textCalendar?.setTextColor(textColor)

        val routineDatas =
            WidgetRoutineSharedPreferencesManager.getRoutineData(context)
        val routineIds = routineDatas.routineIdList
        // An index of -1 gives an empty routine id. Any other index must exist in routineIdList,
        // or the lookup throws.
        val selectedRoutineId = if (selectedRoutineIndex == -1) {
            ""
        } else {
            routineIds[selectedRoutineIndex]
        }
        // The raw month dates and the two completion sets go to CalendarGridItemAdapter, which
        // turns them into padded day cells.
        val calendarDate = CalendarUtils.generateCalendarDates()
        val completeDates =
            getCompletedRoutineDates(routineId = selectedRoutineId, context = context)
        val partiallyCompleteDates = getPartiallyCompletedRoutineDates(
            routineId = selectedRoutineId,
            context = context
        )
        val normalDayTextColor = widgetColor.calendarNormalTextColor
        val holidayTextColor = widgetColor.calendarHolidayTextColor


        // calendarGrid is used without a null check, so the inflated layout must contain
        // R.id.calendar_grid.
        calendarGrid.adapter = CalendarGridItemAdapter(
            context = context,
            dates = calendarDate,
            completedDays = completeDates,
            partiallyCompleteDays = partiallyCompleteDates,
            selectedColor = selectedColor,
            transparency = transparency,
            routineId = selectedRoutineId
        )
        initialView?.visibility = View.GONE

        // The header runs Sunday to Saturday, so the first and last entries get the holiday color.
        // This matches the adapter's coloring of grid columns 0 and 6.
        dayHeaderTexts[0]?.setTextColor(holidayTextColor)
        dayHeaderTexts[1]?.setTextColor(normalDayTextColor)
        dayHeaderTexts[2]?.setTextColor(normalDayTextColor)
        dayHeaderTexts[3]?.setTextColor(normalDayTextColor)
        dayHeaderTexts[4]?.setTextColor(normalDayTextColor)
        dayHeaderTexts[5]?.setTextColor(normalDayTextColor)
        dayHeaderTexts[6]?.setTextColor(holidayTextColor)
    }

    private fun updateDefaultWidget(
        widgetView: View,
        routineTitle: String
    ) {
        val themeWidget = WidgetColor.getThemeColor(this.selectedColor)
        val textColor = themeWidget.textColor

        val textDefault = widgetView.findViewById<TextView>(R.id.weekly_widget_title)
        val initialView = widgetView.findViewById<TextView>(R.id.weekly_widget_initial_title)

        initialView?.visibility = View.GONE
        textDefault?.text = routineTitle
        textDefault?.setTextColor(textColor)
    }

    private fun updateStreakWidget(
        widgetView: View,
        routineTitle: String,
        context: Context,
        selectedIndex: Int,
    ) {
        val themeWidget = WidgetColor.getThemeColor(this.selectedColor)
        val streakText = widgetView.findViewById<TextView>(R.id.streak_widget_streak)
        val titleText = widgetView.findViewById<TextView>(R.id.streak_widget_title)
        val streakImage = widgetView.findViewById<ImageView>(R.id.widget_streak_image)
        val initialView = widgetView.findViewById<TextView>(R.id.streak_widget_initial_title)

        val routineData =
            WidgetRoutineSharedPreferencesManager.getRoutineData(context)
        val streakCount = routineData.routineStreakCountList
        // A value that is not numeric falls back to 0. For example, "12" shows "Day 12" and "abc"
        // shows "Day 0". The same count drives both the image and the text.
        val streakCountInt = if (selectedIndex == -1) {
            0
        } else {
            streakCount[selectedIndex].toIntOrNull() ?: 0
        }

        val layout = Layout()
        layout.setStreakWidgetPreviewDrawableImage(streakImage, streakCountInt)
        titleText?.text = routineTitle
        streakText?.text = "Day $streakCountInt"
        streakText?.setTextColor(themeWidget.streakNumberTextColor)
        titleText?.setTextColor(themeWidget.streakTitleTextColor)
        initialView?.visibility = View.GONE
    }

    private fun updateWeeklyWidget(widgetView: View, routineTitle: String, context: Context) {
        val themeWidget = WidgetColor.getThemeColor(this.selectedColor)
        val titleText = widgetView.findViewById<TextView>(R.id.weekly_widget_title)
        val timeText = widgetView.findViewById<TextView>(R.id.weekly_widget_time)
        val initialView = widgetView.findViewById<TextView>(R.id.weekly_widget_initial_title)
        val weeklyGrid = widgetView.findViewById<GridView>(R.id.widget_weekly_grid)

        val routineData = WidgetRoutineSharedPreferencesManager.getRoutineData(context)
        val routineIds = routineData.routineIdList
        // The id and the time come from parallel lists at the same index. With -1, both become
        // empty strings.
        val selectedRoutineId = if (selectedRoutineIndex == -1) {
            ""
        } else {
            routineIds[selectedRoutineIndex]
        }
        val routineTime = routineData.routineTimeList
        val selectedRoutineTime = if (selectedRoutineIndex == -1) {
            ""
        } else {
            routineTime[selectedRoutineIndex]
        }
        initialView?.visibility = View.GONE
        titleText?.text = routineTitle
        timeText?.text = selectedRoutineTime


        titleText?.setTextColor(themeWidget.weeklyTitleTextColor)
        timeText?.setTextColor(themeWidget.weeklyTimeTextColor)

        // weeklyGrid has no null check, and this adapter is given the color and routine id but not
        // the transparency.
        weeklyGrid.adapter = WeeklyWidgetGridItemAdapter(
            context = context,
            selectedColor = selectedColor,
            routineId = selectedRoutineId
        )
    }
}
