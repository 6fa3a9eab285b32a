/*
 * Configuration screen for a home-screen widget. It reads the widget id from the launching intent
 * and loads the saved type, color, opacity and system-mode values from the "WidgetPrefs" shared
 * preferences. It builds parallel routine lists and lets the user pick a routine and a dark or
 * light theme in dialogs, plus an opacity slider, redrawing a live preview after each change.
 * Saving writes the values back, pushes a RemoteViews, broadcasts an update to the matching
 * provider and returns RESULT_OK. Shared state is the routine lists, the selection index, color,
 * transparency and the one tracked dialog; onCreate must inflate the binding before initPrefs and
 * must call setData.
 */
package com.ralletor.goodmorning.widget

import android.app.Activity
import android.app.Dialog
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.RemoteViews
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ralletor.goodmorning.R
import com.ralletor.goodmorning.databinding.WidgetSingleConfigureBinding
import com.ralletor.goodmorning.model.widget.WidgetLayoutSize
import com.ralletor.goodmorning.model.widget.WidgetModalItemModel
import com.ralletor.goodmorning.model.widget.WidgetModalItemType
import com.ralletor.goodmorning.model.widget.WidgetType
import java.util.ArrayList
import org.json.JSONException

class WidgetSingleConfigureActivity : Activity() {
    /**
     * Stays invalid if the intent carries no id, in which case onCreate finishes immediately;
     * every preference key is suffixed with this id.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    private lateinit var binding: WidgetSingleConfigureBinding
    private lateinit var widgetPreview: FrameLayout
    /**
     * After initPrefs this is only ever Color.WHITE or Color.BLACK, and the theme dialog maps
     * BLACK to row 0 and WHITE to row 1.
     */
    private var selectedColor: Int = Color.WHITE
    /**
     * Index into arrTitles and routineIds; setData sets it to -1 only when no routines exist, and
     * that value disables routine selection.
     */
    private var selectedRoutineIndex = 0
    /**
     * Opacity on a 0 to 255 scale, derived from the slider as progress * 255 / 10 with integer
     * division.
     */
    private var transparency: Int = 255
    /**
     * Loaded and written back unchanged; nothing on this screen edits it.
     */
    private var systemMode = true


    // 루틴 관련 변수
    private val arrTitles = ArrayList<String>()
    /**
     * arrTitles, arrStartTimes and routineIds are parallel: setData fills them together, so
     * position i in each describes the same routine.
     */
    private val arrStartTimes = ArrayList<String>()
    private var routineIds = mutableListOf<String>()

    private var widgetType: WidgetType = WidgetType.CALENDAR // 기본값 CALENDAR
    private var currentDialog: Dialog? = null


    // 타입에 따른 레아이웃 리소스 id 반환
    private fun getLayoutId(widgetType: WidgetType): Int {
        // Any type other than the three listed falls back to the generic list_item layout.
        return when (widgetType) {
            WidgetType.CALENDAR -> R.layout.widget_calendar
            WidgetType.WEEK -> R.layout.widget_weekly
            WidgetType.STREAK_DAY -> R.layout.widget_streak
            else -> R.layout.list_item
        }
    }

    // 타입에 따른 provider 반환
    private fun getProvider(): Class<out AppWidgetProvider> {
        // Unlisted types share CalendarWidget, the same default type that initPrefs falls back to.
        return when (widgetType) {
            WidgetType.CALENDAR -> CalendarWidget::class.java
            WidgetType.WEEK -> WeeklyWidget::class.java
            WidgetType.STREAK_DAY -> StreakWidget::class.java
            else -> CalendarWidget::class.java
        }
    }

