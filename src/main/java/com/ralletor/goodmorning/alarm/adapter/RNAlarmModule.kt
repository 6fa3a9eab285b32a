/*
 * Bridges JavaScript alarm calls to the native alarm code. Routine maps from JavaScript become
 * AlarmRoutine objects, are scheduled by AlarmController.set, and each resulting start time is
 * logged under "AlarmSchedule" in LogStorage. Cancelling works on AlarmController.alarmList and
 * its alarm manager. Starting, restarting and language changes go as broadcasts to AlarmReceiver
 * with an action string, while clearing stops AlarmService directly. The TEST_ methods read or
 * clear named LogStorage logs.
 */
package com.ralletor.goodmorning.alarm.adapter

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.ralletor.goodmorning.LogStorage
import com.ralletor.goodmorning.alarm.AlarmReceiver
import com.ralletor.goodmorning.alarm.AlarmService
import com.ralletor.goodmorning.alarm.model.AlarmController
import com.ralletor.goodmorning.alarm.model.AlarmRoutine
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import java.text.SimpleDateFormat

class RNAlarmModule(reactContext: ReactApplicationContext) :
        ReactContextBaseJavaModule(reactContext) {

    private var alarmManager: AlarmManager? = null
    private val alarmList: List<PendingIntent> = mutableListOf()

    /**
     * React Native exposes the module to JavaScript under this name, so it must match the name the
     * JavaScript side looks up.
     */
    override fun getName(): String = "RNAlarmModule"

    @ReactMethod
    fun TEST_restartAlarmService() {
        // The REPEATING log is cleared before any restart, even when the restart is then skipped
        // for lack of permission.
        LogStorage.clear(reactApplicationContext, "REPEATING")
        // No promise is passed, so only the Boolean result is used; without overlay permission the
        // settings screen opens and no broadcast is sent.
        if (activatePermission(null)) {
            val intent = Intent(reactApplicationContext, AlarmReceiver::class.java)
            intent.action = "RESTART_SERVICE"
            reactApplicationContext.sendBroadcast(intent)
        }
    }

    @ReactMethod
    fun TEST_clearAlarmService() {
        alarmList.forEach { pendingIntent -> alarmManager!!.cancel(pendingIntent) }
        // The alarms set through this module are kept by AlarmController, not in alarmList.
        AlarmController.removeAll(reactApplicationContext)
        LogStorage.clear(reactApplicationContext, "AlarmSchedule")
        reactApplicationContext.stopService(Intent(reactApplicationContext, AlarmService::class.java))
    }

    @ReactMethod
    fun TEST_setAlarmList(routineList: ReadableMap, promise: Promise) {
        reactApplicationContext.apply {
            // A missing "alarmRoutineList" key schedules nothing, yet the promise still resolves
            // "success".
            routineList.getArray("alarmRoutineList")?.let {
                for (i in 0 until it.size()) {
                    // Every entry must be a map; a null entry throws here, leaving earlier
                    // routines scheduled and the promise unresolved.
                    val routineMap = it.getMap(i)!!
                    val alarmRoutine = AlarmRoutine(routineMap)
                    Log.w("ALARM_ROUTINE", routineMap.toString())
                    val startTime = AlarmController.set(this, alarmRoutine)
                    // The pattern gives a 24-hour timestamp in the device's default time zone,
                    // followed by the routine's "title".
                    LogStorage.put(this, "AlarmSchedule", "setAlarm : ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(startTime)} : ${routineMap.getString("title")}")
                }
            }
        }
        promise.resolve("success")
    }


    @ReactMethod
    fun isRunningAlarmService(promise: Promise) {
        val serviceClass: Class<*> = AlarmService::class.java
        val manager = reactApplicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Integer.MAX_VALUE puts no cap on the list; the service is matched by its fully qualified
        // class name.
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                promise.resolve(true)
                return
            }
        }
        promise.resolve(false)
    }


    @ReactMethod
    fun hasPermission(promise: Promise) {
        reactApplicationContext.apply {
            promise.resolve(Settings.canDrawOverlays(this))
        }
    }


    @ReactMethod
    fun activatePermission(promise: Promise?): Boolean {
        reactApplicationContext.apply {
            // Below Android M overlay permission is granted at install, so the code falls through
            // to resolve true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    // The "package:" URI opens the overlay settings page for this app only.
                    val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
                    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
                    // non-Activity context.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    startActivity(intent)
                    // This resolves false at once and does not wait for the user's choice;
                    // JavaScript must call hasPermission again to learn the outcome.
                    promise?.resolve(false)
                    return false
                }
            }
        }
        promise?.resolve(true)
        return true
    }

    @ReactMethod
    fun setAlarm(routine: ReadableMap, promise: Promise) {
        reactApplicationContext.apply {
            // Add AlarmRoutine
            val alarmRoutine: AlarmRoutine = AlarmRoutine(routine)
            val startTime = AlarmController.set(this, alarmRoutine)
            LogStorage.put(this, "AlarmSchedule", "setAlarm : ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(startTime)} : ${routine.getString("title")}")
        }
        promise.resolve("success")
    }


    @ReactMethod fun startAlarmService() {
        val intent = Intent(reactApplicationContext, AlarmReceiver::class.java)
        intent.action = "START_SERVICE"
        reactApplicationContext.sendBroadcast(intent)
    }


    @ReactMethod
    fun cancelAlarm(routine: ReadableMap) {
        // JavaScript passes the routine as a map, as it does to setAlarm.
        val alarmRoutine = AlarmRoutine(routine)
        // Every alarm with the same id is cancelled, so duplicates are all cleared.
        for (alarm in AlarmController.alarmList) {
            if (alarmRoutine.id == alarm.id) {
                AlarmController.alarmManager!!.cancel(alarm.pendingIntent)
            }
        }
        // Removal happens after the loop, because removing inside the for-each would throw a
        // ConcurrentModificationException.
        AlarmController.alarmList.removeIf { alarmRoutine.id == it.id }
    }

    @ReactMethod
    fun cancelAllAlarm() {
        AlarmController.removeAll(reactApplicationContext)
    }

    @ReactMethod
    fun TEST_getRoutineRepeatingAlarmLog(promise: Promise) {
        promise.resolve(LogStorage.TEST_getJSONString(reactApplicationContext, "REPEATING"))
    }

    @ReactMethod
    fun TEST_getRoutineSnoozeAlarmLog(promise: Promise) {
        promise.resolve(LogStorage.TEST_getJSONString(reactApplicationContext, "SNOOZE"))
    }

    @ReactMethod
    fun TEST_getRoutineAlarmActivationLog(promise: Promise) {
        promise.resolve(LogStorage.TEST_getJSONString(reactApplicationContext, "ACTIVATION"))
    }

    @ReactMethod
    fun TEST_removeBackupLog(promise: Promise) {
        LogStorage.clear(reactApplicationContext, "BACKUP")
        // Null is resolved only to signal that clearing has finished.
        promise.resolve(null)
    }

    @ReactMethod
    fun setLanguage(language: String, promise: Promise) {
        reactApplicationContext.apply {
            val intent = Intent(this, AlarmReceiver::class.java)
            intent.action = "SET_LANG"
            intent.putExtra("language", language)
            // The key is cleared first so only the new language is left under it.
            LogStorage.clear(this, "language")
            LogStorage.put(this, "language", language)
            sendBroadcast(intent)
        }
        promise.resolve(null)
    }
}
