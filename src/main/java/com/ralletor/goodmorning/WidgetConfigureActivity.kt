/*
 * Lets the user set up one home-screen widget instance: a theme (black or white) and a background
 * alpha, previewed live before saving. onCreate reads the widget id from the launch intent, loads
 * the saved per-id preferences and the routine lists, builds the grid adapter and wires the seek
 * bar, save button and theme button. Every change flows through selectedColor and transparency
 * into updateWidgetPreview, which rebuilds the preview. The theme dialog is tracked in
 * currentDialog so it can be closed when the activity is destroyed. Saving writes preferences
 * keyed by the widget id, asks the Widget receiver to redraw, and returns RESULT_OK with the id.
 */
package com.ralletor.goodmorning

import android.app.Activity
import android.app.Dialog
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.RemoteViews
import android.widget.SeekBar
import android.widget.TextView
import com.ralletor.goodmorning.databinding.WidgetConfigureBinding
import com.ralletor.goodmorning.model.widget.WidgetModalItemModel
import com.ralletor.goodmorning.model.widget.WidgetModalItemType
import com.ralletor.goodmorning.widget.CustomSingleChoiceAdapter
import com.ralletor.goodmorning.widget.Layout
import com.ralletor.goodmorning.widget.WidgetRoutineSharedPreferencesManager
import org.json.JSONException

class WidgetConfigureActivity : Activity() {
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    private lateinit var binding: WidgetConfigureBinding
    private var widgetPreview: FrameLayout? = null
    private var selectedColor = Color.WHITE
    private var transparency = 255
    private var systemMode = true
    private lateinit var adapter: GridItemAdapter

    /**
     * arrTitles, arrStartTimes and routineIds are filled together by setData, one entry per
     * routine at the same index.
     */
    private val arrTitles = mutableListOf<String>()
    private val arrStartTimes = mutableListOf<String>()
    private var routineIds: MutableList<String> = mutableListOf<String>()
    
    // 모달 다이얼로그 관리용 변수
    private var currentDialog: Dialog? = null

    /**
     * API 30 and later use the insets controller; older versions use the deprecated flags. In both
     * cases a swipe brings the bar back only for a moment.
     */
    private fun hideSystemNavigationBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.apply {
                hide(WindowInsets.Type.navigationBars())
                systemBarsBehavior =
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION") window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
    }

    private fun initPrefs() {
        val prefs: SharedPreferences =
            getSharedPreferences("WidgetPrefs", MODE_PRIVATE)

        selectedColor = prefs.getInt("widget_color_$appWidgetId", Color.WHITE)
        transparency = prefs.getInt("widget_opacity_$appWidgetId", 255)
        systemMode = prefs.getBoolean("widget_system_mode_$appWidgetId", true)

        // Anything other than exactly white is treated as black, so the theme is always one of the
        // two choices the dialog offers.
        selectedColor = if (selectedColor == Color.WHITE) Color.WHITE else Color.BLACK
        // The seek bar has eleven steps (0–10), so the 0–255 alpha is scaled down: 255 gives 10,
        // and 128 gives round(5.02) = 5.
        binding.transparencySeekbar.progress = Math.round((transparency / 255.0) * 10).toInt()
    }

    private fun saveWidgetPreferences() {
        val widgetManager = AppWidgetManager.getInstance(this)

        val prefs: SharedPreferences =
            getSharedPreferences("WidgetPrefs", MODE_PRIVATE)
        prefs.edit().apply {
            putInt("widget_color_$appWidgetId", selectedColor)
            putInt("widget_opacity_$appWidgetId", transparency)
            putBoolean("widget_system_mode_$appWidgetId", systemMode)
            // commit writes synchronously, so the values are stored before the update broadcast
            // below goes out.
            commit()
        }

        // 위젯 업데이트
        val views = RemoteViews(packageName, R.layout.widget)
        widgetManager.updateAppWidget(appWidgetId, views)

        val intent = Intent(this@WidgetConfigureActivity, Widget::class.java)
        intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
        sendBroadcast(intent)

        // RESULT_OK carrying the widget id is what tells the host that configuration finished;
        // without it the host keeps the RESULT_CANCELED set in onCreate.
        val resultValue = Intent()
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        setResult(RESULT_OK, resultValue)
        finish()
    }