    /**
     * API 30 and later use the insets controller, where a swipe shows the bar briefly. Older
     * versions use the deprecated immersive-sticky flags to the same effect.
     */
    private fun hideSystemNavigationBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.let { controller ->
                controller.hide(WindowInsets.Type.navigationBars())
                controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    /**
     * Must run after the binding is inflated because it sets the slider. The slider is set before
     * its listener is attached, so this does not redraw or overwrite transparency. Example: a
     * stored 128 gives round(5.02) = 5, which the listener would turn back into 127.
     */
    private fun initPrefs() {
        val prefs = getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)

        // 위젯 타입을 SharedPreferences에서 불러오기 (기본값은 CALENDAR)
        val widgetTypeString = prefs.getString("widget_type_$appWidgetId", WidgetType.CALENDAR.type)
        // A missing string falls back to CALENDAR before parsing.
        val widgetType = WidgetType.fromString(widgetTypeString ?: WidgetType.CALENDAR.type)

        // SharedPreferences에서 위젯 색상, 투명도, 시스템 모드 설정값 불러오기
        selectedColor = prefs.getInt("widget_color_$appWidgetId", Color.WHITE)
        transparency = prefs.getInt("widget_opacity_$appWidgetId", 255)
        systemMode = prefs.getBoolean("widget_system_mode_$appWidgetId", true)

        // 위젯 타입 저장
        this.widgetType = widgetType

        // 위젯 색상 설정 (WHITE or BLACK)
        selectedColor = if (selectedColor == Color.WHITE) {
            // Any stored color other than pure white, including a translucent white, becomes
            // black.
            Color.WHITE
        } else {
            Color.BLACK
        }

        // SeekBar의 진행 상태를 투명도 값에 맞게 설정
        binding.transparencySeekbar.progress = Math.round((transparency / 255.0) * 10).toInt()
    }


    /**
     * Wired only to the save button. The RemoteViews pushed here is a bare layout; the broadcast
     * that follows lets the provider redraw with the preferences just written.
     */
    private fun saveWidgetPreferences() {
        val appWidgetManager = AppWidgetManager.getInstance(this@WidgetSingleConfigureActivity)

        // 위젯 설정 저장
        val prefs = getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putInt("widget_color_$appWidgetId", selectedColor)
        editor.putInt("widget_opacity_$appWidgetId", transparency)
        // Stores the id at the current selection, so a routine chosen in the dialog is persisted
        // even if the user never pressed its confirm button.
        editor.putString("widget_routine_id_$appWidgetId", routineIds[selectedRoutineIndex])
        editor.putBoolean("widget_system_mode_$appWidgetId", systemMode)
        editor.apply()


        // 위젯 뷰 업데이트
        val views = RemoteViews(packageName, getLayoutId(widgetType))
        // Shows the type's plain layout immediately so the widget is not left empty while the
        // provider handles the broadcast.
        appWidgetManager.updateAppWidget(appWidgetId, views)


        // 위젯 업데이트 Intent
        val widgetProvider = getProvider()
        // An explicit intent to the provider class with ACTION_APPWIDGET_UPDATE makes
        // AppWidgetProvider run its onUpdate for just this id.
        val intent = Intent(this@WidgetSingleConfigureActivity, widgetProvider)
        intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        val ids = intArrayOf(appWidgetId)
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        sendBroadcast(intent)


        // The host places the widget only when the result is RESULT_OK and carries the same widget
        // id.
        val resultValue = Intent()
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        setResult(RESULT_OK, resultValue)

        finish()
    }

