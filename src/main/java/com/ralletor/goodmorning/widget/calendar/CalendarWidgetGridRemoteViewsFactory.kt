/*
 * Supplies the cells of a home-screen calendar widget's grid, one factory per widget id taken from
 * the intent. setData runs on creation and on every data change. It builds the current month as
 * yyyy-MM-dd strings with leading blanks, along with the completed and partially completed date
 * sets for the widget's routine, and stores them in maps keyed by appWidgetId. getViewAt then
 * renders one cell from those maps. It re-reads preferences for the theme color and for
 * availableWidget, which gates the completion highlights.
 */
package com.ralletor.goodmorning.widget.calendar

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
import com.ralletor.goodmorning.widget.getCompletedRoutineDates
import com.ralletor.goodmorning.widget.getPartiallyCompletedRoutineDates
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class CalendarWidgetGridRemoteViewsFactory(
    private val context: Context, intent: Intent
) : RemoteViewsService.RemoteViewsFactory {
    /**
     * This holds the routine id from the most recent setData call, or null when the widget has
     * none.
     */
    var routineId: String? = null
    private val widgetDates: MutableMap<Int, List<String>> =
        mutableMapOf<Int, List<String>>()
    private val widgetCompletedDays: MutableMap<Int, HashSet<String>> =
        mutableMapOf<Int, HashSet<String>>()

    private val widgetPartiallyCompleteDays: MutableMap<Int, HashSet<String>> =
        mutableMapOf<Int, HashSet<String>>()

    val appWidgetId: Int

    init {
        // This is -1 when the intent carries no widget id extra.
        appWidgetId = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            -1
        )
    }

    private fun setData() {
        val routineId =
            WidgetData.fromPreferences(context, appWidgetId).routineId
        this.routineId = routineId
        // With no routine, the maps keep whatever an earlier call stored. On the first call that
        // means no entry, so getCount is 0.
        if (routineId == null) return

        val currentMonthDates: MutableList<String> =
            mutableListOf()
        val completedDays = HashSet<String>()
        val partiallyCompleteDays = HashSet<String>()
        // The maps get these collections before they are filled, so the filled lists are the ones
        // that getCount and getViewAt read.
        widgetDates[appWidgetId] = currentMonthDates
        widgetCompletedDays[appWidgetId] = completedDays
        widgetPartiallyCompleteDays[appWidgetId] = partiallyCompleteDays

        val calendar = Calendar.getInstance()
        calendar[Calendar.DAY_OF_MONTH] = 1
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

        // 現在の月の日付をリストに生成
        val maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
        // Starting from day 1, this emits one formatted date per day of the current month. A
        // 30-day month gives 30 entries.
        for (i in 1..maxDays) {
            currentMonthDates.add(dateFormat.format(calendar.time))
            calendar.add(Calendar.DATE, 1) // 次の日へ進む
        }
        val routinesData =
            WidgetRoutineSharedPreferencesManager.getRoutineData(context)
        val isPremium = routinesData.availableWidget

        val completeDate = getCompletedRoutineDates(routineId, context = context)
        val partiallyCompleteDate = getPartiallyCompletedRoutineDates(
            routineId = routineId,
            context = context
        )

        completedDays.addAll(completeDate)
        partiallyCompleteDays.addAll(partiallyCompleteDate)

        val calendarData = Calendar.getInstance()
        calendarData[Calendar.DAY_OF_MONTH] = 1
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). If day 1 is a Tuesday (3), two blanks
        // are inserted at the front, so position % 7 matches the weekday column.
        val firstDayOfWeek = calendarData[Calendar.DAY_OF_WEEK]
        // 1=日曜日, 2=月曜日, ..., 7=土曜日
        for (i in 1..<firstDayOfWeek) {
            currentMonthDates.add(0, "") // 月初の前に空の日付を追加
        }
        if (isPremium) {
            widgetDates[appWidgetId] = currentMonthDates
            widgetCompletedDays[appWidgetId] = completedDays
            widgetPartiallyCompleteDays[appWidgetId] = partiallyCompleteDays
        }
    }

    override fun onCreate() {
        setData()
    }

    override fun onDataSetChanged() {
        setData()
    }

    override fun onDestroy() {
    }

    /**
     * This returns 0 when setData has stored nothing for this widget id.
     */
    override fun getCount(): Int {
        val dateList = widgetDates[appWidgetId] ?: emptyList()
        return dateList.size
    }

    override fun getViewAt(position: Int): RemoteViews {
        val remoteViews = RemoteViews(context.packageName, R.layout.calendar_day_item)
        remoteViews.setInt(R.id.calendar_background, "setBackgroundColor", Color.TRANSPARENT)

        val dateList = widgetDates[appWidgetId] ?: emptyList()
        val completedDays = widgetCompletedDays[appWidgetId] ?: HashSet()
        val partiallyCompleteDays = widgetPartiallyCompleteDays[appWidgetId] ?: HashSet()
        // Preferences are read on every cell, so changes to color or availableWidget show on the
        // next render.
        val routinesData =
            WidgetRoutineSharedPreferencesManager.getRoutineData(context)
        val isPremium = routinesData.availableWidget
        // Positions past the list get a blank cell with a transparent background.
        if (position >= dateList.size) {
            return remoteViews
        }
        val widgetData =
            WidgetData.fromPreferences(context, appWidgetId)
        val color = widgetData.color

        val widgetColor = WidgetColor.getThemeColor(color)
        val date = dateList[position]
        if (date.isNotEmpty()) {
            val column = position % 7 // カレンダーの曜日の列 (0=日, 6=土)
            // The lookup key is the full yyyy-MM-dd string as produced in setData, matched
            // directly against the completion sets.
            val rawDate = date.padStart(2, '0')

            // The last date segment is shown without leading zeros, for example "07" becomes 7.
            val dayInt = date.split("-").last().toInt()
            remoteViews.setTextViewText(R.id.day_text, dayInt.toString())



            // Highlights appear only when availableWidget is true, and completed takes precedence
            // over partial. Other days are colored by column, with 0 and 6 as weekend.
            if (completedDays.contains(rawDate) && isPremium) {
                remoteViews.setInt(
                    R.id.day_text,
                    "setBackgroundResource",
                    R.drawable.widget_calendar_complete_background
                )
                remoteViews.setInt(
                    R.id.day_text,
                    "setTextColor",
                    widgetColor.calendarCompleteTextColor
                )
            } else if (partiallyCompleteDays.contains(rawDate) && isPremium) {
                remoteViews.setInt(
                    R.id.day_text,
                    "setBackgroundResource",
                    R.drawable.widget_calendar_partitial_background
                )
                remoteViews.setInt(
                    R.id.day_text,
                    "setTextColor",
                    widgetColor.calendarPartiallyCompleteTextColor
                )
            } else {
                if (column == 0 || column == 6) {
                    remoteViews.setInt(
                        R.id.day_text,
                        "setTextColor",
                        widgetColor.calendarHolidayTextColor
                    )
                } else {
                    remoteViews.setInt(
                        R.id.day_text,
                        "setTextColor",
                        widgetColor.calendarNormalTextColor
                    )
                }
            }
        } else {
            // Padding cells before day 1 get empty text.
            remoteViews.setTextViewText(R.id.day_text, "")
        }

        return remoteViews
    }

    /**
     * The placeholder cell shown while rows load uses the same layout with a transparent
     * background.
     */
    override fun getLoadingView(): RemoteViews? {
        return RemoteViews(context.packageName, R.layout.calendar_day_item).apply {
            setInt(R.id.calendar_background, "setBackgroundColor", Color.TRANSPARENT)
        }
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Ids equal positions, and each position always maps to the same day within a given month's
     * list.
     */
    override fun hasStableIds(): Boolean {
        return true
    }
}