    private fun setData() {
        try {
            val myRoutineData = WidgetRoutineSharedPreferencesManager.getRoutineData(this)
            val arrCondition = myRoutineData.routineConditionList
            val arrTime = myRoutineData.routineTimeList
            val arrLocation = myRoutineData.routineLocationList
            val arrStartOptions = myRoutineData.routineStartOptionList
            val arrRoutineId = myRoutineData.routineIdList
            val arrTitle = myRoutineData.routineTitleList

            // Each index needs an entry in every list read below. The start text is the location,
            // the condition or, for any other option value, the time.
            for (i in arrRoutineId.indices) {
                arrTitles.add(arrTitle[i])
                if (arrStartOptions[i] == "location") {
                    arrStartTimes.add(arrLocation[i])
                } else if (arrStartOptions[i] == "condition") {
                    arrStartTimes.add(arrCondition[i])
                } else {
                    arrStartTimes.add(arrTime[i])
                }
                routineIds.add(arrRoutineId[i])
            }
        } catch (e: JSONException) {
            // On a JSONException the lists keep whatever was added before the throw, possibly
            // nothing, and the screen still opens.
            e.printStackTrace()
        }
    }

    private fun showRoutineThemeModal() {
        // Activity가 파괴되었는지 확인
        if (isDestroyed || isFinishing) {
            Log.w("WidgetConfigureActivity", "Activity is destroyed or finishing, skipping dialog")
            return
        }
        
        // 이전 다이얼로그가 있다면 정리
        currentDialog?.let { previousDialog ->
            if (previousDialog.isShowing) {
                previousDialog.dismiss()
            }
        }
        
        // 다이얼로그 생성
        val selectModal = Dialog(this).apply {
            // currentDialog is set as the dialog is built and cleared by its dismiss listener, so
            // onDestroy only ever sees a dialog that is still open.
            currentDialog = this
            
            // Window dismiss 리스너 추가
            setOnDismissListener {
                currentDialog = null
            }
            
            setContentView(R.layout.widget_setting_select_modal)
            
            // 터치해도 닫히지 않도록 하고 배경을 투명하게 설정
            setCanceledOnTouchOutside(false)
            window?.setBackgroundDrawableResource(android.R.color.transparent)
        }
        val textViewTop = selectModal.findViewById<TextView>(R.id.widget_setting_modal)
        textViewTop.text = getString(R.string.widget_select_theme)

        val modalItems = listOf(
            WidgetModalItemModel(getString(R.string.dark), WidgetModalItemType.IntValue(Color.BLACK)),
            WidgetModalItemModel(getString(R.string.light), WidgetModalItemType.IntValue(Color.WHITE))
        )

        val listView = selectModal.findViewById<ListView>(R.id.widget_select_list)
        val confirm = selectModal.findViewById<Button>(R.id.confirm_button)

        val adapter =
            CustomSingleChoiceAdapter(this@WidgetConfigureActivity, modalItems)
        listView.adapter = adapter
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE

        // ListView가 표시될 때 초기 선택 항목을 설정
        if (!isDestroyed && !isFinishing) {
            // The initial check is posted so it runs after the list is attached. Index 0 is dark
            // and index 1 is light, matching modalItems.
            listView.post {
                // Activity가 아직 살아있고 View가 정상적으로 존재할 때만 실행
                if (!isDestroyed && !isFinishing) {
                    listView.setItemChecked(if (selectedColor == Color.BLACK) 0 else 1, true)
                }
            }
        }
        // 리스트 아이템 선택 리스너
        listView.setOnItemClickListener { _, _, position, _ ->
            val selectedItem = adapter.getItem(position) as WidgetModalItemModel

            // The choice goes into selectedColor as soon as a row is clicked; an item whose value
            // is not an IntValue falls back to white.
            val selectedValue = when (val selectedItem = selectedItem.value) {
                is WidgetModalItemType.IntValue -> selectedItem.value
                else -> {
                    Log.e("routines", "Error: selectedItem.value is not an IntValue")
                    null
                }
            }
            selectedColor = selectedValue ?: Color.WHITE
            adapter.notifyDataSetChanged()
        }

        // confirm 버튼 클릭 이벤트 처리
        confirm.setOnClickListener {
            // Confirm only refreshes the theme label and the preview from the already-updated
            // selectedColor; the dialog is dismissed in every case.
            if (!isDestroyed && !isFinishing) {
                val textViewWidget = findViewById<TextView>(R.id.widget_theme_black_and_white)
                textViewWidget.text =
                    if (selectedColor == Color.WHITE) getString(R.string.light) else getString(R.string.dark)

                updateWidgetPreview()
            }

            selectModal.dismiss()
        }

        // Activity가 유효한 상태인지 확인 후 다이얼로그 표시
        if (!isDestroyed && !isFinishing) {
            // If the window token is no longer valid, the error is logged and the dialog is simply
            // not shown.
            try {
                selectModal.show()
            } catch (e: WindowManager.BadTokenException) {
                Log.e("WidgetConfigureActivity", "BadTokenException while showing dialog", e)
            }
        }
    }

