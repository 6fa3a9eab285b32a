/*
 * Backs the calendar grid in the in-app widget preview. At construction, the raw yyyy-MM-dd date
 * strings become day-number strings, preceded by blank cells so that day 1 sits under its weekday
 * in a Sunday-first, seven-column grid. getView then colors each cell: first by the completed and
 * partially completed date sets, then by whether it is a weekend column.
 */
package com.ralletor.goodmorning.widget.calendar

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.ralletor.goodmorning.R
import com.ralletor.goodmorning.widget.WidgetColor
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class CalendarGridItemAdapter(
    private val context: Context,
    dates: List<String>,
    private val completedDays: HashSet<String>, // チェックを付けたい日のセット
    private val partiallyCompleteDays: HashSet<String>,
    private val selectedColor: Int,
    private val transparency: Int,
    private val routineId: String
) : BaseAdapter() {

    /**
     * The grid is built once here, so a new adapter is needed whenever the dates change.
     */
    private val dates: List<String> = generateCalendarGrid(dates)

    private fun generateCalendarGrid(rawDates: List<String>): List<String> {
        val paddedDates = mutableListOf<String>()

        // フォーマットの指定
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

        // rawDateのみを抽出してソート済みのList<Date>を作成
        val dateSet = rawDates
            .mapNotNull { dateFormat.parse(it) }
            .sorted()

        val calendar = Calendar.getInstance().apply {
            // first() throws on an empty list, so rawDates must hold at least one date. The
            // calendar is then moved to day 1 of the earliest date's month.
            time = dateSet.first()
            set(Calendar.DAY_OF_MONTH, 1) // 初日
        }

        // 曜日の列数 (1=日曜, 2=月曜, 3=火曜, 4=水曜, 5=木曜, 6=金曜, 7=土曜)
        val firstDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1

        // 月初の曜日に合わせて空白を追加
        for (i in 0 until firstDayOfWeek) {
            paddedDates.add("") // 空白を追加
        }

        // 存在する日付をカレンダーの位置に追加
        val filteredDates = dateSet.map {
            // The same calendar is reused here, which is fine because the weekday of day 1 has
            // already been read. Each date becomes its unpadded day number, for example
            // "yyyy-MM-07" becomes "7".
            calendar.time = it
            val day = calendar.get(Calendar.DAY_OF_MONTH)
            day.toString()
        }

        paddedDates.addAll(filteredDates)

        return paddedDates
    }

    override fun getCount(): Int = dates.size

    override fun getItem(position: Int): Any = dates[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val widgetColor = WidgetColor.getThemeColor(selectedColor)
        val view: View
        val viewHolder: ViewHolder
        // Recycled views carry their holder in the tag, so the TextView lookup only happens on
        // first inflation.
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.calendar_day_item, parent, false)
            val textView = view.findViewById<TextView>(R.id.day_text)
            viewHolder = ViewHolder(textView)
            view.tag = viewHolder
        } else {
            view = convertView
            viewHolder = convertView.tag as ViewHolder
        }
        // Backgrounds are cleared on every bind because a recycled cell may still show the
        // highlight from its previous position.
        view.setBackgroundColor(Color.TRANSPARENT)
        viewHolder.textView.background = null
        val day = dates[position]
        viewHolder.textView.text = if (day != "") day.toInt().toString() else day
        if (day.isNotEmpty()) {
            val column = position % 7
            // The lookup key uses today's year and month plus the zero-padded cell day. For
            // example, cell "7" becomes "yyyy-MM-07" of the current month, so the sets are always
            // matched against the current month.
            val month = SimpleDateFormat("yyyy-MM-", Locale.getDefault()).format(Date())
            val rawDate = month + day.padStart(2, '0')
            // Completed takes precedence over partially completed. Cells with neither are colored
            // by column, with 0 and 6 as weekend.
            if (completedDays.contains(rawDate)) {
                viewHolder.textView.setBackgroundResource(R.drawable.widget_calendar_complete_background)
                viewHolder.textView.setTextColor(widgetColor.calendarCompleteTextColor)
            } else if (partiallyCompleteDays.contains(rawDate)) {
                viewHolder.textView.setBackgroundResource(R.drawable.widget_calendar_partitial_background)
                viewHolder.textView.setTextColor(widgetColor.calendarPartiallyCompleteTextColor)
            } else {
                if (column == 0 || column == 6) {
                    viewHolder.textView.setTextColor(widgetColor.calendarHolidayTextColor)
                } else {
                    viewHolder.textView.setTextColor(widgetColor.calendarNormalTextColor)
                }
            }
        }
        return view
    }

    private class ViewHolder(val textView: TextView)

}
