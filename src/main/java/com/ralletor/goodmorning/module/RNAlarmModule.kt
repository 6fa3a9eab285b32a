/*
 * Bridges alarm scheduling, overlay-permission checks and screen tracking from React Native
 * JavaScript to the native alarm components. Scheduling and cancelling go through AlarmController.
 * Schedule and language entries are kept in LogStorage. Language changes and service restarts
 * reach AlarmReceiver as broadcasts. TEST_ methods read or clear LogStorage categories, or tear
 * down alarms and the service. The companion object reads back the screen and timer-owner values
 * that updateCurrentScreen writes to shared preferences, each tagged with the writing process id
 * so values left by another process are ignored.
 */
package com.ralletor.goodmorning.module

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Process
import android.provider.Settings

import com.ralletor.goodmorning.NativeRNAlarmModuleSpec
import com.ralletor.goodmorning.alarm.AlarmReceiver
import com.ralletor.goodmorning.alarm.AlarmService
import com.ralletor.goodmorning.alarm.AlarmServiceLauncher
import com.ralletor.goodmorning.alarm.LogStorage
import com.ralletor.goodmorning.alarm.model.AlarmController
import com.ralletor.goodmorning.alarm.model.AlarmRoutine
import com.ralletor.goodmorning.alarm.model.AlarmSoundCache
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap

import java.text.SimpleDateFormat

import kotlin.concurrent.thread

class RNAlarmModule(reactContext: ReactApplicationContext) : NativeRNAlarmModuleSpec(reactContext) {
    private var alarmManager: AlarmManager? = null
    private val alarmList = ArrayList<PendingIntent>()

    /**
     * Returns true only when overlays are already allowed. Otherwise it opens the system
     * overlay-permission screen for this package and returns false at once, so the result never
     * reflects what the user later picks there and callers must check again, for example through
     * hasPermission.
     */
    private fun checkAndRequestPermission(): Boolean {
        // Overlay permission not granted yet: open the system screen to request it
        if (!Settings.canDrawOverlays(reactApplicationContext)) {
            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + reactApplicationContext.packageName)
            ).apply {
                // NEW_TASK is needed because the activity is started from the application context
                // rather than from an activity.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            reactApplicationContext.startActivity(intent)
            return false
        }

