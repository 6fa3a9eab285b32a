/*
 * Builds the state objects that the Glance widgets render, from routine data, per-widget settings
 * in the "WidgetPrefs" preferences and checklist JSON. loadStateForWidget assembles the common
 * base state. loadWeeklyState, loadCalendarState and loadCheckListState each start from that base
 * and copy in extra data for one selected routine or checklist. Most load failures fall back to a
 * default WidgetGlanceState or an empty list instead of propagating. The checklist path may first
 * clear checked items through an auto-reset, whose read-modify-write runs under a companion Mutex
 * shared by every instance of the class.
 */
package com.ralletor.goodmorning.widget.glance.state

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.util.Log
import com.ralletor.goodmorning.model.widget.RoutineData
import com.ralletor.goodmorning.widget.CalendarUtils
import com.ralletor.goodmorning.widget.WidgetData
import com.ralletor.goodmorning.widget.WidgetRoutineSharedPreferencesManager
import com.ralletor.goodmorning.widget.getCompletedRoutineDates
import com.ralletor.goodmorning.widget.getDaysOfWeek
import com.ralletor.goodmorning.widget.getPartiallyCompletedRoutineDates
import com.ralletor.goodmorning.widget.getThisWeekLogs
import com.ralletor.goodmorning.widget.getTodayDayIndex
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Glance 위젯 상태를 로드하고 데이터를 가공하는 역할을 합니다.
 * 주요 역할:
 * 1. `loadStateForWidget()`: 모든 타입(루틴, 주간, 캘린더)의 위젯에서 공통으로 사용되는 기반 데이터를 로드합니다.
 * 2. `loadWeeklyState()`/`loadCalendarState()`: 각 위젯 타입에 필요한 추가 통계 데이터를 로드하고 가공합니다.
 * 3. UI 렌더링을 위해 파싱 및 정렬된 상태 객체(`WidgetGlanceState`)를 제공합니다.
 */
class WidgetStateRepository(internal val context: Context) {

    /**
     * Pairs the parallel routine lists by index. Each row is built inside runCatching, so a row
     * that throws is dropped without failing the whole list.
     */
    private fun safeMapRoutines(data: RoutineData): List<GlanceRoutineItem> {
        // Only indexes present in all three lists are mapped. For example, 3 titles, 2 times and 3
        // ids give 2 items.
        val minSize = minOf(data.routineTitleList.size, data.routineTimeList.size, data.routineIdList.size)
        // 비어 있지 않은 display type만 사용 (인덱스는 걸러진 목록 기준)
        val startOptions = data.routineStartOptionList.filter { it.isNotEmpty() }

        // 현재 날짜의 로그
        val currentDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        // Today's date is formatted in the device's default time zone. If there is no log for
        // today, this is null and every routine is shown as not completed.
        val logForToday = data.logData.firstOrNull { it.date == currentDate }

        // The index `it` is used for the filtered startOptions as well. Missing display types
        // default to "time" and missing texts default to "".
        return (0 until minSize).mapNotNull {
            runCatching {
                // 현재 인덱스의 display type 가져오기 (기본값: "time")
                val displayType = startOptions.getOrElse(it) { "time" }
                val isLocation = displayType == "location"
                val isCondition = displayType == "condition"

                val displayText = when {
                    isLocation -> data.routineLocationList.getOrElse(it) { "" }
                    isCondition -> data.routineConditionList.getOrElse(it) { "" }
                    else -> data.routineTimeList.getOrElse(it) { "" }
                }

                // 현재 날짜의 완료 여부 확인
                val routineId = data.routineIdList[it]
                // Status 1 (partial) and status 2 (complete) both count as completed here. A null
                // or absent status counts as not completed.
                val isCompleted = logForToday?.routines?.get(routineId).let { value -> value == 1 || value == 2 }

                // 태그 추출 (콤마로 구분된 문자열을 리스트로 변환)
                val tagList = data.routineTagList.getOrElse(it) { "" }
                    .split(",")
                    .filter { tag -> tag.isNotEmpty() }

                // A streak string that does not parse as an integer, such as "abc", becomes 0.
                GlanceRoutineItem(
                    id = routineId,
                    title = data.routineTitleList[it],
                    timeOrLocation = displayText,
                    isCompleted = isCompleted,
                    streakCount = data.routineStreakCountList.getOrElse(it) { "0" }.toIntOrNull() ?: 0,
                    tagIds = tagList
                )
            }.getOrNull()
        }
    }

