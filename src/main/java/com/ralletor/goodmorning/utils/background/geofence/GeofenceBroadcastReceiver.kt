/*
 * Handles geofence transition broadcasts. onReceive parses the intent into a GeofencingEvent and
 * checks it for errors. It then builds a message for each triggering geofence from its request id
 * and the transition type. If a process of this package is in the foreground, the message goes to
 * JS as a GeofenceEvent through the current React context; otherwise it is put in a "message"
 * extra and passed to startService. Progress and failures are reported as dev events through
 * LogUtil.
 */
package com.ralletor.goodmorning.utils.background.geofence

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.ralletor.goodmorning.utils.LogUtil
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReactContext
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingEvent
import java.io.PrintWriter
import java.io.StringWriter

class GeofenceBroadcastReceiver : BroadcastReceiver() {
  /**
   * A null React host or context yields null. A failed cast of the application to ReactApplication
   * is caught and also yields null.
   */
  private fun getReactContext(context: Context): ReactContext? =
    try {
      (context.applicationContext as ReactApplication).reactHost?.currentReactContext
    } catch (e: Exception) {
      Log.e("GeofenceReceiver", "ReactContext error", e)
      null
    }

  /**
   * Returns true only when a running process named after this package reports
   * IMPORTANCE_FOREGROUND; a null process list counts as background.
   */
  private fun isAppInForeground(context: Context): Boolean {
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val runningAppProcesses = activityManager.runningAppProcesses ?: return false
    val packageName = context.packageName
    for (processInfo in runningAppProcesses) {
      if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
        processInfo.processName == packageName
      ) {
        return true
      }
    }
    return false
  }

  private fun sendEventToJS(
    context: Context,
    eventName: String,
  ) {
    // With no React context the emit is skipped and the event is dropped.
    getReactContext(context)?.getJSModule(ReactContext.RCTDeviceEventEmitter::class.java)?.emit(
      "GeofenceEvent",
      eventName,
    )
  }

  override fun onReceive(
    context: Context,
    intent: Intent,
  ) {
    try {
      val geofencingEvent: GeofencingEvent? = GeofencingEvent.fromIntent(intent)

      LogUtil.sendDevEvent(context, "dev_location_receive", "receive_on_receive")

      if (geofencingEvent == null) {
        Log.e("GeofenceReceiver", "geofencingEvent is null")
        LogUtil.sendDevEvent(context, "dev_location_error", "none_event")
        return
      }

      if (geofencingEvent.hasError()) {
        val errorMessage = GeofenceStatusCodes.getStatusCodeString(geofencingEvent.errorCode)
        Log.e("GeofenceReceiver", "Geofencing error: $errorMessage")
        LogUtil.sendDevEvent(context, "dev_location_error", "receiver_first")
        return
      }

      val transition = geofencingEvent.geofenceTransition
      val triggeringGeofences = geofencingEvent.triggeringGeofences

      // This is evaluated once, so every geofence in this event takes the same route.
      val isForeground = isAppInForeground(context)

      LogUtil.sendDevEvent(
        context,
        "dev_location_receive",
        "receive_triggeringGeofences_${triggeringGeofences?.size}",
      )
      triggeringGeofences?.forEach { geofence ->
        val geofenceRequestId = geofence.requestId

        LogUtil.sendDevEvent(
          context,
          "dev_location_receive",
          "receive_identifier_$geofenceRequestId",
        )

        if (geofenceRequestId != null) {
          // A fresh intent is built for each geofence, so one geofence's message extra is never
          // carried over to the next start.
          val serviceIntent = Intent(context, GeofenceBroadcastHeadlessReceiver::class.java)

          // Message format per transition: request id home gives home_enter on enter, home_exit on
          // exit, and plain home on dwell.
          when (transition) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> {
              val transitionEnter = "${geofenceRequestId}_enter"

              if (isForeground) {
                sendEventToJS(context, transitionEnter)
              } else {
                serviceIntent.putExtra("message", transitionEnter)
                context.startService(serviceIntent)
              }

              LogUtil.sendDevEvent(context, "dev_location_enter", "receiver_enter")
            }

            Geofence.GEOFENCE_TRANSITION_EXIT -> {
              val transitionExit = "${geofenceRequestId}_exit"

              if (isForeground) {
                sendEventToJS(context, transitionExit)
              } else {
                serviceIntent.putExtra("message", transitionExit)
                context.startService(serviceIntent)
              }

              LogUtil.sendDevEvent(context, "dev_location_exit", "receiver_exit")
            }

            Geofence.GEOFENCE_TRANSITION_DWELL -> {
              if (isForeground) {
                sendEventToJS(context, geofenceRequestId)
              } else {
                serviceIntent.putExtra("message", geofenceRequestId)
                context.startService(serviceIntent)
              }

              LogUtil.sendDevEvent(context, "dev_location_dwell", "receiver_dwell")
            }

            else -> Log.w("GeofenceReceiver", "Unknown transition: $transition")
          }
        }
      }
    } catch (e: java.lang.Exception) {
      Log.e("GeofenceReceiver", "Geofence error", e)
      val errorString = StringWriter()
      // The full stack trace is turned into text and sent as the dev event's value.
      e.printStackTrace(PrintWriter(errorString))
      LogUtil.sendDevEvent(context, "dev_location_error", errorString.toString())
    }
  }
}
