/*
 * Stores JSON strings and settings from React Native JavaScript in the DATA shared preferences and
 * refreshes the home-screen widgets through UpdateWidgets after each write. set also resets widget
 * routine selections in WidgetPrefs whose routine id no longer appears in the new data, and
 * clearWidgetData wipes both preference files. The other methods read widget options back for the
 * first placed widget or open system settings screens, preferring the current activity while it is
 * still alive.
 */
package com.ralletor.goodmorning.module

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Log

import com.ralletor.goodmorning.NativeSharedStorageSpec
import com.ralletor.goodmorning.Widget
import com.ralletor.goodmorning.widget.UpdateWidgets
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext

import org.json.JSONObject

class SharedStorage(context: ReactApplicationContext) : NativeSharedStorageSpec(context) {
    var context: ReactApplicationContext = context
     
    override fun getName(): String {
        return "SharedStorage"
    }

    /**
     * routineData is committed synchronously before the cleanup and the widget refresh, so it
     * stays saved even if the cleanup below fails.
     */
    override fun set(data: String, promise: Promise) {
        val sharedPreferences = this.context.getSharedPreferences("DATA", Context.MODE_PRIVATE)

        val edit = sharedPreferences.edit()
        edit.putString("routineData", data)
        edit.commit()

        // Cleanup: lightweight compare (prefs vs routineData)
        try {
            val jsonParsedData = JSONObject(data)
            // Routine ids are joined with "||"
            val routineIdList = jsonParsedData.optString("routineIdList", "")
            val validRoutineIds = routineIdList.split("||")
                .filter { it.isNotEmpty() }
                .toSet()

            val widgetPrefs = this.context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
            val allPrefs = widgetPrefs.all
            var cleanedCount = 0

            with(widgetPrefs.edit()) {
                for ((key, value) in allPrefs) {
                    // Only String values under widget_routine_id_ keys are checked; an id missing
                    // from the set, such as c when the set is {a, b}, becomes default_routine,
                    // while all other widget keys keep their values.
                    if (key.startsWith("widget_routine_id_") && value is String && !validRoutineIds.contains(value) && value != "default_routine") {
                        // Clean: reset to default (keep other settings)
                        putString(key, "default_routine")
                        cleanedCount++
                    }
                }
                // The editor is committed only when at least one key changed, so an unchanged file
                // is not rewritten.
                if (cleanedCount > 0) {
                    commit()
                }
            }
        } catch (e: Exception) {
            // Log error but don't crash set()
            Log.e("SharedStorage", "Failed to auto-clean widget prefs", e)
        }

        UpdateWidgets().updateWidgets(this.context)

        promise.resolve(null)
    }

    override fun setAvailableWidget(data: String?) {
        val sharedPreferences = this.context.getSharedPreferences("DATA", Context.MODE_PRIVATE)
        val edit = sharedPreferences.edit()
        // data!! throws on null here and in setLogData and setRoutineActiveData, while
        // setCheckListData and setLumiConfig accept null, which putString treats as removing the
        // key.
        edit.putString("availableWidget", data!!)
        edit.commit()

        UpdateWidgets().updateWidgets(this.context)
    }

    override fun setCheckListData(data: String?) {
        val sharedPreferences = this.context.getSharedPreferences("DATA", Context.MODE_PRIVATE)
        val edit = sharedPreferences.edit()
        edit.putString("checkListData", data)
        // apply updates the in-memory preferences at once and writes to disk in the background,
        // unlike the blocking commit used by set, setAvailableWidget, setLogData and
        // setRoutineActiveData.
        edit.apply()

        UpdateWidgets().updateWidgets(this.context)
    }

    override fun setLogData(data: String?) {
        val sharedPreferences = this.context.getSharedPreferences("DATA", Context.MODE_PRIVATE)
        val edit = sharedPreferences.edit()
        edit.putString("logData", data!!)
        edit.commit()

        UpdateWidgets().updateWidgets(this.context)
    }

    override fun setLumiConfig(data: String?) {
        val sharedPreferences = this.context.getSharedPreferences("DATA", Context.MODE_PRIVATE)
        val edit = sharedPreferences.edit()
        edit.putString("lumiConfig", data)
        edit.apply()

        UpdateWidgets().updateWidgets(this.context)
    }

    override fun setRoutineActiveData(data: String?) {
        val sharedPreferences = this.context.getSharedPreferences("DATA", Context.MODE_PRIVATE)
        val edit = sharedPreferences.edit()
        edit.putString("routineActiveData", data!!)
        edit.commit()

        UpdateWidgets().updateWidgets(this.context)
    }