    /**
     * Builds the shared base state for any widget type. Any exception while reading preferences or
     * routine data yields a default WidgetGlanceState.
     */
    fun loadStateForWidget(appWidgetId: Int): WidgetGlanceState {
        return try {
            val routineData = WidgetRoutineSharedPreferencesManager.getRoutineData(context)
            val widgetData = WidgetData.fromPreferences(context, appWidgetId)
            val prefs = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)

            // With no stored color for this widget, the color follows system night mode, giving
            // BLACK in dark mode. Otherwise a stored Color.WHITE gives WHITE and any other stored
            // color gives BLACK.
            val colorType = when {
                !prefs.contains("widget_color_$appWidgetId") -> {
                    if ((context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) WidgetColorType.BLACK else WidgetColorType.WHITE
                }
                else -> if (widgetData.color == Color.WHITE) WidgetColorType.WHITE else WidgetColorType.BLACK
            }

            // Selected tag ids are kept only if they still exist in tagList, so deleted tags drop
            // out. System mode and show-completed both default to true.
            WidgetGlanceState(
                color = colorType,
                opacity = widgetData.opacity,
                routineId = widgetData.routineId,
                isSystemMode = prefs.getBoolean("widget_system_mode_$appWidgetId", true),
                widgetType = widgetData.widgetType,
                weekDayLabels = getDaysOfWeek(),
                todayDayIndex = getTodayDayIndex(routineData.startWeekOn),
                startWeekOn = routineData.startWeekOn,
                routines = safeMapRoutines(routineData),
                isAvailable = routineData.availableWidget,
                selectedTagIds = prefs.getStringSet("widget_tag_ids_$appWidgetId", emptySet())
                    ?.filter { id -> routineData.tagList.any { it.id == id } } ?: emptyList(),
                showCompleted = prefs.getBoolean("widget_show_completed_$appWidgetId", true),
                availableTags = routineData.tagList.map { GlanceTagItem(it.id, it.name) },
                attendanceStreak = routineData.attendanceStreak
            )
        } catch (e: Exception) {
            WidgetGlanceState()
        }
    }

    /**
     * Adds a week of statuses to the selected routine only. Unlike loadStateForWidget,
     * buildWeeklyData is not wrapped in a try here.
     */
    fun loadWeeklyState(appWidgetId: Int): WidgetGlanceState {
        val baseState = loadStateForWidget(appWidgetId)

        val selectedRoutineId = baseState.routineId
        // "default_routine" marks a widget with no routine selected, so the base state is returned
        // unchanged.
        if (selectedRoutineId == "default_routine") return baseState

        val updatedRoutines = baseState.routines.map { routine ->
            if (routine.id == selectedRoutineId) {
                // If no routine has the selected id, every routine passes through unchanged.
                routine.copy(weeklyStatus = buildWeeklyData(selectedRoutineId))
            } else {
                routine
            }
        }

        return baseState.copy(routines = updatedRoutines)
    }

    /**
     * Exposes the private calendar builder for a single routine without loading any widget state.
     */
    fun buildCalendarDataForRoutine(routineId: String): List<CalendarDayEntry> =
        buildCalendarData(routineId)

    fun buildWeeklyDataForRoutine(routineId: String): List<WeekDayStatus> =
        buildWeeklyData(routineId)

