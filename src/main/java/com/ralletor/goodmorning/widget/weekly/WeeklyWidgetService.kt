/*
 * Supplies a home-screen collection widget with one item per day name, styled by how much of a
 * stored routine was done on each day of this week. The service gives each widget a factory tied
 * to the app widget id taken from the intent. onCreate loads the day names once, and both onCreate
 * and onDataSetChanged rebuild the completed and partial index lists for the routine chosen for
 * that widget. getViewAt then reads the widget's colour for each item and applies those lists.
 * onCreate must run before getViewAt, which dereferences daysOfWeek with !!.
 */
package com.ralletor.goodmorning.widget.weekly

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.ralletor.goodmorning.R
import com.ralletor.goodmorning.widget.WidgetColor
import com.ralletor.goodmorning.widget.WidgetData
import com.ralletor.goodmorning.widget.WidgetRoutineSharedPreferencesManager
import com.ralletor.goodmorning.widget.getDaysOfWeek
import com.ralletor.goodmorning.widget.getMondayFirstDayOfWeek
import com.ralletor.goodmorning.widget.getThisWeekLogs
import com.ralletor.goodmorning.widget.getWeeklyWidgetDayIndex

class WeeklyWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return WeeklyWidgetFactory(applicationContext, intent)
    }

    inner class WeeklyWidgetFactory(private val context: Context, intent: Intent) :
        RemoteViewsFactory {
        /**
         * If the extra is missing this is -1, and that value is passed unchanged to
         * WidgetData.fromPreferences.
         */
        val appWidgetId: Int = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            -1
        )
        var routineId: String? = null

        /**
         * These stay null until onCreate runs. While they are null, getCount returns 0 and the
         * lists are read with safe calls.
         */
        private var daysOfWeek: List<String>? = null
        private var completedIndexList: List<Int>? = null
        private var partiallyCompletedIndexList: List<Int>? = null

        override fun onCreate() {
            daysOfWeek = getDaysOfWeek()
            loadRoutineData()
        }

        override fun onDataSetChanged() {
            loadRoutineData()
        }

        override fun onDestroy() {
        }

        override fun getCount(): Int = daysOfWeek?.size ?: 0

        /**
         * 리스트 아이템 뷰를 반환합니다.
         * 각 리스트 아이템의 배경 및 텍스트 스타일을 동적으로 설정합니다.
         *
         * @param position 아이템 위치
         * @return RemoteViews 객체
         */
        override fun getViewAt(position: Int): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.weekly_day_item)
            // The colour is reread from preferences for every item, but the index lists change
            // only in onCreate or onDataSetChanged.
            val selectedColor = WidgetData.fromPreferences(context, appWidgetId).color
            val text = daysOfWeek!![position]
            val themeColor = WidgetColor.getThemeColor(selectedColor)


            views.setTextViewText(R.id.day_text, text)
            views.setInt(R.id.weekly_background, "setBackgroundColor", Color.TRANSPARENT)
            // setMinimumHeight takes pixels, so this 20 is not scaled by screen density.
            views.setInt(R.id.day_text, "setMinimumHeight", 20)
            views.setTextColor(R.id.day_text, themeColor.weeklyNonCompleteTextColor) // 기본 색상 설정

            // When availableWidget is false, both completion branches are skipped and every day
            // gets the normal background.
            val availableWidget =
                WidgetRoutineSharedPreferencesManager.getRoutineData(context).availableWidget

            if(position == getMondayFirstDayOfWeek()){
                views.setTextColor(R.id.day_text, themeColor.weeklyTodayTextColor)
            }

            // These are else-if branches, unlike in the grid adapter, so a position found in both
            // lists gets completed styling.
            if (completedIndexList?.contains(position) == true && availableWidget) {
                // 요일이 완료된 경우
                views.setTextColor(R.id.day_text, themeColor.weeklyCompleteTextColor) // 완료일 때의 색상
                // takeIf keeps the light drawable id only when selectedColor equals Color.WHITE.
                // Otherwise it yields null and the elvis operator picks the dark drawable, so a
                // black theme gets widget_weekly_complete_background_dark.
                views.setInt(
                    R.id.day_text,
                    "setBackgroundResource",
                    R.drawable.widget_weekly_complete_background.takeIf { selectedColor == Color.WHITE }
                        ?: R.drawable.widget_weekly_complete_background_dark
                )
            } else if (partiallyCompletedIndexList?.contains(position) == true && availableWidget) {
                // 요일이 부분 완료된 경우
                views.setTextColor(R.id.day_text, themeColor.weeklyCompleteTextColor) // 부분 완료일 때의 색상
                views.setInt(
                    R.id.day_text,
                    "setBackgroundResource",
                    R.drawable.widget_weekly_partitial_background.takeIf { selectedColor == Color.WHITE }
                        ?: R.drawable.widget_weekly_partitial_background_dark
                )
            } else {
                // 완료되지 않은 일반적인 경우
                views.setInt(
                    R.id.day_text,
                    "setBackgroundResource",
                    R.drawable.widget_weekly_normal_background.takeIf { selectedColor == Color.WHITE }
                        ?: R.drawable.widget_weekly_normal_background_dark
                )
            }

            return views
        }


        /**
         * This view is shown while an item is being built. It uses the same layout with a
         * transparent background and no day text.
         */
        override fun getLoadingView(): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.weekly_day_item)
            views.setInt(R.id.weekly_background, "setBackgroundColor", Color.TRANSPARENT)
            return views
        }

        /**
         * Every item inflates weekly_day_item, so one view type is enough.
         */
        override fun getViewTypeCount(): Int = 1


        override fun getItemId(position: Int): Long = position.toLong()

        /**
         * Ids are positions, and daysOfWeek is set only in onCreate, so each position keeps the
         * same item.
         */
        override fun hasStableIds(): Boolean = true


        /**
         * 현재 루틴 데이터를 로드하고, 완료/부분 완료된 요일 인덱스 리스트를 업데이트합니다.
         */
        private fun loadRoutineData() {
            val data = WidgetData.fromPreferences(context, appWidgetId)
            routineId = data.routineId

            // For default_routine the log lookup is skipped and both lists are emptied, so no day
            // is shown as completed or partial.
            if (routineId != "default_routine") {
                val allRoutineLogs = WidgetRoutineSharedPreferencesManager.getRoutineData(context).logData
                val currentWeekRoutineLogs = getThisWeekLogs(allRoutineLogs)

                // These are the same calls as in the grid adapter: 2 builds the completed list and
                // 1 builds the partial list, both over this week's logs.
                completedIndexList =
                    getWeeklyWidgetDayIndex(routineId!!, currentWeekRoutineLogs, 2)
                partiallyCompletedIndexList =
                    getWeeklyWidgetDayIndex(routineId!!, currentWeekRoutineLogs, 1)
            } else {
                completedIndexList = emptyList()
                partiallyCompletedIndexList = emptyList()
            }
        }
    }
}