    /**
     * The earlier adapter is notified first, then the preview's content is inflated again and a
     * new GridItemAdapter is bound to its grid. From then on the field points at that adapter, so
     * later setTransparency calls reach the preview grid.
     */
    private fun updateWidgetPreview() {
        adapter.notifyDataSetChanged() // GridItemAdapter에서 상태 변경을 반영하도록 notifyDataSetChanged 호출


        /// 기존 위젯 미리보기 레이아웃 초기화
        val widgetPreview = findViewById<FrameLayout>(R.id.widget_preview)
        widgetPreview.removeAllViews()

        // 위젯 미리보기 레이아웃을 새로 고침하여 반영
        val widgetLayout = LayoutInflater.from(this).inflate(R.layout.widget, widgetPreview, false)
        widgetPreview.addView(widgetLayout)


        // Layout.setWidgetRelativePreviewBackgroundDrawable에서 상태 변경을 반영한 배경 설정
        val layout = Layout()

        // The cast requires the root of R.layout.widget to be a RelativeLayout; any other root
        // throws ClassCastException.
        layout.setWidgetRelativePreviewBackgroundDrawable(
            widgetLayout as RelativeLayout,
            selectedColor,
            transparency
        )


        // GridView 어댑터 업데이트
        adapter = GridItemAdapter(
            this,
            arrTitles,
            arrStartTimes,
            transparency,
            selectedColor,
            systemMode
        )
        val routineList = widgetLayout.findViewById<GridView>(R.id.routine_list)
        routineList.adapter = adapter
    }

    public override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)

        // RESULT_CANCELED is set before anything else, so backing out or finishing early leaves
        // the host with a cancelled configuration.
        setResult(RESULT_CANCELED)

        // Binding 초기화
        binding = WidgetConfigureBinding.inflate(layoutInflater)
        setContentView(binding.root)

        hideSystemNavigationBar()

        // appWidgetId 초기화
        val extras = intent.extras
        if (extras != null) {
            appWidgetId = extras.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
            )
        }

        // Without a valid widget id there is nothing to configure or key preferences by, so the
        // activity closes.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        // initPrefs must run before the adapter is built and the label is set, since both read the
        // loaded selectedColor and transparency.
        initPrefs()
        setData()

        val textViewWidget =
            findViewById<TextView>(R.id.widget_theme_black_and_white)
        textViewWidget.text =
            if (selectedColor == Color.WHITE) getString(R.string.light) else getString(R.string.dark)

        widgetPreview = binding.widgetPreview
        val routineList = binding.routineList
        adapter = GridItemAdapter(
            this,
            arrTitles,
            arrStartTimes,
            transparency,
            selectedColor,
            systemMode
        )
        routineList.adapter = adapter


        binding.transparencySeekbar.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Integer division maps the 0–10 steps back to an alpha: 5 gives 1275/10 = 127, 10
                // gives 255 and 0 gives 0.
                transparency = (progress * 255) / 10
                adapter.setTransparency(transparency)
                updateWidgetPreview()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}

        })

        binding.saveButton.setOnClickListener {
            saveWidgetPreferences()
        }

        binding.widgetThemeButton.setOnClickListener {
            showRoutineThemeModal()
        }

        // Draws the preview once with the loaded settings before any user input.
        updateWidgetPreview()
    }
    
    override fun onDestroy() {
        super.onDestroy()
        
        // Activity가 파괴될 때 현재 열린 다이얼로그 닫기
        currentDialog?.let { dialog ->
            if (dialog.isShowing) {
                dialog.dismiss()
            }
        }
        currentDialog = null
    }
}