    /**
     * Returns all checklists sorted by their top-level order. Blank or unparsable JSON gives an
     * empty list.
     */
    fun loadAllCheckLists(): List<GlanceCheckList> {
        return try {
            val raw = WidgetRoutineSharedPreferencesManager.getCheckListJson(context)
            parseCheckLists(raw).sortedBy { it.order }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * This is suspend because the auto-reset must wait for the shared Mutex before touching
     * checklist data.
     */
    suspend fun loadCheckListState(appWidgetId: Int): WidgetGlanceState {
        return try {
            val baseState = loadStateForWidget(appWidgetId)
            val prefs = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
            // "default_checklist" means no checklist has been chosen for this widget.
            val checkListId = prefs.getString("widget_checklist_id_$appWidgetId", "default_checklist")
                ?: "default_checklist"
            val fontSizeName = prefs.getString("widget_checklist_font_size_$appWidgetId", null)
            // A font size name that is missing or unknown falls back to MEDIUM.
            val fontSizeType = WidgetFontSizeType.values().find { it.name == fontSizeName }
                ?: WidgetFontSizeType.MEDIUM

            // Returns early with no checklists, so the auto-reset never runs for an unselected
            // widget.
            if (checkListId == "default_checklist") {
                return baseState.copy(
                    checkLists = emptyList(),
                    checkListId = checkListId,
                    checkListFontSize = fontSizeType
                )
            }

            // The reset runs before the checklist JSON is read below. It writes the
            // "checkListData" entry of the "DATA" preferences.
            performAutoResetIfNeeded(checkListId)

            val rawJson = WidgetRoutineSharedPreferencesManager.getCheckListJson(context)
            val parsed = parseCheckLists(rawJson)
            // This matches on the parsed id, which falls back to the JSON key. If nothing matches,
            // checkLists ends up empty.
            val filtered = parsed.filter { it.id == checkListId }

            // 완료 카운트 보강
            val enriched = filtered.map { cl ->
                val total = cl.list.size
                // For example, 5 items with 2 checked give totalItemCount 5 and checkedItemCount
                // 2.
                val completed = cl.list.count { it.checked }
                cl.copy(totalItemCount = total, checkedItemCount = completed)
            }

            baseState.copy(
                checkLists = enriched,
                checkListId = checkListId,
                checkListFontSize = fontSizeType
            )
        } catch (e: Exception) {
            // Any failure here discards the base state as well and returns defaults.
            WidgetGlanceState()
        }
    }

    fun loadCalendarState(appWidgetId: Int): WidgetGlanceState {
        val baseState = loadStateForWidget(appWidgetId)
        val selectedRoutineId = baseState.routineId
        // Same sentinel check as in loadWeeklyState: with no routine selected, no calendar is
        // built.
        if (selectedRoutineId == "default_routine") return baseState

        val updatedRoutines = baseState.routines.map { routine ->
            if (routine.id == selectedRoutineId) {
                // Only the routine matching the selected id receives calendar data.
                routine.copy(calendarStatus = buildCalendarData(selectedRoutineId))
            } else {
                routine
            }
        }

        return baseState.copy(routines = updatedRoutines)
    }

    /**
     * Each top-level key holds one checklist object. Checklists marked "deleted" are skipped. The
     * only failure that is logged is JSON that cannot be parsed at the top level, which returns an
     * empty list.
     */
    private fun parseCheckLists(dataJson: String): List<GlanceCheckList> {
        if (dataJson.isBlank()) return emptyList()
        return try {
            val obj = JSONObject(dataJson)
            val result = mutableListOf<GlanceCheckList>()
            val keys = obj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // A checklist that throws, for example when its value is not an object, is
                // silently dropped while the other checklists are kept.
                runCatching {
                    val checkListJson = obj.getJSONObject(key)
                    // This return leaves only this checklist's runCatching block, so the loop
                    // continues with the next key.
                    if (checkListJson.optBoolean("deleted", false)) return@runCatching
                    val listJson = checkListJson.optJSONArray("list") ?: JSONArray()
                    // Each item is parsed on its own, so an item without "id" is dropped. An item
                    // with no "order" takes its array index, so the third such item gets 2.
                    val items = (0 until listJson.length()).mapNotNull { idx ->
                        runCatching {
                            val scheduleJson = listJson.getJSONObject(idx)
                            GlanceCheckListItemEntry(
                                id = scheduleJson.getString("id"),
                                itemName = scheduleJson.optString("itemName", ""),
                                checked = scheduleJson.optBoolean("checked", false),
                                order = scheduleJson.optInt("order", idx)
                            )
                        }.getOrNull()
                    }.sortedBy { it.order }
                    // The checklist's order defaults to 0, and dayEndingTime defaults to 0, which
                    // auto-reset treats as unset.
                    result.add(
                        GlanceCheckList(
                            id = checkListJson.optString("id", key),
                            name = checkListJson.optString("name", ""),
                            order = checkListJson.optInt("order", 0),
                            list = items,
                            separateCompleted = checkListJson.optBoolean("separateCompleted", false),
                            autoResetCompleted = checkListJson.optBoolean("autoResetCompleted", false),
                            dayEndingTime = checkListJson.optInt("dayEndingTime", 0)
                        )
                    )
                }
            }
            result
        } catch (e: Exception) {
            Log.e("WidgetStateRepository", "parseCheckLists failed", e)
            emptyList()
        }
    }

    companion object {
        /**
         * Shared by all repository instances, this lock serializes the auto-reset's
         * read-modify-write. Mutex is not reentrant, so the code under it must not lock again.
         */
        val checkListDataLock = Mutex()
    }

    /**
     * 자동 리셋 옵션이 활성화된 체크리스트의 완료 항목을 초기화합니다.
     * 리셋 기준 시각 = 오늘/가장 최근에 지난 "리셋 시간" 중 마지막 도달 시각.
     * (예: 설정이 18:00, 현재 19:00 → 오늘 18:00 / 현재 09:00 → 어제 18:00)
     * 마지막 리셋 시각이 위 기준시각보다 이전이면 초기화를 실행합니다.
     * 체크리스트 데이터 쓰기는 Mutex로 보호됩니다.
     */
    private suspend fun performAutoResetIfNeeded(checkListId: String) {
        // This holds the per-checklist time of the last reset, while the checklist JSON itself
        // lives in "DATA".
        val prefs = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
        checkListDataLock.withLock {
            val dataPrefs = context.getSharedPreferences("DATA", Context.MODE_PRIVATE)
            val rawJson = dataPrefs.getString("checkListData", "{}") ?: "{}"
            try {
                val obj = JSONObject(rawJson)
                // withLock is inline, so these early returns exit the whole function and the lock
                // is released.
                val checkListJson = obj.optJSONObject(checkListId) ?: return
                if (!checkListJson.optBoolean("autoResetCompleted", false)) return
                val dayEndingTime = checkListJson.optInt("dayEndingTime", 0)
                // dayEndingTime is measured in minutes after midnight. A value of 0 is treated as
                // no reset time.
                if (dayEndingTime == 0) return

                val nowMs = System.currentTimeMillis()
                val lastResetAt = prefs.getLong("checkListLastResetAt_$checkListId", 0L)
                // For example, with dayEndingTime 390 (06:30) and now at 05:00, the expected time
                // is yesterday 06:30. If the last reset was yesterday at 07:00, it is already
                // current and nothing happens.
                if (getLastExpectedResetTime(dayEndingTime, nowMs) <= lastResetAt) return

                val listJson = checkListJson.optJSONArray("list") ?: return
                // Timestamps are formatted in UTC with a literal 'Z' suffix.
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                    .apply { timeZone = TimeZone.getTimeZone("UTC") }
                val isoNow = sdf.format(Date())
                // Every item is unchecked and stamped with the same time, whether or not it was
                // checked before.
                for (i in 0 until listJson.length()) {
                    val item = listJson.getJSONObject(i)
                    item.put("checked", false)
                    item.put("updatedAt", isoNow)
                }
                checkListJson.put("lastUpdatedAt", isoNow)
                // The data is written before the reset time. Both writes use apply(), which
                // commits asynchronously.
                dataPrefs.edit().putString("checkListData", obj.toString()).apply()
                prefs.edit().putLong("checkListLastResetAt_$checkListId", nowMs).apply()
            } catch (e: Exception) {
                // If the exception comes before the final write, the last-reset time stays
                // unchanged, so the reset is tried again on the next load.
                Log.e("WidgetStateRepository", "performAutoResetIfNeeded failed", e)
            }
        }
    }

    /**
     * time(분)과 now(epoch ms) 기준으로 "가장 최근에 지난 리셋 시각"(epoch ms)을 반환합니다.
     * 오늘 기준시각이 아직 지나지 않았으면 전날 기준시각을 반환합니다.
     */
    private fun getLastExpectedResetTime(dayEndingTime: Int, now: Long): Long {
        // Splits the minutes into hour and minute in the default time zone. For example, 1439
        // becomes 23:59.
        val calendar = Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, dayEndingTime / 60)
            set(Calendar.MINUTE, dayEndingTime % 60)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // When now is exactly the reset moment, today's time is returned and is not moved back a
        // day.
        if (now < calendar.timeInMillis) {
            calendar.add(Calendar.DAY_OF_MONTH, -1)
        }
        return calendar.timeInMillis
    }

