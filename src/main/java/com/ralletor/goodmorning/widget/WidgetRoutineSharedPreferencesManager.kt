/*
 * Reads widget state from the app-private SharedPreferences file named DATA and turns it into
 * values the widget can use. getCheckListJson returns the stored check list JSON unparsed.
 * getRoutineData reads one JSON object of "||"-joined string fields, plus three separate keys, and
 * builds a RoutineData from them. When the routine entry is absent, empty or not valid JSON, it
 * falls back to getDefaultRoutineData instead of throwing.
 */
package com.ralletor.goodmorning.widget

import android.content.Context
import android.content.SharedPreferences

import com.ralletor.goodmorning.model.widget.RoutineData
import com.ralletor.goodmorning.model.widget.WidgetTagItem

import org.json.JSONException
import org.json.JSONObject

/**
 * Utility class to read routine and check list data from SharedPreferences
 */
object WidgetRoutineSharedPreferencesManager {
    private const val PREF_NAME = "DATA"
    private const val KEY_ROUTINE_DATA = "routineData"
    private const val KEY_ROUTINE_ACTIVE_DATA = "routineActiveData"
    private const val KEY_ROUTINE_LOG_DATA = "logData"
    private const val KEY_CHECK_LIST_DATA = "checkListData"
    private const val KEY_AVAILABLE_WIDGET = "availableWidget"

    private fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Get check list data as JSON string
     */
    fun getCheckListJson(context: Context): String {
        // An absent key yields "{}", an empty JSON object, so the non-null assertion holds for
        // missing data.
        return getPreferences(context).getString(KEY_CHECK_LIST_DATA, "{}")!!
    }

