/*
 * Builds JSON property sets for analytics events and routes them one of two ways. Dev and widget
 * events go into NativeEventBuffer for the app process to read later. Routine events go straight
 * to NativeAnalytics.track. When building the routine or widget properties fails, the error is
 * logged and the event is still sent with the keys added before the failure.
 */
package com.ralletor.goodmorning.utils

import android.content.Context
import android.util.Log
import com.ralletor.goodmorning.alarm.model.AlarmRoutine
import org.json.JSONException
import org.json.JSONObject

object LogUtil {

    private const val TAG = "LogUtil"

    fun sendDevEvent(context: Context, eventName: String, text: String) {
        val props = JSONObject().put("text", text)
        NativeEventBuffer.add(context, eventName, props)
    }

    fun sendEvent(
        context: Context,
        eventName: String,
        alarmRoutine: AlarmRoutine,
        pageName: String? = null,
        props: JSONObject? = null,
    ) {
        val eventProps = JSONObject()
        try {
            eventProps
                .put("routine_id", alarmRoutine.id)
                .put("routine_name", alarmRoutine.title)
                .put("start_reminder", "alarm")
                .put("source", "alarm")
                .put(
                    "start_time",
                    alarmRoutine.hour * 60 + alarmRoutine.minute
                )

            if (pageName != null) {
                eventProps.put("page_name", pageName)
            }

            // Caller props are copied in after the fixed keys, so a caller key such as source
            // overwrites the default value.
            props?.let {
                val keys = it.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    eventProps.put(key, it.get(key))
                }
            }
        } catch (e: JSONException) {
            // A JSONException stops the remaining puts, so eventProps may hold only the keys
            // written before the failure.
            Log.e(TAG, "Error creating event properties", e)
            // Still track event even if properties fail
        }

        NativeAnalytics.track(context, eventName, eventProps)
    }

    fun sendWidgetEvent(
        context: Context,
        eventName: String,
        type: String,
        widgetInstalled: Boolean? = null
    ) {
        val properties = org.json.JSONObject()
        try {
            properties.put("type", type)
            // widget_installed is written only when a value is given; a null value leaves the key
            // out entirely.
            widgetInstalled?.let { properties.put("widget_installed", it) }
        } catch (e: org.json.JSONException) {
            Log.e(TAG, "Error creating widget event properties", e)
        }
        // Buffer for the app process to pick up later.

        NativeEventBuffer.add(context, eventName, properties)
    }
}
