/*
 * Toggles one checklist item from a widget tap. Under the shared checkListDataLock, it flips the
 * item's checked flag inside the JSON stored as checkListData in the DATA preferences. It then
 * reloads this widget's checklist state by app widget id, writes that state into Glance and
 * redraws CheckListGlanceWidget. The write has to finish before the reload so the new flag is what
 * gets shown.
 */
package com.ralletor.goodmorning.widget.glance.action

import android.content.Context
import android.util.Log
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.appwidget.GlanceAppWidgetManager
import com.ralletor.goodmorning.widget.glance.state.WidgetGlanceStateDefinition
import com.ralletor.goodmorning.widget.glance.state.WidgetStateRepository
import com.ralletor.goodmorning.widget.glance.widget.CheckListGlanceWidget
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 위젯 체크리스트 아이템 체크 토글 액션.
 * SharedPreferences의 체크리스트 데이터를 갱신한 뒤 위젯 상태와 CheckListGlanceWidget을 업데이트한다.
 */
class CheckListToggleAction : ActionCallback {
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters,
    ) {
        // Both parameters are required; a tap missing either key changes nothing and does not
        // redraw.
        val checkListId = parameters[CHECK_LIST_ID_KEY] ?: return
        val itemId = parameters[ITEM_ID_KEY] ?: return

        // The read-modify-write runs under the shared lock so two quick taps, or any other holder
        // of the same lock, cannot both read the old JSON and lose one toggle.
        WidgetStateRepository.checkListDataLock.withLock {
            withContext(Dispatchers.Default) {
                val prefs = context.getSharedPreferences("DATA", Context.MODE_PRIVATE)
                val json = prefs.getString("checkListData", "{}") ?: "{}"
                val updated = toggleCheckListItem(json, checkListId, itemId)
                // apply() updates the in-memory preferences at once, so the reload below already
                // sees the new JSON even before it reaches disk.
                prefs.edit().putString("checkListData", updated).apply()
            }
        }

        val appWidgetId = GlanceAppWidgetManager(context).getAppWidgetId(glanceId)
        val checkListState = withContext(Dispatchers.IO) {
            WidgetStateRepository(context).loadCheckListState(appWidgetId)
        }
        // The whole Glance state for this widget is replaced with the freshly loaded state rather
        // than patched.
        updateAppWidgetState(context, WidgetGlanceStateDefinition, glanceId) { checkListState }
        CheckListGlanceWidget().update(context, glanceId)
    }

    private fun toggleCheckListItem(json: String, checkListId: String, itemId: String): String {
        return try {
            // UTC timestamp with milliseconds; for example, a local 18:30 in UTC+9 is written with
            // hour 09 and a trailing Z.
            val now = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                .also { it.timeZone = TimeZone.getTimeZone("UTC") }
                .format(Date())

            val root = JSONObject(json)
            // An unknown checklist id, or one without a list array, returns the input unchanged,
            // so no timestamp is written.
            val checkList = root.optJSONObject(checkListId) ?: return json
            val list = checkList.optJSONArray("list") ?: return json
            for (i in 0 until list.length()) {
                val item = list.getJSONObject(i)
                // Only the first item with a matching id is flipped, and a missing checked counts
                // as false, so its first toggle sets true; when nothing matches, lastUpdatedAt is
                // still stamped below.
                if (item.optString("id") == itemId) {
                    item.put("checked", !item.optBoolean("checked", false))
                    item.put("updatedAt", now)
                    break
                }
            }
            checkList.put("lastUpdatedAt", now)
            root.toString()
        } catch (e: Exception) {
            Log.e("CheckListToggleAction", "toggleCheckListItem failed: checkListId=$checkListId, itemId=$itemId", e)
            json
        }
    }

    companion object {
        val CHECK_LIST_ID_KEY = ActionParameters.Key<String>("checkListId")
        val ITEM_ID_KEY = ActionParameters.Key<String>("itemId")
    }
}