    /**
     * Get routine data bundle
     */
    fun getRoutineData(context: Context): RoutineData {
        val sharedPreferences = getPreferences(context)
        

        val routineDataString = sharedPreferences.getString(KEY_ROUTINE_DATA, null)
        val routineActiveJson = sharedPreferences.getString(KEY_ROUTINE_ACTIVE_DATA, "{}")
        val routineLogJson = sharedPreferences.getString(KEY_ROUTINE_LOG_DATA, "{}")
        val availableWidget = sharedPreferences.getString(KEY_AVAILABLE_WIDGET, "false")
        
        // A null or empty routine string skips parsing entirely, and the three values read just
        // above are then ignored.
        if (routineDataString.isNullOrEmpty()) {
            return getDefaultRoutineData()
        }

        return try {
            val json = JSONObject(routineDataString)
            
            // Each list field is one string joined by "||". This filtered form drops empty pieces,
            // so "a||||b" gives [a, b] and a missing field gives an empty list.
            val routineTitleList = json.optString("routineTitleList", "")
                .split("||")
                .filter { it.isNotEmpty() }
                .toList()

            val routineTimeList = json.optString("routineTimeList", "")
                .split("||")
                .filter { it.isNotEmpty() }
                .toList()

            val routineIdList = json.optString("routineIdList", "")
                .split("||")
                .filter { it.isNotEmpty() }
                .toList()

            val todayIdList = json.optString("todayIdList", "")
                .split("||")
                .filter { it.isNotEmpty() }
                .toList()
            // This list is left unfiltered, so empty pieces keep their slot: "a||||b" gives [a,
            // "", b]. A missing field gives a one-element list holding an empty string rather than
            // an empty list. The start option, condition and location lists below follow the same
            // rule.
            val routineTagList = json.optString("routineTagList", "")
                .split("||")
                .toList()
            // Each tag entry is "name:color"; entries without a name or color are skipped
            val tagList = json.optString("tagList", "")
                .split("||")
                .mapNotNull { item ->
                    val idx = item.indexOf(':')
                    // For "Work:#FF0000" the colon is at index 4, giving name "Work" and color
                    // "#FF0000". A piece like ":red" (index 0), a piece with no colon (index -1)
                    // and the empty string from a missing field are all dropped. "a:b:c" splits at
                    // the first colon, giving name "a" and color "b:c".
                    if (idx <= 0) null else {
                        val name = item.substring(0, idx)
                        val color = item.substring(idx + 1)
                        if (color.isEmpty()) null else WidgetTagItem(name, color)
                    }
                }
            val routineListActiveData = parseRoutineLog(routineActiveJson ?: "{}")
            val routineListLogData = parseRoutineLog(routineLogJson ?: "{}")
            val routinePeriodList = json.optString("routinePeriodList", "")
                .split("||")
                .filter { it.isNotEmpty() }
                .toList()
            val routineWeekAlarmStatusList = json.optString("routineWeekAlarmStatusList", "")
                .split("||")
                .filter { it.isNotEmpty() }
                .toList()
            val routineStartOptionList = json.optString("routineStartOptionList", "")
                .split("||")
                .toList()

            val routineConditionList = json.optString("routineConditionList", "")
                .split("||")
                .toList()

            val routineLocationList = json.optString("routineLocationList", "")
                .split("||")
                .toList()

            val routineTotalCountList = json.optString("routineTotalCountList", "")
                .split("||")
                .filter { it.isNotEmpty() }
                .toList()

            val routineStreakCountList = json.optString("routineStreakCountList", "")
                .split("||")
                .filter { it.isNotEmpty() }
                .toList()
            
            // Only the exact string "false", which is also the default for an absent key, gives
            // false; "true", "" or any other value gives true.
            val availableWidgetBool = availableWidget != "false"

            // Any value other than "Mon", including a missing key or "mon", is normalised to
            // "Sun".
            val startWeekOn = json.optString("startWeekOn", "Sun").let { v ->
                if (v == "Mon") "Mon" else "Sun"
            }
            // Unparsable text becomes 0 and negatives are clamped, so "-3" gives 0 and "12" gives
            // 12.
            val attendanceStreak = json.optString("attendanceStreak", "0")
                .toIntOrNull()?.coerceAtLeast(0) ?: 0
            RoutineData(
                routineTitleList = routineTitleList,
                routineTimeList = routineTimeList,
                routineIdList = routineIdList,
                todayIdList = todayIdList,
                routineActiveData = routineListActiveData,
                logData = routineListLogData,
                routinePeriodList = routinePeriodList,
                routineWeekAlarmStatusList = routineWeekAlarmStatusList,
                routineStartOptionList = routineStartOptionList,
                routineConditionList = routineConditionList,
                routineLocationList = routineLocationList,
                routineTotalCountList = routineTotalCountList,
                routineStreakCountList = routineStreakCountList,
                availableWidget = availableWidgetBool,
                startWeekOn = startWeekOn,
                routineTagList = routineTagList,
                tagList = tagList,
                attendanceStreak = attendanceStreak
            )
        } catch (e: JSONException) {
            // Only JSONException is caught, such as the one the JSONObject constructor throws for
            // text that is not a JSON object; optString returns its fallback instead of throwing.
            e.printStackTrace()
            getDefaultRoutineData()
        }
    }

    /**
     * Default routine data
     */
    private fun getDefaultRoutineData(): RoutineData {
        // The named arguments cover only the list fields, so availableWidget, startWeekOn,
        // routineTagList, tagList and attendanceStreak take RoutineData's own defaults.
        return RoutineData(
            routineTitleList = emptyList(),
            routineTimeList = emptyList(),
            routineIdList = emptyList(),
            todayIdList = emptyList(),
            routineActiveData = emptyList(),
            logData = emptyList(),
            routinePeriodList = emptyList(),
            routineWeekAlarmStatusList = emptyList(),
            routineStartOptionList = emptyList(),
            routineConditionList = emptyList(),
            routineLocationList = emptyList(),
            routineTotalCountList = emptyList(),
            routineStreakCountList = emptyList()
        )
    }
}
