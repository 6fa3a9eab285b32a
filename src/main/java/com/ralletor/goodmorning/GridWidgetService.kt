/*
 * Feeds rows to an app widget's grid, with one row per stored routine. onGetViewFactory reads the
 * widget id from the intent and hands it to a new factory. The factory fills its row list through
 * setData on onCreate and again on every onDataSetChanged; getCount and getViewAt read that list.
 * Each cell combines its row with that widget's color and opacity settings from "WidgetPrefs" and
 * carries a fill-in intent holding the routine id and the position.
 */
package com.ralletor.goodmorning

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.ralletor.goodmorning.widget.WidgetColor
import org.json.JSONException
import org.json.JSONObject

class GridWidgetService : RemoteViewsService() {
    companion object {
        private const val TAG = "WIDGETSERVICE"
    }

    /**
     * If the intent has no widget id extra, the id becomes INVALID_APPWIDGET_ID, and every
     * "WidgetPrefs" key built from it then misses and falls back to its default.
     */
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        val mAppWidgetId = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        )
        return GridRemoteViewsFactory(this, mAppWidgetId)

    }

    /**
     * Holds one widget's rows in data. A row is a map keyed by ITEM_TITLE, ITEM_STARTTIME and, for
     * stored routines only, ITEM_ID.
     */
    private inner class GridRemoteViewsFactory(
        private val mContext: Context, private val mAppWidgetId : Int
    ) : RemoteViewsFactory {
        private val ITEM_TITLE = "item_title"
        private val ITEM_STARTTIME = "item_starttime"
        private val ITEM_ID = "item_id"
        private val arrTitle = arrayOf(
            "Routine 1",
            "Routine 2",
            "Routine 3",
            "Routine 4",
            "Routine 5",
            "Routine 6",
            "Routine 7",
            "Routine 8",
            "Routine 9"
        )
        private val arrStartTime = arrayOf(
            "8:00am - 10:00am",
            "8:00am - 10:00am",
            "8:00am - 10:00am",
            "8:00am - 10:00am",
            "8:00am - 10:00am",
            "8:00am - 10:00am",
            "8:00am - 10:00am",
            "8:00am - 10:00am",
            "8:00am - 10:00am",
        )
        /**
         * Stays null until onCreate runs setData, so getCount, getViewAt and onDestroy depend on
         * onCreate having run first.
         */
        private var data: ArrayList<HashMap<String, Any>>? = null
        /**
         * Pairs arrTitle and arrStartTime by index into nine sample rows with no ITEM_ID, so their
         * fill-in intents carry a null routine id.
         */
        private fun initGridViewData() {
            data = ArrayList()
            for (i in arrTitle.indices) {
                val item = HashMap<String, Any>()
                item[ITEM_TITLE] = arrTitle[i]
                item[ITEM_STARTTIME] = arrStartTime[i]
                data!!.add(item)
            }
        }

        /**
         * Rebuilds data from the "routineData" JSON, where each list is one string of entries
         * joined by "||". When that key is absent, the default object has no
         * "routineConditionList" key, so getString throws JSONException and the sample rows are
         * used instead.
         */
        private fun setData() {
            val prefs = mContext.getSharedPreferences("DATA", MODE_PRIVATE)
            val routineSetJson =
                prefs.getString("routineData", "{\"routineTitleList\":'',\"routineTimeList\":'',\"routineIdList\":'',\"todayIdList\":''}")
            try {
                //Title 리스트 읽기
                val routineSetObj = JSONObject(routineSetJson)
                var routineSetArr = routineSetObj.getString("routineTitleList")
                // "A||B||" splits to ["A","B",""], and dropLastWhile removes the trailing empty
                // entry to give ["A","B"]. An empty string gives an empty array.
                val routineTitleList = routineSetArr.split("\\|\\|".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray() //||로 스플릿시 \\필요
                //Start Time 리스트 읽기
                routineSetArr = routineSetObj.getString("routineTimeList")
                val routineTimeList = routineSetArr.split("\\|\\|".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray() //||로 스플릿시 \\필요
                //Condition 리스트 읽기
                routineSetArr = routineSetObj.getString("routineConditionList")
                val routineConditionList =
                    routineSetArr.split("\\|\\|".toRegex()).dropLastWhile { it.isEmpty() }
                        .toTypedArray() //||로 스플릿시 \\필요
                //location 리스트 읽기
                routineSetArr = routineSetObj.getString("routineLocationList")
                val routineLocationList =
                    routineSetArr.split("\\|\\|".toRegex()).dropLastWhile { it.isEmpty() }
                        .toTypedArray() //||로 스플릿시 \\필요
                //StartOption 읽기
                routineSetArr = routineSetObj.getString("routineStartOptionList")
                val routineStartOptionList =
                    routineSetArr.split("\\|\\|".toRegex()).dropLastWhile { it.isEmpty() }
                        .toTypedArray() //||로 스플릿시 \\필요
                //ID 리스트 읽기
                routineSetArr = routineSetObj.getString("routineIdList")
                val routineIdList = routineSetArr.split("\\|\\|".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray() //||로 스플릿시 \\필요
                //오늘 ID 리스트 읽기
                routineSetArr = routineSetObj.getString("todayIdList")
                val todayIdList = routineSetArr.split("\\|\\|".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray() //||로 스플릿시 \\필요
                data = ArrayList()
                // The row count comes from routineIdList, and the other lists are read at the same
                // index. Each of them must therefore hold at least as many entries, or the lookup
                // throws an exception that this catch does not handle.
                for (i in routineIdList.indices) {
                    val item = HashMap<String, Any>()
                    val titleListitem = routineTitleList[i]
                    val timeListitem = routineTimeList[i]
                    val idListitem = routineIdList[i]
                    item[ITEM_TITLE] = routineTitleList[i]
                    // The start option decides the second line of the cell. "location" shows the
                    // location entry, "condition" shows the condition entry, and any other value
                    // shows the time entry.
                    if(routineStartOptionList[i] == "location"){
                        item[ITEM_STARTTIME] = routineLocationList[i]
                    }else if(routineStartOptionList[i] == "condition"){
                        item[ITEM_STARTTIME] = routineConditionList[i]
                    }else {
                        item[ITEM_STARTTIME] = routineTimeList[i]
                    }
                    item[ITEM_ID] = routineIdList[i]
                    data!!.add(item)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                //아무것도 설정된 루틴이 없을 때는 미리 설정해놓은 샘플 데이터를 출력
                initGridViewData()
            }
        }

        override fun onCreate() {
            // 초기 데이터 세팅
            setData()
        }

        override fun onDestroy() {
            data!!.clear()
        }

        override fun getCount(): Int {
            return data!!.size
        }

        /**
         * Builds one cell from the row at position and from this widget's settings, which are read
         * again from preferences on each call.
         */
        override fun getViewAt(position: Int): RemoteViews {
            val rv = RemoteViews(mContext.packageName, R.layout.list_item)

            val item:Any? = data!![position]
            // A row that is not a HashMap becomes an empty map, so both text views get null text
            // instead of the code failing on the cast.
            val hItem = if(item is HashMap<*, *> ) item as HashMap<String, Any?> else null
            val mHItem = hItem ?: HashMap()

            // Set the text
            // 이 부분에서 데이터를 주입함
            rv.setTextViewText(R.id.title, mHItem[ITEM_TITLE] as String?)
            rv.setTextViewText(R.id.start_time, mHItem[ITEM_STARTTIME] as String?)

            // SharedPreference 가져오기
            val sharedPref = mContext.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
            val isSystemMode = sharedPref.getBoolean("widget_system_mode_$mAppWidgetId", true)
            val selectedColor = sharedPref.getInt("widget_color_$mAppWidgetId", Color.WHITE)
            val opacity = sharedPref.getInt("widget_opacity_$mAppWidgetId", 255)
            // The text color comes only from the selected color through WidgetColor.getThemeColor.
            // The opacity setting does not change it.
            val textColor = WidgetColor.getThemeColor(selectedColor).textColor

            // 배경색 및 투명도 조정
            // setInt()를 사용하여 처리
            // 검은색 배경일 경우 리소스 처리 별도 필요
            if(selectedColor == Color.BLACK){
                // The opacity value from 0 to 255 chooses one of five black drawables. For
                // example, 255 picks full, 200 picks _75, 100 picks _50, 50 picks _25 and 0 picks
                // _0.
                if(opacity == 255){
                    rv.setInt(R.id.itemLayout, "setBackgroundResource", R.drawable.widget_button_black)
                }else if(opacity > 170) {
                    rv.setInt(R.id.itemLayout, "setBackgroundResource", R.drawable.widget_button_black_75)
                }else if(opacity > 80) {
                    rv.setInt(R.id.itemLayout, "setBackgroundResource", R.drawable.widget_button_black_50)
                }else if(opacity > 0) {
                    rv.setInt(R.id.itemLayout, "setBackgroundResource", R.drawable.widget_button_black_25)
                }else {
                    rv.setInt(R.id.itemLayout, "setBackgroundResource", R.drawable.widget_button_black_0)
                }
            }else {
                // Any selected color other than Color.BLACK, including the default white, uses the
                // white drawables with the same opacity thresholds.
                if(opacity == 255){
                    rv.setInt(R.id.itemLayout, "setBackgroundResource", R.drawable.widget_button_white)
                }else if(opacity > 170) {
                    rv.setInt(R.id.itemLayout, "setBackgroundResource", R.drawable.widget_button_white_75)
                }else if(opacity > 80) {
                    rv.setInt(R.id.itemLayout, "setBackgroundResource", R.drawable.widget_button_white_50)
                }else if(opacity > 0) {
                    rv.setInt(R.id.itemLayout, "setBackgroundResource", R.drawable.widget_button_white_25)
                }else {
                    rv.setInt(R.id.itemLayout, "setBackgroundResource", R.drawable.widget_button_white_0)
                }
            }

            // 글씨 색 조정
            rv.setInt(R.id.title, "setTextColor", textColor)
            rv.setInt(R.id.start_time, "setTextColor", textColor)

            // 클릭 인텐트 설정
            val fillInIntent = Intent()
            // These extras are merged into the click template intent that the widget sets for the
            // collection. A tap on a cell therefore delivers its routine id and its position.
            fillInIntent.putExtra("routineId", mHItem[ITEM_ID] as String?)
            fillInIntent.putExtra(Widget.COLLECTION_VIEW_EXTRA, position)
            rv.setOnClickFillInIntent(R.id.itemLayout, fillInIntent)


            // Return the RemoteViews object
            return rv
        }

        /**
         * Shows an empty list_item while a real cell is still being built.
         */
        override fun getLoadingView(): RemoteViews {
            // You can create a custom loading view (for instance when getViewAt() is slow.) If you
            // return null here, you will get the default loading view.
            return RemoteViews(packageName, R.layout.list_item)
        }

        override fun getViewTypeCount(): Int = 1

        /**
         * The item id is simply the position. With hasStableIds returning true, the host treats
         * whatever row sits at a position as the same item across refreshes.
         */
        override fun getItemId(position: Int): Long = position.toLong()

        override fun hasStableIds(): Boolean {
            return true
        }

        /**
         * Rereads the preferences from scratch, so the grid picks up any routine changes each time
         * the widget's data is refreshed.
         */
        override fun onDataSetChanged() {
            setData()
        }
    }
}