    /**
     * Rebuilds the routine lists from the routine store and picks the previously saved routine for
     * this widget. A JSONException is only printed, leaving the lists in whatever state they had
     * reached.
     */
    private fun setData() {
        try {
            val routineData = WidgetRoutineSharedPreferencesManager.getRoutineData(this)

            // 각각의 리스트로 할당
            val routineTitleList = routineData.routineTitleList
            val routineTimeList = routineData.routineTimeList
            val routineConditionList = routineData.routineConditionList
            val routineLocationList = routineData.routineLocationList
            val routineStartOptionList = routineData.routineStartOptionList
            val routineIdList = routineData.routineIdList
            val data = WidgetData.fromPreferences(this, appWidgetId)

            // May be null for a new widget; indexOf then returns -1, which the next check turns
            // into 0.
            val routineId: String? = data.routineId

            if (routineIdList.isNotEmpty()) {
                // Example: saved id "b" in the list ["a", "b"] gives index 1; an id that has since
                // been deleted selects the first routine.
                selectedRoutineIndex = routineIdList.indexOf(routineId)
                if (selectedRoutineIndex == -1) { selectedRoutineIndex = 0 }
                arrTitles.clear()
                arrStartTimes.clear()
                routineIds.clear()

                // Assumes the title, time, condition, location and start-option lists are at least
                // as long as the id list.
                for (i in routineIdList.indices) {
                    arrTitles.add(routineTitleList[i])

                    // The second column depends on the start option: "location" uses the location
                    // text, "condition" uses the condition text, and anything else uses the time.
                    if (routineStartOptionList[i] == "location") {
                        arrStartTimes.add(routineLocationList[i])
                    } else if (routineStartOptionList[i] == "condition") {
                        arrStartTimes.add(routineConditionList[i])
                    } else {
                        arrStartTimes.add(routineTimeList[i])
                    }

                    routineIds.add(routineIdList[i])
                }
            }
            // With no routines, one placeholder title and id are added and the index is -1.
            // arrTitles is then non-empty, so the preview still draws and the select button stays
            // visible but disabled.
            if (routineIdList.isEmpty()) {
                arrTitles.add(this.getString(R.string.app_name))
                routineIds.add("default_routine")
                selectedRoutineIndex = -1
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    private fun setLayoutSize() {
        val layoutSize: WidgetLayoutSize.WidgetSize = when (widgetType) {
            WidgetType.CALENDAR -> WidgetLayoutSize.INSTANCE.two_by_two
            WidgetType.WEEK -> WidgetLayoutSize.INSTANCE.one_by_three
            WidgetType.STREAK_DAY -> WidgetLayoutSize.INSTANCE.one_by_three
            else -> WidgetLayoutSize.INSTANCE.one_by_three
        }

        val widthDp = layoutSize.width
        val heightDp = layoutSize.height

        val displayMetrics = resources.displayMetrics
        // Converts dp to pixels with the screen density; for example, 110 dp at density 2.75 is
        // 302.5, truncated to 302 by toInt.
        val heightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp.toFloat(), displayMetrics).toInt()
        val widthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDp.toFloat(), displayMetrics).toInt()

        // The size change is queued on the container's message queue rather than applied in the
        // middle of the current preview rebuild.
        binding.routineListContainer.post {
            val layoutParams = binding.routineListContainer.layoutParams
            layoutParams.height = heightPx
            layoutParams.width = widthPx
            binding.routineListContainer.layoutParams = layoutParams
        }
    }

    /**
     * Shows a single-choice list of routine titles. Picking a row updates the selection, the
     * routine name on the main screen and the save button at once; confirm only redraws the
     * preview.
     */
    private fun showRoutineSelectModal() {
        if (isDestroyed || isFinishing) {
            Log.w("WidgetSingleConfigureActivity", "Activity is destroyed or finishing, skipping dialog")
            return
        }

        // 기존 다이얼로그 확인 후 제거
        currentDialog?.let {
            // Only one dialog is tracked at a time, so any previous one is closed before a new one
            // replaces it.
            if (it.isShowing) {
                it.dismiss()
            }
        }

        // 새로운 다이얼로그 생성 및 변수 할당
        val dialog = Dialog(this)
        currentDialog = dialog

        // 다이얼로그가 사라질 때 자동으로 nullify
        dialog.setOnDismissListener {
            // Clears the reference so onDestroy and the next modal do not act on a closed dialog.
            currentDialog = null
        }

        dialog.setContentView(R.layout.widget_setting_select_modal)
        // Touching outside does not close the dialog, so a routine is picked through the list and
        // confirm.
        dialog.setCanceledOnTouchOutside(false)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val widgetSettingModal = dialog.findViewById<TextView>(R.id.widget_setting_modal)
        widgetSettingModal.text = getString(R.string.widget_routine_select)

        // Checks the placeholder case by index rather than list size, because arrTitles still
        // holds the placeholder title.
        val isArrTitlesEmpty = selectedRoutineIndex == -1

        val items = if (isArrTitlesEmpty) {
            emptyList<WidgetModalItemModel>()
        } else {
            arrTitles.map { WidgetModalItemModel(it, WidgetModalItemType.StringValue(it)) }
        }

        val listView: ListView = dialog.findViewById(R.id.widget_select_list)
        val confirmButton: Button = dialog.findViewById(R.id.confirm_button)
        // With the placeholder the list is empty and confirm is disabled.
        confirmButton.isEnabled = !isArrTitlesEmpty

        val adapter = CustomSingleChoiceAdapter(this, items)
        listView.adapter = adapter
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE

        // View.post() 내부에서 Activity가 파괴되었는지 체크
        if (!isDestroyed && !isFinishing) {
            // The check is deferred to the list's queue and re-tests the activity state, because
            // the activity may finish before the post runs.
            listView.post {
                if (!isDestroyed && !isFinishing) {
                    listView.setItemChecked(selectedRoutineIndex, true)
                }
            }
        }

        listView.setOnItemClickListener { _, _, position, _ ->
            if (isDestroyed || isFinishing) return@setOnItemClickListener

            // The new index is applied immediately, so closing the dialog without confirming still
            // keeps this choice.
            selectedRoutineIndex = position

            val selectedRoutineName: TextView = findViewById(R.id.selected_routine_name)
            if (selectedRoutineIndex != -1 && arrTitles.isNotEmpty()) {
                selectedRoutineName.text = arrTitles[selectedRoutineIndex]
                binding.saveButton.isEnabled = true
            } else {
                selectedRoutineName.text = getString(R.string.widget_routine_non_select)
            }

            // Redraws the rows so the adapter can show the new check state.
            adapter.notifyDataSetChanged()
        }

        // Redraws the preview only while the activity is alive; the dialog is dismissed either
        // way.
        confirmButton.setOnClickListener {
            if (!isDestroyed && !isFinishing) {
                updateWidgetPreview()
            }
            dialog.dismiss()
        }

        if (!isDestroyed && !isFinishing) {
            try {
                // show() throws BadTokenException when the activity's window is no longer valid;
                // it is logged instead of crashing.
                dialog.show()
            } catch (e: WindowManager.BadTokenException) {
                Log.e("WidgetSingleConfigureActivity", "BadTokenException while showing dialog", e)
            }
        }
    }

    /**
     * Same dialog flow as the routine picker, but with two fixed theme rows. The color changes
     * when a row is clicked, and confirm updates the theme label and the preview.
     */
    private fun showRoutineThemeModal() {
        if (isDestroyed || isFinishing) {
            Log.w("WidgetSingleConfigureActivity", "Activity is destroyed or finishing, skipping dialog")
            return
        }

        // 기존 다이얼로그가 있다면 닫기
        currentDialog?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }

        // 새로운 다이얼로그 생성 및 변수 할당
        val dialog = Dialog(this)
        currentDialog = dialog

        // 다이얼로그가 사라질 때 nullify
        dialog.setOnDismissListener {
            currentDialog = null
        }

        dialog.setContentView(R.layout.widget_setting_select_modal)
        dialog.setCanceledOnTouchOutside(false)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val widgetSettingModal = dialog.findViewById<TextView>(R.id.widget_setting_modal)
        widgetSettingModal.text = getString(R.string.widget_select_theme)

        // Dark is opaque black and light is opaque white, matching the two values initPrefs
        // normalises to.
        val items: List<WidgetModalItemModel> = listOf(
            WidgetModalItemModel(getString(R.string.dark), WidgetModalItemType.IntValue(Color.BLACK)),
            WidgetModalItemModel(getString(R.string.light), WidgetModalItemType.IntValue(Color.WHITE))
        )

        // This list has no empty case, so confirm is always enabled.
        val listView: ListView = dialog.findViewById(R.id.widget_select_list)
        val confirmButton: Button = dialog.findViewById(R.id.confirm_button)

        val adapter = CustomSingleChoiceAdapter(this, items)
        listView.adapter = adapter

        listView.choiceMode = ListView.CHOICE_MODE_SINGLE

        if (!isDestroyed && !isFinishing) {
            listView.post {
                if (!isDestroyed && !isFinishing) {
                    // Row 0 is dark and row 1 is light, matching the order of items above.
                    val index = if (selectedColor == Color.BLACK) 0 else 1
                    listView.setItemChecked(index, true)
                }
            }
        }

        listView.setOnItemClickListener { _, _, position, _ ->
            val selectedItem = adapter.getItem(position) as WidgetModalItemModel

            // Theme rows always carry an IntValue; any other type is logged and treated as null.
            val value: Int? = when (val selectedTypeValue = selectedItem.value) {
                is WidgetModalItemType.IntValue -> selectedTypeValue.value
                else -> {
                    Log.e("routines", "Error: selectedItem.value is not an IntValue")
                    null
                }
            }

            // A null value falls back to white.
            selectedColor = value ?: Color.WHITE
            adapter.notifyDataSetChanged()
        }

        // Re-derives the label from selectedColor, the same way onCreate sets it initially.
        confirmButton.setOnClickListener {
            if (!isDestroyed && !isFinishing) {
                val widgetThemeBlackAndWhiteTextView: TextView = findViewById(R.id.widget_theme_black_and_white)
                widgetThemeBlackAndWhiteTextView.text = getString(
                    if (selectedColor == Color.WHITE) R.string.light else R.string.dark
                )
                updateWidgetPreview()
            }
            dialog.dismiss()
        }

        if (!isDestroyed && !isFinishing) {
            try {
                dialog.show()
            } catch (e: WindowManager.BadTokenException) {
                Log.e("WidgetSingleConfigureActivity", "BadTokenException while showing dialog", e)
            }
        }
    }