    /**
     * Maps each of the seven days of the current week to that routine's logged status.
     */
    private fun buildWeeklyData(routineId: String): List<WeekDayStatus> {
        val routineData = WidgetRoutineSharedPreferencesManager.getRoutineData(context)
        val thisWeekLogs = getThisWeekLogs(routineData.logData, routineData.startWeekOn)
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

        val startCal = Calendar.getInstance().apply {
            // "Mon" starts the week on Monday, and any other value starts it on Sunday. Setting
            // DAY_OF_WEEK to firstDayOfWeek moves back to the start of the current week.
            firstDayOfWeek = if (routineData.startWeekOn == "Mon") Calendar.MONDAY else Calendar.SUNDAY
            set(Calendar.DAY_OF_WEEK, firstDayOfWeek)
        }

        // Each day is computed by adding an offset of 0 to 6 to a fresh copy of the start, so
        // Calendar handles month and year rollover.
        val dates = (0..6).map {
            (Calendar.getInstance().apply {
                time = startCal.time
                add(Calendar.DAY_OF_WEEK, it)
            }).let { cal -> sdf.format(cal.time) }
        }

        // Status 2 gives COMPLETE, 1 gives PARTIAL, and anything else, including no log, gives
        // NONE.
        return dates.map { date ->
            val status = thisWeekLogs.find { it.date == date }?.routines?.get(routineId)
            when (status) {
                2 -> WeekDayStatus.COMPLETE
                1 -> WeekDayStatus.PARTIAL
                else -> WeekDayStatus.NONE
            }
        }
    }

