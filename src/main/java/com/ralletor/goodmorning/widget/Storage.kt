/*
 * Turns a JSON object that maps routine ids to objects of date keys and integer levels into one
 * RoutineLog per routine.
 */
package com.ralletor.goodmorning.widget

import com.ralletor.goodmorning.model.widget.RoutineLog
import org.json.JSONObject

fun parseRoutineLog(jsonString: String): List<RoutineLog> {
    val jsonObject = JSONObject(jsonString)
    val routineLogs = mutableListOf<RoutineLog>()

    jsonObject.keys().forEach { routineId ->
        val dateCheckMap = mutableMapOf<String, Int>()
        // getJSONObject and getInt throw JSONException on a wrongly typed value, so one bad entry
        // fails the whole parse.
        val dateJson = jsonObject.getJSONObject(routineId)

        dateJson.keys().forEach { date ->
            val level = dateJson.getInt(date)
            dateCheckMap[date] = level
        }

        routineLogs.add(RoutineLog(routineId, dateCheckMap))
    }

    return routineLogs
}