    /**
     * Rebuilds the preview from the current type, color, transparency and selection. It is called
     * on every slider move, on dialog confirms and at the end of onCreate.
     */
    private fun updateWidgetPreview() {
        // Only the routine label is reset here; the existing preview is left untouched.
        if (arrTitles.isEmpty()) {
            Log.e("WidgetSingleConfigureActivity", "Routine list is empty, setting default text.")
            binding.selectedRoutineName.text = getString(R.string.widget_routine_non_select)
            return
        }

        val container = findViewById<FrameLayout>(R.id.widget_container)

        // Clears the old preview so repeated calls replace it instead of stacking views, including
        // the one onCreate inflates first.
        container.removeAllViews()

        val layoutId = getLayoutId(widgetType)
        val context = this

        // Inflating with the container as parent but without attaching gives the root the
        // container's layout params before addView.
        val previewView = LayoutInflater.from(context).inflate(layoutId, container, false)
        container.addView(previewView)

        // The cast requires the root of each preview layout to be a RelativeLayout.
        val layout = Layout()
        layout.setWidgetRelativePreviewBackgroundDrawable(
            previewView as RelativeLayout,
            selectedColor,
            transparency
        )

        // Receives the raw selection index, which is -1 in the placeholder case.
        val widgetPreviewUpdater = WidgetPreviewUpdater(context, selectedRoutineIndex, arrTitles, selectedColor, transparency)
        widgetPreviewUpdater.update(previewView, widgetType)

        // Applies the type's dp size to the routine list container after the preview is rebuilt.
        setLayoutSize()

        container.invalidate()
    }

