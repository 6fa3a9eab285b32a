/*
 * Fills a grid with one cell per day name from getDaysOfWeek and styles each cell from one
 * routine's logs for this week. Each getView call rereads the stored routine data, keeps this
 * week's logs, and builds two index lists with getWeeklyWidgetDayIndex. The cell position is
 * matched against those lists and against getMondayFirstDayOfWeek to choose its text colour and
 * background drawable. Inflated cells are reused through a ViewHolder kept in the view tag.
 */
package com.ralletor.goodmorning.widget.weekly

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.ralletor.goodmorning.R
import com.ralletor.goodmorning.widget.WidgetColor
import com.ralletor.goodmorning.widget.WidgetRoutineSharedPreferencesManager
import com.ralletor.goodmorning.widget.getDaysOfWeek
import com.ralletor.goodmorning.widget.getMondayFirstDayOfWeek
import com.ralletor.goodmorning.widget.getThisWeekLogs
import com.ralletor.goodmorning.widget.getWeeklyWidgetDayIndex

/**
 * selectedColor chooses the theme palette, and its equality with Color.WHITE chooses between the
 * light and dark drawable sets.
 */
class WeeklyWidgetGridItemAdapter(
    private val context: Context,
    private val selectedColor: Int,
    private val routineId: String
) : BaseAdapter() {

    override fun getCount(): Int = getDaysOfWeek().size

    override fun getItem(position: Int): Any = getDaysOfWeek()[position]

    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * 요일 그리드의 각 항목 뷰를 생성하고 설정합니다.
     *
     * @param position 항목의 위치.
     * @param convertView 재사용할 기존 뷰.
     * @param parent 부모 뷰.
     * @return 해당 위치의 요일 항목 뷰.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Every call repeats these lookups, so each cell shows the preferences as they are when it
        // is bound.
        val themeColor = WidgetColor.getThemeColor(selectedColor)
        val allRoutineLogs = WidgetRoutineSharedPreferencesManager.getRoutineData(context).logData
        val currentWeekRoutineLogs = getThisWeekLogs(allRoutineLogs)
        // Argument 2 fills the completed list and 1 fills the partial list. Both are compared with
        // position, so the helper's indices must follow the order of getDaysOfWeek.
        val completedIndexList: List<Int> =
            getWeeklyWidgetDayIndex(routineId, currentWeekRoutineLogs, 2)
        val partiallyCompletedIndexList: List<Int> =
            getWeeklyWidgetDayIndex(routineId, currentWeekRoutineLogs, 1)

        val isCompletedDay = completedIndexList.contains(position)
        val isPartiallyCompletedDay = partiallyCompletedIndexList.contains(position)
        // A reused view already holds its ViewHolder in the tag, so only a newly inflated view
        // needs findViewById.
        var view = convertView
        val holder: ViewHolder
        if (view == null) {
            view = LayoutInflater.from(context)
                .inflate(R.layout.weekly_day_item, parent, false)
            val textView = view.findViewById<TextView>(R.id.day_text)
            holder = ViewHolder(textView)
            view.tag = holder
        } else {
            holder = view.tag as ViewHolder
        }

        view.setBackgroundColor(Color.TRANSPARENT) // 배경 제거
        holder.textView.text = getDaysOfWeek()[position]
        // Colour and background are reset first because a reused view may still carry another
        // day's completed styling.
        holder.textView.setTextColor(themeColor.weeklyNonCompleteTextColor) // 기본 색상 설정

        // The white theme uses the light drawable and every other color uses the dark one.
        if (selectedColor == Color.WHITE) {
            holder.textView.setBackgroundResource(R.drawable.widget_weekly_normal_background)
        } else {
            holder.textView.setBackgroundResource(R.drawable.widget_weekly_normal_background_dark)
        }


        if (position == getMondayFirstDayOfWeek()) {
            holder.textView.setTextColor(themeColor.weeklyTodayTextColor) // 오늘 요일 강조
        }
        // 요일 완료 여부에 따라 스타일 적용
        if (isCompletedDay) {
            holder.textView.setTextColor(themeColor.weeklyCompleteTextColor) // 완료
            if (selectedColor == Color.WHITE) {
                holder.textView.setBackgroundResource(R.drawable.widget_weekly_complete_background)
            } else {
                holder.textView.setBackgroundResource(R.drawable.widget_weekly_complete_background_dark)
            }
        }

        // This check runs after the completed check and is not an else branch, so a position found
        // in both lists ends up with partial styling.
        if (isPartiallyCompletedDay) {
            holder.textView.setTextColor(themeColor.weeklyCompleteTextColor) // 부분 완료
            if (selectedColor == Color.WHITE) {
                holder.textView.setBackgroundResource(R.drawable.widget_weekly_partitial_background)
            } else {
                holder.textView.setBackgroundResource(R.drawable.widget_weekly_partitial_background_dark)
            }
        }
        return view
    }

    /**
     * ViewHolder 패턴을 사용하여 뷰 찾기를 최적화합니다.
     * @param textView 요일 텍스트를 표시하는 TextView.
     */
    private class ViewHolder(val textView: TextView)
}