    override fun getCheckListData(promise: Promise) {
        val sharedPreferences = this.context.getSharedPreferences("DATA", Context.MODE_PRIVATE)
        // Resolves with the string {} when no checklist has been stored.
        promise.resolve(sharedPreferences.getString("checkListData", "{}"))
    }

    /**
     * Reports options for the first widget id only; for example three stored tag ids and no saved
     * show-completed flag give {"tagCount":3,"showCompleted":true}. With no placed widget, or on
     * any exception, it resolves {} instead of rejecting.
     */
    override fun getWidgetListOptions(promise: Promise) {
        try {
            val widgetManager = AppWidgetManager.getInstance(context)
            val thisWidget = ComponentName(context, Widget::class.java)
            val appWidgetIds = widgetManager.getAppWidgetIds(thisWidget)

            if (appWidgetIds == null || appWidgetIds.isEmpty()) {
                promise.resolve("{}")
                return
            }

            val widgetId = appWidgetIds.first()
            val prefs = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
            val tagIds = prefs.getStringSet("widget_tag_ids_" + widgetId, emptySet()) ?: emptySet()
            val showCompleted = prefs.getBoolean("widget_show_completed_" + widgetId, true)

            val result = """{"tagCount":${tagIds.size},"showCompleted":$showCompleted}"""
            promise.resolve(result)
        } catch (e: Exception) {
            promise.resolve("{}")
        }
    }

    override fun setGDPRConsent(status: String?) {
        status!!
    }

    override fun appDetailsSettings() {
        val activity: Activity? = getCurrentActivity()

        // The package is put under app_package and app_uid as well as under
        // android.provider.extra.APP_PACKAGE, so the notification-settings screen finds it under
        // either set of keys.
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            .putExtra("app_package", context.packageName)
            .putExtra("app_uid", context.applicationInfo.uid)
            .putExtra("android.provider.extra.APP_PACKAGE", context.packageName)
        // When no activity can handle the intent, nothing is started and nothing is logged.
        val canResolve = intent.resolveActivity(context.packageManager) != null
        if (canResolve) {
            try {
                if (activity != null && !activity.isDestroyed && !activity.isFinishing) {
                    activity.startActivity(intent)
                } else {
                    // Falls back to the application context when there is no live activity;
                    // FLAG_ACTIVITY_NEW_TASK allows that start.
                    context.startActivity(intent)
                }
            } catch (e: Exception) {
                Log.e("SharedStorage", "Failed to start app details settings", e)
            }
        }
    }

    /**
     * Opens system settings only through a live current activity; a failed start is logged as an
     * error, while a missing, destroyed or finishing activity only produces the warning below.
     */
    override fun linkAndroidSettings() {
        val activity: Activity? = getCurrentActivity()
        var canOpenSettings = activity != null
        if (canOpenSettings) {
            if (activity!!.isDestroyed || activity.isFinishing) {
                canOpenSettings = false
            } else {
                // Activity is healthy, proceed to start
                try {
                    activity.startActivity(Intent(Settings.ACTION_SETTINGS))
                } catch (e: Exception) {
                    Log.e("SharedStorage", "Failed to start settings activity", e)
                }
            }
        }

        if (!canOpenSettings) {
            Log.w("SharedStorage", "Activity is null, destroyed, or finishing; cannot start settings")
        }
    }

    /**
     * Removes every key in both DATA and WidgetPrefs, including routine data and per-widget
     * settings, committing each synchronously before the widgets are refreshed; any failure
     * rejects with CLEAR_WIDGET_ERROR.
     */
    override fun clearWidgetData(promise: Promise) {
        try {
            // Clear main DATA prefs
            val sharedPreferences = context.getSharedPreferences("DATA", Context.MODE_PRIVATE)
            with(sharedPreferences.edit()) {
                clear()
                commit()
            }

            // Clear WidgetPrefs (routine IDs and settings)
            val widgetPreferences = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
            with(widgetPreferences.edit()) {
                clear()
                commit()
            }

            // Update widgets
            UpdateWidgets().updateWidgets(context)

            promise.resolve(null)
        } catch (e: Exception) {
            Log.e("SharedStorage", "Failed to clear widget data", e)
            promise.reject("CLEAR_WIDGET_ERROR", e.message, e)
        }
    }
}