        return true
    }

    override fun activatePermission(promise: Promise) {
        promise.resolve(checkAndRequestPermission())
    }

    override fun cancelAlarm(routineId: String) {
        AlarmController.remove(reactApplicationContext, routineId)
    }

    override fun cancelAllAlarm() {
        AlarmController.removeAll(reactApplicationContext)
    }

    /**
     * Resolves true as soon as any running service carries AlarmService's class name, and false
     * otherwise; on recent Android versions getRunningServices reports only the caller's own
     * services, which still covers AlarmService.
     */
    override fun isRunningAlarmService(promise: Promise) {
        val manager = reactApplicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (runningServiceInfo in manager.getRunningServices(Int.MAX_VALUE)) {
            if (AlarmService::class.java.name == runningServiceInfo.service.className) {
                promise.resolve(true)
                return
            }
        }
        promise.resolve(false)
    }

    override fun setAlarm(routine: ReadableMap, promise: Promise) {
        // Scheduling runs on a new background thread, so the promise is settled from that thread;
        // any exception from building the routine, scheduling or formatting rejects with
        // SET_ALARM_ERROR.
        thread(start = true) {
            try {
                val alarmRoutine = AlarmRoutine(routine)
                val alarmTime = AlarmController.set(reactApplicationContext, alarmRoutine)
                // The returned alarm time is formatted in the default locale and time zone for the
                // AlarmSchedule entry; a missing title is written as the text null.
                val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                val formattedTime = format.format(alarmTime)
                LogStorage.put(reactApplicationContext, "AlarmSchedule", "setAlarm : $formattedTime : ${routine.getString("title")}")
                promise.resolve("success")
            } catch(e: Exception) {
                promise.reject("SET_ALARM_ERROR", e)
            }
        }
    }

    /**
     * Clears the language key in LogStorage before putting the new value, then broadcasts SET_LANG
     * with the language extra to AlarmReceiver; the promise resolves without waiting for the
     * receiver.
     */
    override fun setLanguage(language: String, promise: Promise) {
        val intent = Intent(reactApplicationContext, AlarmReceiver::class.java)
        intent.action = "SET_LANG"
        intent.putExtra("language", language)
        
        LogStorage.clear(reactApplicationContext, "language")
        LogStorage.put(reactApplicationContext, "language", language)

        reactApplicationContext.sendBroadcast(intent)
        promise.resolve(null)
    }

    override fun startAlarmService() {
        AlarmServiceLauncher.startFromReact(reactApplicationContext)
    }

    override fun TEST_getRoutineAlarmActivationLog(promise: Promise) {
        val json = LogStorage.TEST_getJSONString(reactApplicationContext, "ACTIVATION")
        promise.resolve(json)
    }

    override fun TEST_getRoutineRepeatingAlarmLog(promise: Promise) {
        val json = LogStorage.TEST_getJSONString(reactApplicationContext, "REPEATING")
        promise.resolve(json)
    }

    override fun TEST_getRoutineSnoozeAlarmLog(promise: Promise) {
        val json = LogStorage.TEST_getJSONString(reactApplicationContext, "SNOOZE")
        promise.resolve(json)
    }

    override fun TEST_removeBackupLog(promise: Promise) {
        LogStorage.clear(reactApplicationContext, "BACKUP")
        promise.resolve(null)
    }

    override fun TEST_clearAlarmService() {
        for(pendingIntent in alarmList) {
            alarmManager!!.cancel(pendingIntent)
        }
        // The alarms set through this module are kept by AlarmController, not in alarmList.
        AlarmController.removeAll(reactApplicationContext)

        // After the alarms are cancelled, the AlarmSchedule entries written by setAlarm are
        // cleared and AlarmService is stopped.
        LogStorage.clear(reactApplicationContext, "AlarmSchedule")
        
        val serviceIntent = Intent(reactApplicationContext, AlarmService::class.java)
        reactApplicationContext.stopService(serviceIntent)
    }

    override fun TEST_restartAlarmService() {
        // The REPEATING log is cleared even when the permission check below fails and no restart
        // is sent.
        LogStorage.clear(reactApplicationContext, "REPEATING")

        // Without overlay permission this opens the settings screen and returns; RESTART_SERVICE
        // is broadcast only when permission is already granted at call time.
        if (!checkAndRequestPermission()) {
            return
        } else {
            val intent = Intent(reactApplicationContext, AlarmReceiver::class.java)
            intent.action = "RESTART_SERVICE"
            reactApplicationContext.sendBroadcast(intent)
        }
    }

    override fun getName(): String {
        return "RNAlarmModule"
    }

    override fun hasPermission(promise: Promise) {
        val canDrawOverlay = Settings.canDrawOverlays(reactApplicationContext)
        promise.resolve(canDrawOverlay)
    }

    override fun getScheduledAlarms(promise: Promise) {
        try {
            val alarms = AlarmController.getScheduledAlarms(reactApplicationContext)
            promise.resolve(alarms)
        } catch (e: Exception) {
            promise.reject("GET_SCHEDULED_ALARMS_ERROR", e)
        }
    }

    override fun prefetchAlarmSound(soundId: String, url: String, promise: Promise) {
        try {
            val context = reactApplicationContext
            if (context == null) {
                promise.reject("NO_CONTEXT", "React context not available")
                return
            }

            AlarmSoundCache.prefetch(context, soundId, url)

            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("PREFETCH_ALARM_SOUND_ERROR", e)
        }
    }

    /**
     * A value with TIMER_OWNER_PREFIX records a timer owner, so TimerOwner:abc stores abc as the
     * owner id and leaves the current screen alone; any other value, null included, becomes the
     * current screen. Both branches save this process id, and apply makes the change visible in
     * memory at once.
     */
    override fun updateCurrentScreen(screenName: String?) {
        val prefs = reactApplicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) ?: return
        val pid = Process.myPid()
        if (screenName != null && screenName.startsWith(TIMER_OWNER_PREFIX)) {
            prefs.edit()
                .putString(KEY_TIMER_OWNER_ID, screenName.removePrefix(TIMER_OWNER_PREFIX))
                .putInt(KEY_TIMER_OWNER_PID, pid)
                .apply()
        } else {
            // putString with null removes the current-screen key, so a later read returns null.
            prefs.edit()
                .putString(KEY_CURRENT_SCREEN, screenName)
                .putInt(KEY_CURRENT_SCREEN_PID, pid)
                .apply()
        }
    }

    companion object {
        const val PREFS_NAME = "AlarmAppPrefs"
        const val KEY_CURRENT_SCREEN = "current_screen"
        const val KEY_CURRENT_SCREEN_PID = "current_screen_pid"
        const val KEY_TIMER_OWNER_ID = "timer_owner_id"
        const val KEY_TIMER_OWNER_PID = "timer_owner_pid"
        const val TIMER_SCREEN = "TimerScreen"
        const val TIMER_OWNER_PREFIX = "TimerOwner:"

        /**
         * True only when the recorded screen is TimerScreen and was written by this process; the
         * -1 default used when no pid was stored never equals a real process id.
         */
        fun isTimerScreenShownInThisProcess(context: Context): Boolean {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val currentScreen = prefs.getString(KEY_CURRENT_SCREEN, null)
            val savedPid = prefs.getInt(KEY_CURRENT_SCREEN_PID, -1)
            return currentScreen == TIMER_SCREEN && savedPid == Process.myPid()
        }

        /**
         * Returns the owner id only when it is non-empty and was written by this process; for
         * example an id saved under pid 1234 reads as null once the app runs as pid 5678.
         */
        fun getTimerOwnerIdInThisProcess(context: Context): String? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val ownerId = prefs.getString(KEY_TIMER_OWNER_ID, null)
            val ownerPid = prefs.getInt(KEY_TIMER_OWNER_PID, -1)
            return when {
                ownerId.isNullOrEmpty() -> null
                ownerPid == Process.myPid() -> ownerId
                else -> null
            }
        }
    }
}
