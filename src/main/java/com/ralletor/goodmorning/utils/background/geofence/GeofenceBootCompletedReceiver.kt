/*
 * Restores saved geofences after the device reboots. On a boot-completed broadcast it takes a
 * snapshot of every entry in the GeofencePrefs store. It then needs a ReactApplicationContext to
 * build a GeofenceManager; if React has no context yet, it starts the React host and defers the
 * work to a one-shot listener. reRegister turns each stored geofence JSON into a bridge map and
 * hands it to startMonitoringLocation, with a Promise whose rejections are only logged, so one bad
 * entry does not stop the rest.
 */
package com.ralletor.goodmorning.utils.background.geofence

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.ralletor.goodmorning.module.GeofenceManager
import com.facebook.react.ReactApplication
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.Promise
import org.json.JSONObject

class GeofenceBootCompletedReceiver : BroadcastReceiver() {
  override fun onReceive(
    context: Context,
    intent: Intent?,
  ) {
    // A null intent or any other action ends the receive, so nothing runs unless the broadcast is
    // boot-completed.
    if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return

    val prefs = context.getSharedPreferences("GeofencePrefs", Context.MODE_PRIVATE)
    // The map is read once here, and the same snapshot reaches reRegister even when that runs
    // later from the listener.
    val allEntries = prefs.all

    val appContext = context.applicationContext
    // The as? cast yields null for an application that is not a ReactApplication, and the receive
    // then ends with only a log line.
    val reactApp = appContext as? ReactApplication

    if (reactApp == null) {
      Log.e("BootReceiver", "❗️ 앱 컨텍스트가 ReactApplication이 아님")
      return
    }

    val reactHost = reactApp.reactHost

    // At boot React has not started yet: start it, and re-register once its context exists.
    val reactContext = reactHost?.currentReactContext as? ReactApplicationContext
    if (reactContext == null) {
      Log.e("BootReceiver", "❗️ ReactContext가 아직 초기화되지 않음")
      reactHost?.addReactInstanceEventListener(object : ReactInstanceEventListener {
        override fun onReactContextInitialized(context: ReactContext) {
          // The listener removes itself first, so a later context initialization does not register
          // the geofences a second time.
          reactHost.removeReactInstanceEventListener(this)
          (context as? ReactApplicationContext)?.let { reRegister(it, allEntries) }
        }
      })
      // The listener is attached before start() so that the initialization event is not missed.
      reactHost?.start()
      return
    }
    reRegister(reactContext, allEntries)
  }

  private fun reRegister(
    reactContext: ReactApplicationContext,
    allEntries: Map<String, *>,
  ) {
    // One manager instance serves every entry in the loop.
    val geofenceManager = GeofenceManager(reactContext)

    for ((key, value) in allEntries) {
      // Only keys prefixed geofence_ with string values are treated as stored geofences. For
      // example, geofence_home holding a JSON string is used, while other keys or non-string
      // values are skipped.
      if (!key.startsWith("geofence_") || value !is String) continue

      // JSONObject and the get calls throw when the text is malformed or a field is missing or has
      // the wrong type; the catch below logs that and moves on to the next entry.
      try {
        val json = JSONObject(value)
        val params =
          Arguments.createMap().apply {
            putString("identifier", json.getString("identifier"))
            putDouble("latitude", json.getDouble("latitude"))
            putDouble("longitude", json.getDouble("longitude"))
            putDouble("radius", json.getDouble("radius"))
            putBoolean("isEntry", json.getBoolean("isEntry"))
            putBoolean("isExit", json.getBoolean("isExit"))
          }

        geofenceManager.startMonitoringLocation(
          params,
          object : Promise {
            override fun resolve(value: Any?) {
              val identifier = json.getString("identifier")
            }

            override fun reject(
              code: String?,
              message: String?,
            ) {
              Log.e("BootReceiver", "❌ Geofence 재등록 실패: $message")
            }

            override fun reject(throwable: Throwable) {
              Log.e("BootReceiver", "❌ Geofence 재등록 실패: ${throwable.message}", throwable)
            }

            override fun reject(
              code: String?,
              throwable: Throwable?,
            ) {
              Log.e("BootReceiver", "❌ Geofence 재등록 실패: ${throwable?.message}", throwable)
            }

            override fun reject(message: String) {
              Log.e("BootReceiver", "❌ Geofence 재등록 실패: $message")
            }

            override fun reject(
              code: String?,
              message: String?,
              throwable: Throwable?,
            ) {
              Log.e("BootReceiver", "❌ Geofence 재등록 실패: $message", throwable)
            }

            override fun reject(
              throwable: Throwable,
              userInfo: com.facebook.react.bridge.WritableMap,
            ) {
              Log.e("BootReceiver", "❌ Geofence 재등록 실패: ${throwable.message}", throwable)
            }

            override fun reject(
              code: String?,
              userInfo: com.facebook.react.bridge.WritableMap,
            ) {
              Log.e("BootReceiver", "❌ Geofence 재등록 실패: $code")
            }

            override fun reject(
              code: String?,
              throwable: Throwable?,
              userInfo: com.facebook.react.bridge.WritableMap,
            ) {
              Log.e("BootReceiver", "❌ Geofence 재등록 실패: $code", throwable)
            }

            override fun reject(
              code: String?,
              message: String?,
              userInfo: com.facebook.react.bridge.WritableMap,
            ) {
              Log.e("BootReceiver", "❌ Geofence 재등록 실패: $message")
            }

            override fun reject(
              code: String?,
              message: String?,
              throwable: Throwable?,
              userInfo: com.facebook.react.bridge.WritableMap?,
            ) {
              Log.e("BootReceiver", "❌ Geofence 재등록 실패: $message", throwable)
            }
          },
        )
      } catch (e: Exception) {
        Log.e("BootReceiver", "❗️ Geofence 재등록 중 예외 발생", e)
      }
    }
  }
}
