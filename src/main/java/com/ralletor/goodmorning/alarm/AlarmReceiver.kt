/*
 * Receives the app's alarm broadcasts and dispatches on the intent action. The actions show or
 * restart the full-screen alarm with its sound, start or restart the alarm service, open a routine
 * through a deep link, or apply a stored language. For a regular alarm, it first checks the fired
 * request code against the routine stored in AlarmController. It then pops the head of that
 * routine's upcomingAlarmTimes array and stores it as the next occurrence, asking React Native to
 * reschedule when the array runs low or can't be used. Only after that does it check overlay
 * permission, log alarm_fired through AlarmEventLog, and either open AlarmActivity with AlarmSound
 * or only log because a timer screen for the same routine is already open.
 */
package com.ralletor.goodmorning.alarm

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import com.ralletor.goodmorning.alarm.model.AlarmController
import com.ralletor.goodmorning.alarm.model.AlarmRoutine
import com.ralletor.goodmorning.alarm.model.AlarmSound
import com.ralletor.goodmorning.module.RNAlarmModule
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class AlarmReceiver : BroadcastReceiver() {
    
    companion object {
        /**
         * When true, onReceive skips both the ledger checks and next-alarm scheduling.
         */
        const val EXTRA_IS_SNOOZE = "isSnooze"
        const val EXTRA_ALREADY_FIRED = "alreadyFired"
        
        // Request code of the fired alarm; compared with the stored routine so stale alarms are ignored.
        const val EXTRA_PENDING_INTENT_ID = "pendingIntentId"

        // Sentinel for a missing pending intent id.
        const val NO_PENDING_INTENT_ID = -1
        
        /**
         * Explicit intent to this receiver. Callers must still set an action, because onReceive
         * ignores a null or unknown action.
         */
        fun intent(context: Context): Intent {
            return Intent(context, AlarmReceiver::class.java)
        }

        fun intent(context: Context, action: String): Intent {
            return Intent(context, AlarmReceiver::class.java).also { it.action = action }
        }
        
        // Helper function to send broadcast to AlarmReceiver
        fun send(context: Context, action: String) {
            // The component is set explicitly, so this broadcast is delivered only to this
            // receiver.
            val intent = intent(context).apply {
                this.action = action
            }
            context.sendBroadcast(intent)
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) {
            Log.w("AlarmReceiver", "Context or Intent is null.")
            return
        }

        when (intent.action) {
            "SHOW_ALARM_ACTIVITY" -> {
                try {
                    // A missing extra, or one of the wrong type, ends handling here, before any
                    // scheduling, logging, UI or sound.
                    val routine = intent.getSerializableExtra("alarmRoutine") as? AlarmRoutine
                    if (routine == null) {
                        Log.e("AlarmReceiver", "alarmRoutine is null or failed to cast")
                        return
                    }

                    // Check if this is a snooze alarm
                    val pendingIntentId = intent.getIntExtra(EXTRA_PENDING_INTENT_ID, NO_PENDING_INTENT_ID)
                    val isSnooze = intent.getBooleanExtra(EXTRA_IS_SNOOZE, false)

                    // Schedule next alarm from stored routine JSON (only for regular alarms, not snooze)
                    if (!isSnooze) {
                        // False means the routine is gone or the firing is stale, so nothing is
                        // logged, shown or played.
                        if (!scheduleNextAlarmFromRoutine(context, routine, pendingIntentId)) {
                            return
                        }
                    }

                    // Scheduling has already run at this point, so the chain of future alarms
                    // continues even when this firing shows nothing and plays no sound.
                    if (!Settings.canDrawOverlays(context)) {
                        Log.w("AlarmReceiver", "Overlay permission unavailable; next alarm was preserved but UI/sound is skipped.")
                        AlarmEventLog.logFired(context, routine, AlarmEventLog.DISPLAY_NO_OVERLAY_PERMISSION, isSnooze)
                        return
                    }

                    // If a timer screen for this same routine id is already shown in this process,
                    // the firing is only logged, and no activity or sound is started.
                    val timerAlreadyOpen = RNAlarmModule.isTimerScreenShownInThisProcess(context) &&
                        RNAlarmModule.getTimerOwnerIdInThisProcess(context) == routine.id

                    if (timerAlreadyOpen) {
                        AlarmEventLog.logFired(context, routine, AlarmEventLog.DISPLAY_TIMER_OPEN, isSnooze)
                    } else {
                        AlarmEventLog.logFired(context, routine, AlarmEventLog.DISPLAY_FULL_SCREEN, isSnooze)
                        // SINGLE_TOP lets an AlarmActivity already on top receive this intent
                        // instead of a second instance being created, and NO_HISTORY keeps the
                        // activity off the back stack once the user leaves it.
                        val alarmActivityIntent = AlarmActivity.intent(context).apply {
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                Intent.FLAG_ACTIVITY_NO_HISTORY
                            this.putExtra("alarmRoutine", routine)
                            this.putExtra("pendingIntentId", pendingIntentId)
                            this.putExtra("alreadyFired", true)
                        }
                        context.startActivity(alarmActivityIntent)

                        val soundId = routine.alarmSoundId
                        // A null URL is passed to AlarmSound as an empty string; soundId is passed
                        // unchanged.
                        val soundUrl = routine.alarmSoundUrl ?: ""

                        AlarmSound.start(context, soundId, soundUrl)
                    }
                } catch (e: Exception) {
                    // Any exception ends handling for this firing after it is logged. Scheduling
                    // that finished before the failure stays stored.
                    Log.e("AlarmReceiver", "Failed to handle alarm: ${e.message}", e)
                }
            }

            "RESTART_ALARM_ACTIVITY" -> {
                // Without overlay permission this action does nothing. No ledger check or
                // scheduling happens here, so a restart never advances upcomingAlarmTimes.
                // NEW_TASK with CLEAR_TASK clears the existing task before AlarmActivity starts,
                // and restart is set to true, unlike in the SHOW_ALARM_ACTIVITY path.
                if (Settings.canDrawOverlays(context)) {
                    val alarmActivityIntent = AlarmActivity.intent(context).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_NO_HISTORY or
                            Intent.FLAG_ACTIVITY_CLEAR_TASK
                    }
                    alarmActivityIntent.putExtra("alarmRoutine", intent.getSerializableExtra("alarmRoutine"))
                    alarmActivityIntent.putExtra("restart", true)
                    alarmActivityIntent.putExtra("pendingIntentId", intent.getIntExtra("pendingIntentId", NO_PENDING_INTENT_ID))
                    alarmActivityIntent.putExtra("alreadyFired", true)
                    context.startActivity(alarmActivityIntent)

                    // The same routine extra supplies the sound id and URL, and a null URL again
                    // becomes an empty string.
                    val restartRoutine = intent.getSerializableExtra("alarmRoutine") as AlarmRoutine
                    val soundId = restartRoutine.alarmSoundId
                    val soundUrl = restartRoutine.alarmSoundUrl ?: ""

                    AlarmSound.start(context, soundId, soundUrl)
                }
            }

            "RESTART_SERVICE" -> {
                // Stop, then start. startAlarmService still skips the launch if isRunningService
                // reports the service as running.
                stopAlarmService(context)
                startAlarmService(context)
            }

            "START_SERVICE" -> {
                startAlarmService(context)
            }
            
            "START_ROUTINE" -> {
                // Opens the app's home/<id>/alarm deep link in a new task. A missing id leaves
                // that path segment empty.
                val id = intent.getStringExtra("id") ?: ""
                Log.w("START_ROUTINE", "$id")
                val startIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("routinery://home/$id/alarm")
                ).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
                context.startActivity(startIntent)
            }
            "SET_LANG" -> {
                val language = intent.getSerializableExtra("language") as String

                // The code used is the value under the first key of the stored language map. If
                // the map is null, the code is null and falls through to English.
                val languageMap = LogStorage.get(context, "language")
                val keys = languageMap?.keys
                val languageCode = LogStorage.get(context, "language")?.get(keys?.first())

                // Codes are matched exactly and are case-sensitive: zh-cn maps to zh, and ar keeps
                // Latin digits through the nu-latn extension. Any other code gives English.
                val locale = when (languageCode) {
                    "zh-cn" -> Locale.forLanguageTag("zh")
                    "en" -> Locale.forLanguageTag("en")
                    "ko" -> Locale.forLanguageTag("ko")
                    "ja" -> Locale.forLanguageTag("ja")
                    "es" -> Locale.forLanguageTag("es")
                    "fr" -> Locale.forLanguageTag("fr")
                    "de" -> Locale.forLanguageTag("de")
                    "pt" -> Locale.forLanguageTag("pt")
                    "vi" -> Locale.forLanguageTag("vi")
                    "id" -> Locale.forLanguageTag("id")
                    "it" -> Locale.forLanguageTag("it")
                    "ar" -> Locale.forLanguageTag("ar-u-nu-latn")
                    "pl" -> Locale.forLanguageTag("pl")
                    else -> Locale.forLanguageTag("en")
                }

                // Sets the default locale for this process, then updates this context's resources
                // in place with that locale and its layout direction, which is right-to-left for
                // ar.
                Locale.setDefault(locale)
                val resources = context.resources
                val config = resources.configuration
                config.locale = locale
                config.setLayoutDirection(locale)
                resources.updateConfiguration(config, resources.displayMetrics)
            }

            else -> {
                // Unknown action, ignore
            }
        }
    }

    /**
     * AlarmReceiver에서 다음 알람을 예약합니다.
     *
     * @return 알람이 원장에 없거나 저장된 pendingIntentId 와 다른 오래된 알람이면 false,
     *         그 외에는 true.
     */
    private fun scheduleNextAlarmFromRoutine(context: Context, firedRoutine: AlarmRoutine, pendingIntentId: Int): Boolean {
        // Returns false only from the two ledger checks below. Every other outcome returns true,
        // including an exception, so the firing is still shown; paths that cannot advance the
        // schedule ask React Native to reschedule instead.
        try {
            // Get routine from ledger to check upcomingAlarmTimes array
            AlarmController.ensureInitialized(context)
            // Matches by id only. A firing with no request code skips both checks below. If its
            // routine is also missing, it reaches the not-found branch, which requests
            // rescheduling and returns true.
            val storedRoutine = AlarmController.alarmList.find { it.id == firedRoutine.id }
            
            // 원장에 없거나 오래된 알람은 무시합니다.
            if (storedRoutine == null && pendingIntentId != NO_PENDING_INTENT_ID) {
                Log.w("AlarmReceiver", "Ignoring alarm not in ledger (deleted or disabled): ${firedRoutine.id}")
                return false
            }

            // For example, a firing with request code 12 against a stored code of 13 is treated as
            // stale and dropped.
            if (storedRoutine != null && pendingIntentId != NO_PENDING_INTENT_ID && storedRoutine.pendingIntentId != pendingIntentId) {
                Log.w("AlarmReceiver", "Ignoring stale alarm occurrence: fired=$pendingIntentId, stored=${storedRoutine.pendingIntentId}")
                return false
            }

            // An empty jsonString is handled like a missing routine: a reschedule is requested and
            // the result is true.
            if (storedRoutine != null && storedRoutine.jsonString.isNotEmpty()) {
                // A parse error, or an array element that is not a long, jumps to the catch block,
                // which also requests rescheduling and returns true.
                val routineJson = JSONObject(storedRoutine.jsonString)
                
                if (routineJson.has("upcomingAlarmTimes")) {
                    val upcomingTimesArray = routineJson.getJSONArray("upcomingAlarmTimes")
                    
                    if (upcomingTimesArray.length() > 0) {
                        // Pop the first time from the array
                        val nextAlarmTime = upcomingTimesArray.getLong(0)
                        // Only the head element is examined. If it is not strictly after now, it
                        // is not removed and no later element is tried.
                        val isInFuture = nextAlarmTime > System.currentTimeMillis()
                        
                        if (isInFuture) {
                            val calendar = Calendar.getInstance().apply {
                                timeInMillis = nextAlarmTime
                            }
                            
                            // Create a new JSONObject from the stored JSON to modify it
                            val updatedRoutineJson = JSONObject(storedRoutine.jsonString)
                            
                            // Remove the first element from the array
                            val remainingTimes = JSONArray()
                            // Copies every element after the head, in order. For [t1, t2, t3] with
                            // t1 in the future, t1 becomes the scheduled time and [t2, t3] is
                            // stored.
                            for (i in 1 until upcomingTimesArray.length()) {
                                remainingTimes.put(upcomingTimesArray.getLong(i))
                            }
                            updatedRoutineJson.put("upcomingAlarmTimes", remainingTimes)
                            
                            // Update the popped timing metadata.
                            // Fields come from the device's local calendar, where DAY_OF_WEEK runs
                            // from 1 (Sunday) to 7 (Saturday). For example, a head time of Monday
                            // 07:30 local gives dayOfWeek 2, hour 7 and minute 30.
                            updatedRoutineJson.put("dayOfWeek", calendar.get(Calendar.DAY_OF_WEEK))
                            updatedRoutineJson.put("hour", calendar.get(Calendar.HOUR_OF_DAY))
                            updatedRoutineJson.put("minute", calendar.get(Calendar.MINUTE))
                            updatedRoutineJson.put("timeInMillis", nextAlarmTime)
                            updatedRoutineJson.put("pendingIntentId", 0)
                            
                            // jsonString is replaced with the updated JSON, so the stored copy
                            // carries the shortened array that the next firing will pop from.
                            val updatedRoutine = AlarmRoutine(updatedRoutineJson)
                            updatedRoutine.jsonString = updatedRoutineJson.toString()
                            
                            AlarmController.set(context, updatedRoutine)
                            
                            // Notify React Native to refill when fewer than 2 upcoming times remain
                            if (remainingTimes.length() < 2) {
                                // With two times left, no request is sent. Once one or none
                                // remain, the refill broadcast goes out, while the alarm for the
                                // popped time is still set.
                                Log.w("AlarmReceiver", "⚠️ Only ${remainingTimes.length()} upcoming alarms left, requesting refill")
                                firedRoutine.id?.let { notifyReactNativeForRescheduling(context, it) }
                            }
                            
                            return true
                        } else {
                            Log.w("AlarmReceiver", "Next alarm time is in the past: $nextAlarmTime")
                            // A past head time schedules nothing and leaves the array unchanged,
                            // yet the method still returns true, so the current firing is shown.
                            firedRoutine.id?.let { notifyReactNativeForRescheduling(context, it) }
                        }
                    } else {
                        Log.w("AlarmReceiver", "upcomingAlarmTimes array is empty")
                        firedRoutine.id?.let { notifyReactNativeForRescheduling(context, it) }
                    }
                } else {
                    Log.w("AlarmReceiver", "No upcomingAlarmTimes found in JSON")
                    firedRoutine.id?.let { notifyReactNativeForRescheduling(context, it) }
                }
            } else {
                // Reached when storedRoutine is null and the firing has no request code, or when
                // the stored jsonString is empty.
                Log.w("AlarmReceiver", "Stored routine not found for ${firedRoutine.id}")
                firedRoutine.id?.let { notifyReactNativeForRescheduling(context, it) }
            }
            return true
        } catch (e: Exception) {
            Log.e("AlarmReceiver", "Failed to schedule next alarm: ${e.message}", e)
            firedRoutine.id?.let { notifyReactNativeForRescheduling(context, it) }
        }
        return true
    }
    
    /**
     * Notify React Native that alarms need rescheduling
     */
    private fun notifyReactNativeForRescheduling(context: Context, routineId: String) {
        try {
            // setPackage restricts delivery to receivers inside this app. Any exception is logged
            // without its stack trace and is not rethrown.
            val broadcastIntent = Intent("com.ralletor.goodmorning.ALARM_NEEDS_RESCHEDULE").apply {
                setPackage(context.packageName)
                putExtra("routineId", routineId)
            }
            context.sendBroadcast(broadcastIntent)
        } catch (e: Exception) {
            Log.e("AlarmReceiver", "Failed to notify React Native: ${e.message}")
        }
    }

    /**
     * Compares class names against getRunningServices with no limit. On Android 8.0 and later,
     * that call lists only the caller's own services, which covers AlarmService.
     */
    private fun isRunningService(context: Context, serviceClass: Class<*>): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in activityManager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * Does nothing if the service is already running. Otherwise, a false result from
     * AlarmServiceLauncher.startFromReceiver is only logged.
     */
    private fun startAlarmService(context: Context?) {
        val nonNullContext = context ?: return
        if (isRunningService(nonNullContext, AlarmService::class.java)) return
        if (!AlarmServiceLauncher.startFromReceiver(nonNullContext)) {
            Log.w("AlarmReceiver", "Foreground service launch deferred; waiting for AlarmManager fallback.")
        }
    }

    /**
     * stopService has no effect when the service is not running, so RESTART_SERVICE can call this
     * without checking first.
     */
    private fun stopAlarmService(context: Context) {
        val serviceIntent = Intent(context, AlarmService::class.java)
        context.stopService(serviceIntent)
    }
}
