/*
 * Binds WidgetModalItemModel entries to rows that show a name beside a radio button. The selection
 * lives in the hosting ListView, not in the adapter: each bind reads the ListView's
 * checkedItemPosition, so the parent must be a ListView or the cast throws.
 */
package com.ralletor.goodmorning.widget

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import com.ralletor.goodmorning.R
import com.ralletor.goodmorning.model.widget.WidgetModalItemModel

class CustomSingleChoiceAdapter(
    context: Context,
    private val items: List<WidgetModalItemModel>
) : BaseAdapter() {

    private val inflater = LayoutInflater.from(context)

    override fun getCount(): Int = items.size
    override fun getItem(position: Int): Any = items[position]
    /**
     * The position doubles as the id, so an id follows the slot, not the item, when the list
     * changes.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Recycled rows are reused, so the text and the check state below are rewritten on every
        // bind.
        val view = convertView ?: inflater.inflate(R.layout.widget_select_item, parent, false)

        val radioButton = view.findViewById<RadioButton>(R.id.widget_select_item_radio_button)
        val textView = view.findViewById<TextView>(R.id.widget_select_item_text)

        textView.text = items[position].name

        // 체크 상태 반영
        radioButton.isChecked = (position == (parent as ListView).checkedItemPosition)
        // Replaced on every bind, whatever the inflated row carried, so each row fills the list
        // width and wraps its content height.
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        return view
    }
}