    /**
     * Order matters here: set a cancelled result, read the id, load preferences and routines, wire
     * up the controls, then draw the preview.
     */
    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)
        // Set first so that leaving by back or finish() before saving tells the host to discard
        // the widget.
        setResult(RESULT_CANCELED)

        binding = WidgetSingleConfigureBinding.inflate(layoutInflater)
        setContentView(binding.root)
        hideSystemNavigationBar()

        val extras = intent.extras
        if (extras != null) {
            appWidgetId = extras.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
            )
        }

        // Without a valid id there is nothing to configure, so the screen closes with the
        // cancelled result.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }
        initPrefs()
        setData()


        // Shows "light" only for pure white; initPrefs has already reduced the color to white or
        // black.
        val widgetThemeBlackAndWhiteTextView: TextView = findViewById(R.id.widget_theme_black_and_white)
        widgetThemeBlackAndWhiteTextView.text = getString(
            if (selectedColor == Color.WHITE) R.string.light else R.string.dark
        )


        widgetPreview = binding.widgetPreview

        val layoutId = getLayoutId(widgetType)
        val inflater = LayoutInflater.from(this)
        val container = findViewById<FrameLayout>(R.id.widget_container)
        val view = inflater.inflate(layoutId, container, false)
        // A first preview is shown at once; updateWidgetPreview at the end of onCreate replaces it
        // with a styled one.
        container.addView(view)

        // The listener ignores fromUser, so a change made in code would also recompute
        // transparency and redraw.
        binding.transparencySeekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Example: progress 7 gives 7 * 255 / 10 = 1785 / 10 = 178.
                transparency = (progress * 255) / 10
                updateWidgetPreview() // 미리보기 업데이트
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })


        // 선택된 루틴 이름 보여주는 텍스트 뷰
        val selectedRoutineName: TextView = findViewById(R.id.selected_routine_name)

        // 적용하기 버튼
        val saveButton = binding.saveButton
        // Saving finishes the activity, so pressing it ends configuration.
        saveButton.setOnClickListener {
            saveWidgetPreferences()
        }

        // 루틴 선택 모달 띄우기
        if (selectedRoutineIndex != -1 && arrTitles.isNotEmpty()) {
            selectedRoutineName.text = arrTitles[selectedRoutineIndex]
            saveButton.isEnabled = true
        } else {
            selectedRoutineName.text = getString(R.string.widget_routine_non_select)
        }

        // Only the placeholder case disables the routine picker; real routines always leave an
        // index of at least 0.
        val disabledState = selectedRoutineIndex == -1
        val routineSelectButton = binding.routineSelectButton
        routineSelectButton.isEnabled = !disabledState


        // Hidden only when no titles exist at all, such as after a JSONException on a first load;
        // the placeholder keeps it visible.
        if (arrTitles.isEmpty()) {
            routineSelectButton.visibility = View.GONE
        } else {
            routineSelectButton.visibility = View.VISIBLE
        }

        // Grays the button's text, title and chevron so the disabled state is visible.
        if (disabledState) {
            val textView: TextView = routineSelectButton.findViewById(R.id.routine_select_text)
            val title: TextView = routineSelectButton.findViewById(R.id.selected_routine_name)
            val chevronIcon: ImageView = routineSelectButton.findViewById(R.id.chevron_icon)
            textView.setTextColor(ContextCompat.getColor(this, R.color.gray04))
            title.setTextColor(ContextCompat.getColor(this, R.color.gray04))
            chevronIcon.setColorFilter(ContextCompat.getColor(this, R.color.gray04))
        }

        // Both modals share currentDialog, so opening one closes the other.
        routineSelectButton.setOnClickListener {
            showRoutineSelectModal()
        }

        // 테마 선택 모달 띄우기
        val widgetThemeButton: View = binding.widgetThemeButton
        widgetThemeButton.setOnClickListener {
            showRoutineThemeModal()
        }

        // Draws the styled preview now that type, color, transparency and titles are all loaded.
        updateWidgetPreview()
    }

    /**
     * Closing a still-showing dialog here keeps it from outliving the activity's window.
     */
    override fun onDestroy() {
        super.onDestroy()

        // ✅ 열려있는 다이얼로그가 있다면 강제 종료
        currentDialog?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }

        currentDialog = null // ✅ 참조 해제
    }
}