    /**
     * Builds a Sunday-first month grid: blank leading cells, then one entry per date of the month.
     */
    private fun buildCalendarData(routineId: String): List<CalendarDayEntry> {
        val completedDates = getCompletedRoutineDates(routineId, context)
        val partialDates = getPartiallyCompletedRoutineDates(routineId, context)
        val monthDates = CalendarUtils.generateCalendarDates()

        val cal = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1) }
        // Calendar's DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. A month starting on
        // Saturday therefore gets 6 blank cells, whatever startWeekOn says.
        val firstDayOffset = cal.get(Calendar.DAY_OF_WEEK) - 1

        return buildList {
            // Pre-month offset (empty cells)
            repeat(firstDayOffset) {
                // Blank cells carry an empty date and are flagged as outside the current month.
                add(CalendarDayEntry(date = "", status = CalendarDayStatus.NONE, isCurrentMonth = false))
            }
            // Actual month dates
            monthDates.forEach { date ->
                val status = when {
                    // A date found in both sets is shown as COMPLETE, since completed dates are
                    // checked first.
                    date in completedDates -> CalendarDayStatus.COMPLETE
                    date in partialDates -> CalendarDayStatus.PARTIAL
                    else -> CalendarDayStatus.NONE
                }
                add(CalendarDayEntry(date = date, status = status))
            }
        }
    }
}
