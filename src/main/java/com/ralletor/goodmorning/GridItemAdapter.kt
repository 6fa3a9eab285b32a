/*
 * Binds two parallel lists, routine titles and their start texts, to the rows of a list or grid,
 * one row per title, and tints each row from a theme color and an alpha. getView asks
 * WidgetColor.getThemeColor(selectedColor) for the text and inner background colors, swaps in the
 * stored alpha, and paints the row's background drawable. Each setter stores its new value and
 * calls notifyDataSetChanged so that visible rows are redrawn with the new state.
 */
package com.ralletor.goodmorning

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import com.ralletor.goodmorning.widget.WidgetColor

/**
 * titles and startTimes are read with the same index, so startTimes needs at least as many entries
 * as titles; opacity is used as the row background's alpha.
 */
class GridItemAdapter(
    private val context: Context,
    private val titles: List<String>,
    private val startTimes: List<String>,
    opacity: Int,
    _selectedColor: Int,
    _systemMode: Boolean,
    private val widgetLayout: Int = R.layout.list_item
) : BaseAdapter() {

    private var tranparency = opacity
    private var selectedColor = _selectedColor
    private var systemMode = _systemMode

    override fun getCount(): Int {
        return titles.size
    }

    override fun getItem(position: Int): Any {
        return titles[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row is reused as-is, so every row layout passed as widgetLayout must contain
        // itemLayout, title and start_time.
        val view = convertView ?: LayoutInflater.from(context).inflate(widgetLayout, parent, false)

        val itemLayout = view.findViewById<LinearLayout>(R.id.itemLayout)
        val title = view.findViewById<TextView>(R.id.title)
        val startTime = view.findViewById<TextView>(R.id.start_time)

        // itemLayout의 배경 색상 변경
        val background = itemLayout.background
        val themeColor = WidgetColor.getThemeColor(selectedColor)
        val textColor = themeColor.textColor
        val innerBackgroundColor = themeColor.innerBackgroundColor

        // The theme color's own alpha is dropped: with a white inner background and tranparency
        // 127, the row gets 0x7FFFFFFF.
        val color = Color.argb(
            tranparency,
            Color.red(innerBackgroundColor),
            Color.green(innerBackgroundColor),
            Color.blue(innerBackgroundColor)
        )

        // Only the current state of a StateListDrawable is tinted; other drawable types keep their
        // color.
        when (background) {
            is GradientDrawable -> {
                background.setColor(color)
            }

            is StateListDrawable -> {
                val currentColor = background.current
                if (currentColor is GradientDrawable) {
                    currentColor.setColor(color)
                }
            }
        }

        title.setTextColor(textColor)
        startTime.setTextColor(textColor)

        // 텍스트 설정
        title.text = titles[position]
        startTime.text = startTimes[position]

        return view
    }

    fun setColor(color: Int) {
        selectedColor = color
        notifyDataSetChanged()
    }

    fun setSystemMode(value: Boolean) {
        systemMode = value
        notifyDataSetChanged()
    }

    fun setTransparency(value: Int) {
        tranparency = value
        notifyDataSetChanged()
    }
}
