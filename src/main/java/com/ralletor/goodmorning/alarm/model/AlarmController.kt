/*
 * Keeps an in-memory list of alarm routines, schedules each one with AlarmManager.setAlarmClock,
 * and mirrors the list as a JSON array under "BACKUP_ALARM_LIST" in LogStorage. init restores that
 * list once per process from the newest backup entry and obtains the AlarmManager, and the public
 * methods call it, directly or through ensureInitialized, before reading alarmList. set builds a
 * broadcast PendingIntent with a random request code, schedules it, replaces any entry with the
 * same id and rewrites the backup. remove, removeAll and removeOccurrence find PendingIntents
 * again by their stored request code, cancel them, and rewrite or clear the backup.
 * removeOccurrence and rescheduleAllFromBackup move a routine to its next future time and pass it
 * back through set; set, remove, removeAll and removeOccurrence are @Synchronized on the companion
 * object.
 */
package com.ralletor.goodmorning.alarm.model

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.content.ContextCompat

import com.ralletor.goodmorning.alarm.AlarmActivity
import com.ralletor.goodmorning.alarm.AlarmReceiver
import com.ralletor.goodmorning.alarm.LogStorage

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.Random
import java.util.concurrent.CopyOnWriteArrayList

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Has no instance state. All state and behavior are in the companion object, so one alarm list and
 * one AlarmManager reference are shared by the whole process.
 */
class AlarmController {
    companion object {
        /**
         * Guards the one-time restore in init. It is set to true before parsing starts, so a
         * failed or partial restore is not attempted again in the same process.
         */
        @Volatile
        private var hasInitializedBackup = false
        /**
         * Stays null until init, remove, removeAll or scheduleAlarmClock fetches the system
         * service. Calls made through ?. do nothing while it is null.
         */
        var alarmManager: AlarmManager? = null
        /**
         * A copy-on-write list, so forEach loops work on a snapshot and removeIf or add calls
         * during iteration cannot break them. After set returns, the list holds exactly one entry
         * for that routine's id.
         */
        var alarmList = CopyOnWriteArrayList<AlarmRoutine>()

        /**
         * Finds the snooze broadcast using the hash of the id stored under "running_snooze_timer"
         * as the request code. FLAG_NO_CREATE makes getBroadcast return null instead of creating a
         * new PendingIntent when no match exists.
         */
        private fun cancelSnooze(context: Context) {
            try {
                val running = LogStorage.get(context, "running_snooze_timer")
                // Only the first stored value is used. A missing map, an empty map or a blank id
                // skips the cancel step.
                val runningId = running?.values?.firstOrNull()?.toString()
                if (!runningId.isNullOrEmpty()) {
                    val canceled = PendingIntent.getBroadcast(
                        context,
                        runningId.hashCode(),
                        AlarmReceiver.intent(context, "SHOW_ALARM_ACTIVITY"),
                        PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
                    )
                    if (canceled != null) {
                        alarmManager?.cancel(canceled)
                        canceled.cancel()
                    }
                }
            } catch (e: Exception) {
                Log.e("AlarmController cancelSnooze", e.toString())
            }
            // Runs after the try/catch, so both snooze keys are cleared even when the lookup or
            // cancel throws.
            LogStorage.clear(context, "running_snooze_timer")
            LogStorage.clear(context, "snooze_start_time")
        }

        /**
         * Matches on id and on identical scheduled millis. Two entries whose calendars are both
         * null count as the same time.
         */
        private fun isSameRoutine(routine: AlarmRoutine): Boolean {
            return alarmList.any { r -> routine.id.equals(r.id) && routine.calendar?.timeInMillis == r.calendar?.timeInMillis }
        }

        /**
         * Matches on id only and returns the first hit. Schedule time is ignored, so a routine
         * being rescheduled finds its old entry.
         */
        private fun getSameRoutine(routine: AlarmRoutine): AlarmRoutine? {
            return alarmList.find { r -> routine.id.equals(r.id) }
        }

        /**
         * Does two separate jobs: a one-time restore of alarmList from storage, and fetching the
         * AlarmManager whenever it is still null. Restored routines are appended without removing
         * duplicates.
         */
        @Synchronized
        private fun init(context: Context) {
            
            if (!hasInitializedBackup) {
                hasInitializedBackup = true

                try {
                    val backupAlarms = LogStorage.get(context, "BACKUP_ALARM_LIST")
                    // The map's values are JSON array strings written by set, remove,
                    // removeOccurrence or rescheduleAllFromBackup. Each element is itself a
                    // routine's JSON string.
                    if (!backupAlarms.isNullOrEmpty()){
                        // Use the backup entry with the highest numeric key suffix
                        val latestAlarms = backupAlarms.entries
                            .filter { it.key.startsWith("LOG_STORAGE_") && it.value is String }
                            .maxByOrNull { it.key.substringAfter("LOG_STORAGE_", "").toLongOrNull() ?: Long.MIN_VALUE }?.value as? String
                        // For example, with keys LOG_STORAGE_5 and LOG_STORAGE_12, the value under
                        // LOG_STORAGE_12 is chosen. A key whose suffix is not a number ranks as
                        // Long.MIN_VALUE, so any numeric key beats it.
                        if (!latestAlarms.isNullOrEmpty()){
                            val jsonArray = JSONArray(latestAlarms)
                            for (i in 0 until jsonArray.length()) {
                                // Each element is parsed in its own try block, so one bad entry is
                                // logged and skipped while the rest still load.
                                try {
                                    val jsonString = jsonArray.getString(i)
                                    val routine = AlarmRoutine(JSONObject(jsonString))
                                    alarmList.add(routine)
                                } catch (e: Exception) {
                                    Log.e("AlarmController", "Failed to parse alarm routine from backup at index $i", e)
                                }
                            }
                        }
                    }

                } catch (e: Exception) {
                    Log.e("AlarmController", "Failed to restore BACKUP_ALARM_LIST: ${e.message}", e)
                }
            }

            // The cast throws if the service is unavailable. ensureInitialized catches that, but
            // set calls init directly, so there it counts as a failed attempt and is retried.
            if (alarmManager == null) {
                alarmManager = ContextCompat.getSystemService(context, AlarmManager::class.java) as AlarmManager
            }
        }

        /**
         * Swallows and logs any exception from init, so callers continue with whatever list has
         * been loaded so far.
         */
        @Synchronized
        fun ensureInitialized(context: Context) {
            try {
                init(context)
            } catch (e: Exception) {
                Log.e("AlarmController", "Failed to initialize from backup: ${e.message}")
            }
        }

        /**
         * Returns the scheduled epoch millis. It tries up to three times, waiting 200 ms before
         * attempt 2 and 300 ms before attempt 3. The exception from the last attempt is rethrown
         * to the caller.
         */
        @Synchronized
        @Throws(InterruptedException::class, JSONException::class)
        fun set(context: Context, alarmRoutine: AlarmRoutine): Long {
            // Created once, outside the retry loop, so every attempt reuses this same Calendar.
            val calendar = Calendar.getInstance()
            var currentPendingIntent: PendingIntent? = null

            for (attempt in 1..3) {
                try {
                    // Before a retry, the PendingIntent left by the failed attempt is cancelled,
                    // so no half-registered alarm stays armed.
                    if (attempt > 1) {
                        if (currentPendingIntent != null) {
                            alarmManager?.cancel(currentPendingIntent)
                            currentPendingIntent.cancel()
                            currentPendingIntent = null
                        }
                        Thread.sleep(100L * attempt)
                    }

                    init(context)

                    val runningMap = LogStorage.get(context, "running_snooze_timer")
                    // If the running snooze belongs to this routine, the snooze is cleared and its
                    // broadcast is cancelled. That broadcast's request code is the id's hash, or 0
                    // when the id is null.
                    if (!runningMap.isNullOrEmpty() && runningMap[runningMap.keys.first()] == alarmRoutine.id) {
                        LogStorage.clear(context, "running_snooze_timer")
                        LogStorage.clear(context, "snooze_start_time")

                        val canceled = PendingIntent.getBroadcast(
                            context,
                            alarmRoutine.id?.hashCode() ?: 0,
                            AlarmReceiver.intent(context, "SHOW_ALARM_ACTIVITY"),
                            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
                        )
                        if (canceled != null) {
                            alarmManager?.cancel(canceled)
                            canceled.cancel()
                        }
                    }

                    // PendingIntent matching compares action and component but not extras. So the
                    // later cancel lookups that rebuild an intent with only the action depend on
                    // the request code, not on this routine extra.
                    val intent = Intent(context, AlarmReceiver::class.java).apply {
                        action = "SHOW_ALARM_ACTIVITY"
                        putExtra("alarmRoutine", alarmRoutine)
                    }

                    // A positive timeInMillis is an absolute time. Otherwise the day of week, hour
                    // and minute are applied within the current week, and a result before now
                    // moves to the same time next week.
                    if (alarmRoutine.timeInMillis > 0) {
                        calendar.setTimeInMillis(alarmRoutine.timeInMillis)
                        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss EEE", Locale.getDefault())
                        Log.w("AlarmController", "예약 완료 ${calendar.timeInMillis} = ${format.format(calendar.timeInMillis)}")
                    } else {
                        // Calendar.set(DAY_OF_WEEK) stays inside the current week, and the default
                        // locale decides which day starts that week.
                        calendar.set(Calendar.DAY_OF_WEEK, alarmRoutine.dayOfWeek)
                        calendar.set(Calendar.HOUR_OF_DAY, alarmRoutine.hour)
                        calendar.set(Calendar.MINUTE, alarmRoutine.minute)
                        calendar.set(Calendar.SECOND, 0)
                        calendar.set(Calendar.MILLISECOND, 0)
                        val now = Calendar.getInstance()
                        Log.w("Alarm Controller", "무슨요일에 완료했니 ${alarmRoutine.dayOfWeek} ${calendar.before(now)}")
                        // Example: it is Wednesday 10:00 and the routine asks for Monday 07:30.
                        // This week's Monday 07:30 is before now, so one week is added and the
                        // alarm lands on next Monday 07:30.
                        if (calendar.before(now)) calendar.add(Calendar.WEEK_OF_YEAR, 1)
                    }

                    // The request code is random in [0, Int.MAX_VALUE). It is stored in the
                    // intent, the routine and its JSON so that later cancels can rebuild this
                    // exact PendingIntent.
                    val pendingIntentId = Random().nextInt(Int.MAX_VALUE)
                    intent.putExtra("pendingIntentId", pendingIntentId)

                    // Uses no FLAG_NO_CREATE or FLAG_UPDATE_CURRENT. A new request code therefore
                    // yields a new PendingIntent instead of reusing an existing one.
                    currentPendingIntent = PendingIntent.getBroadcast(
                        context, pendingIntentId, intent,
                        PendingIntent.FLAG_IMMUTABLE
                    )

                    // This copy, with the new request code added, becomes the routine's persisted
                    // JSON and the form written into the backup list.
                    val jsonObject = JSONObject(alarmRoutine.jsonString)
                    jsonObject.put("pendingIntentId", pendingIntentId)

                    // Failures while reading upcomingAlarmTimes are only logged. They do not fail
                    // the attempt or trigger a retry.
                    try {
                        val jsonObjectCheck = JSONObject(alarmRoutine.jsonString)
                        if (jsonObjectCheck.has("upcomingAlarmTimes")) {
                            val upcomingArr = jsonObjectCheck.getJSONArray("upcomingAlarmTimes")
                            if (upcomingArr.length() > 0) {
                                jsonObject.put("upcomingAlarmTimes", upcomingArr)
                                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss EEE", Locale.getDefault())
                                val millis = upcomingArr.getLong(0)
                                sdf.format(millis)
                            }
                        }
                    } catch (e: Exception) {
                        Log.w("AlarmController", "Failed to parse upcomingAlarmTimes: ${e.message}")
                    }

                    alarmRoutine.jsonString = jsonObject.toString()
                    alarmRoutine.calendar = calendar

                    val scheduledTime = calendar.timeInMillis
                    // The new alarm is scheduled before the old entry is cancelled below. If
                    // scheduling throws, the previous alarm for this id stays armed and stays in
                    // the list.
                    scheduleAlarmClock(context, scheduledTime, currentPendingIntent!!, alarmRoutine, pendingIntentId)

                    // Overwritten on every successful set, so it holds only the most recently
                    // scheduled time.
                    LogStorage.put(context, "REPEATING_ALARM_timeInMillis", scheduledTime)

                    alarmRoutine.pendingIntent = currentPendingIntent
                    alarmRoutine.pendingIntentId = pendingIntentId

                    // The old entry is found by id and its broadcast is cancelled using its stored
                    // request code. Then every entry with that id is dropped, so adding the new
                    // routine keeps one entry per id.
                    val previousRoutine = getSameRoutine(alarmRoutine)
                    if (previousRoutine != null) {
                        // 항상 기존 PendingIntent를 확실히 취소
                        try {
                            val canceled = PendingIntent.getBroadcast(
                                context,
                                previousRoutine.pendingIntentId,
                                AlarmReceiver.intent(context, "SHOW_ALARM_ACTIVITY"),
                                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
                            )
                            if (canceled != null) {
                                alarmManager?.cancel(canceled)
                                canceled.cancel()
                            }
                        } catch (e: Exception) {
                            Log.e("AlarmController", "Exception in previous alarm cancel: ${e.message}", e)
                        }

                        alarmList.removeIf { r ->
                            alarmRoutine.id == r.id
                        }
                    }

                    alarmList.add(alarmRoutine)

                    try {
                        // Backup
                        val jsonArray = JSONArray(alarmList.map { it.jsonString }).toString()
                        LogStorage.put(context, "BACKUP_ALARM_LIST", jsonArray)

                    } catch (e: Exception) {
                        Log.e("AlarmController", "Exception in BACKUP_ALARM_LIST: ${e.message}", e)
                    }

                    try {
                        // Uses a format without an explicit locale, unlike the one above. It is
                        // only used for the log text.
                        val scheduledTimeStr = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calendar.timeInMillis)
                        LogStorage.put(context, "REPEATING", "setAlarm : $scheduledTimeStr : ${alarmRoutine.title}")
                        LogStorage.put(context, "BACKUP", alarmRoutine.jsonString)
                    } catch (e: Exception) {
                        Log.e("AlarmController", "Exception in LogStorage: ${e.message}", e)
                    }

                    return calendar.timeInMillis

                } catch (e: Exception) {
                    Log.e("AlarmController", "Exception in set() (attempt $attempt/3): ${e.javaClass.simpleName}: ${e.message}", e)
                    e.printStackTrace()

                    // Only after the third failure is the last PendingIntent cancelled and the
                    // exception rethrown. Earlier failures fall through to the next attempt.
                    if (attempt == 3) {
                        if (currentPendingIntent != null) {
                            try {
                                alarmManager?.cancel(currentPendingIntent)
                                currentPendingIntent.cancel()
                            } catch (e2: Exception) {
                                Log.e("AlarmController", "Failed to cleanup PendingIntent: ${e2.message}")
                            }
                        }
                        Log.e("AlarmController", "Failed to set alarm after 3 attempts: ${alarmRoutine.title}")
                        throw e 
                    }
                }
            }

            return 0L
        }

        /**
         * Stops the alarm sound first, then cancels every entry with the given id and removes
         * them. The backup is rewritten even when nothing matched. Any exception is logged and not
         * thrown.
         */
        @Synchronized
        fun remove(context: Context, routineId: String) {
            try {
                AlarmSound.stop()
                // Fetched here directly as well, because ensureInitialized hides init failures and
                // the AlarmManager could otherwise still be null.
                if (alarmManager == null)
                    alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

                ensureInitialized(context)

                alarmList.forEach { item ->
                    if (routineId == item.id) {
                        try {
                            val pendingIntent = PendingIntent.getBroadcast(
                                context, item.pendingIntentId,
                                AlarmReceiver.intent(context, "SHOW_ALARM_ACTIVITY"),
                                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
                            )
                            if (pendingIntent != null) {
                                alarmManager?.cancel(pendingIntent)
                                pendingIntent.cancel()
                            }
                        } catch (e: Exception) {
                            Log.e("AlarmController", "Failed to cancel PendingIntent ${item.pendingIntentId}: ${e.message}")
                        }

                    }
                }

                // Runs after the cancel loop, so every matching entry has its broadcast cancelled
                // before it leaves the list.
                alarmList.removeIf { routineId == it.id }


                val jsonArray = JSONArray(alarmList.map { it.jsonString }).toString()
                LogStorage.put(context, "BACKUP_ALARM_LIST", jsonArray)
            } catch (e: Exception) {
                Log.e("AlarmController remove", e.toString())
            }
        }

        /**
         * Cancels every stored broadcast, empties the list, clears the backup and then the snooze.
         * The backup is cleared on the failure path too, and cancelSnooze runs either way.
         */
        @Synchronized
        fun removeAll(context: Context) {
            try {
                AlarmSound.stop()

                if (alarmManager == null)
                    alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

                ensureInitialized(context)

                alarmList.forEach {
                    // Built inline instead of through AlarmReceiver.intent. Only the action and
                    // component need to match for the lookup; the missing extras do not matter.
                    val intent = Intent(context, AlarmReceiver::class.java)
                    intent.action = "SHOW_ALARM_ACTIVITY"

                    val pendingIntent = PendingIntent.getBroadcast(
                        context,
                        it.pendingIntentId,
                        intent,
                        PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
                    )

                    if (pendingIntent != null) {
                        alarmManager?.cancel(pendingIntent)
                        pendingIntent.cancel()
                    }
                }

                alarmList.clear()
                LogStorage.clear(context, "BACKUP_ALARM_LIST")
            } catch (e: Exception) {
                Log.e("AlarmController removeAll", e.toString())
                LogStorage.clear(context, "BACKUP_ALARM_LIST")
            }

            cancelSnooze(context)
        }
        
        /**
         * A null id does nothing. If pendingIntentId equals AlarmReceiver.NO_PENDING_INTENT_ID,
         * the entry is matched by id alone. usePrimaryEntry requires an exact request-code match,
         * so without one the method returns. If a future time remains, the routine is rescheduled
         * instead of removed.
         */
        @Synchronized
        fun removeOccurrence(context: Context, id: String?, pendingIntentId: Int, usePrimaryEntry: Boolean) { 
            if (id == null) return
            val targetPendingIntentId = if (pendingIntentId == AlarmReceiver.NO_PENDING_INTENT_ID) null else pendingIntentId
            val canMatchExactEntry = targetPendingIntentId != null
            if (usePrimaryEntry && !canMatchExactEntry) return
            val targetRoutine = try {
                ensureInitialized(context)
                if (canMatchExactEntry) {
                    alarmList.find { it.id == id && it.pendingIntentId == targetPendingIntentId }
                } else {
                    alarmList.find { it.id == id }
                }
            } catch (e: Exception) {
                Log.e("AlarmController", "Failed to remove occurrence $pendingIntentId", e)
                return
            }
            if (targetRoutine != null) {
                try {
                    val jsonObj = JSONObject(targetRoutine.jsonString)
                    val upcomingArr = jsonObj.optJSONArray("upcomingAlarmTimes") ?: JSONArray()
                    val now = System.currentTimeMillis()
                    // Takes the first index whose time is strictly after now, in array order.
                    // Example: for [past, t2, t3] with t2 and t3 in the future, idx is 1, the next
                    // time is t2 and newArr becomes [t3].
                    val nextIdx = (0 until upcomingArr.length()).firstOrNull { idx ->
                        upcomingArr.getLong(idx) > now
                    }
                    // Reschedule the next future occurrence instead of removing the routine
                    nextIdx?.let { idx ->
                        val nextTime = upcomingArr.getLong(idx)
                        val newArr = JSONArray()
                        for (i in idx + 1 until upcomingArr.length())
                            newArr.put(upcomingArr.getLong(i))
                        val cal = Calendar.getInstance()
                        cal.timeInMillis = nextTime
                        // Day, hour and minute are derived from nextTime in the default time zone.
                        // timeInMillis is also set, so set uses the absolute time.
                        jsonObj.put("dayOfWeek", cal.get(Calendar.DAY_OF_WEEK))
                        jsonObj.put("hour", cal.get(Calendar.HOUR_OF_DAY))
                        jsonObj.put("minute", cal.get(Calendar.MINUTE))
                        jsonObj.put("timeInMillis", nextTime)
                        // This 0 is only a placeholder. set writes a new random request code into
                        // the JSON and the routine.
                        jsonObj.put("pendingIntentId", 0)
                        jsonObj.put("upcomingAlarmTimes", newArr)
                        // set replaces the old entry with the same id and cancels its broadcast.
                        // If set throws after three attempts, the catch below logs the error and
                        // the plain cancel-and-remove path runs instead.
                        AlarmRoutine(jsonObj).also { 
                            it.jsonString = jsonObj.toString(); 
                            set(context, it) }
                        return
                    }
                } catch (e: Exception) {
                    Log.e("AlarmController", "Failed to preserve next occurrence before removing $pendingIntentId", e)
                }
            }
            try {
                // The exact request code from the caller is preferred. Otherwise the found
                // routine's stored code is used, and if neither exists no cancel is attempted.
                val pendingIntentIdToCancel = targetPendingIntentId ?: targetRoutine?.pendingIntentId
                if(pendingIntentIdToCancel != null){
                    val pendingIntent = PendingIntent.getBroadcast(
                        context,
                        pendingIntentIdToCancel,
                        AlarmReceiver.intent(context, "SHOW_ALARM_ACTIVITY"),
                        PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
                    )
                    if (pendingIntent != null) {
                        alarmManager?.cancel(pendingIntent)
                        pendingIntent.cancel()
                    }
                }
                // Filters by the same rule as the lookup above. The backup is rewritten only if
                // something was actually removed.
                val removed = alarmList.removeIf {
                    if (canMatchExactEntry)
                        it.id == id && it.pendingIntentId == pendingIntentId
                    else
                        it.id == id
                }
                if (removed) {
                    val finalEntries = alarmList.map { it.jsonString }
                    val finalJsonArray = JSONArray(finalEntries).toString()
                    LogStorage.put(context, "BACKUP_ALARM_LIST", finalJsonArray)
                }
            } catch (e: Exception) {
                Log.e("AlarmController", "Failed to remove occurrence $pendingIntentId", e)
            }
        }

        /**
         * The broadcast PendingIntent is the operation that fires at the given time.
         * AlarmClockInfo's show intent is the activity PendingIntent the system uses for the alarm
         * clock display, built with the same request code. FLAG_UPDATE_CURRENT replaces the extras
         * of any earlier activity PendingIntent with that code.
         */
        private fun scheduleAlarmClock(context: Context, timeInMillis: Long, pendingIntent: PendingIntent, routine: AlarmRoutine?, requestCode: Int) {
            if (alarmManager == null)
                alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            val showIntentPendingIntent = if (routine != null) {
                val showIntent = AlarmActivity.intent(context).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_HISTORY
                    putExtra("alarmRoutine", routine)
                    putExtra("pendingIntentId",requestCode)
                }
                
                PendingIntent.getActivity(
                    context,
                    requestCode,
                    showIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                // Without a routine, the broadcast itself doubles as the show intent.
                pendingIntent
            }
            
            val alarmClockInfo = AlarmManager.AlarmClockInfo(timeInMillis, showIntentPendingIntent)
            alarmManager?.setAlarmClock(alarmClockInfo, pendingIntent)

        }

        /**
         * Not synchronized. Schedules one alarm the given number of seconds from now, but never
         * adds it to alarmList or the backup. remove and removeAll therefore cannot find it
         * through a stored request code.
         */
        fun TEST_setAfterSeconds(context: Context, seconds : Int, alarmRoutine: AlarmRoutine) {
            try {
                init(context)
                val intent = Intent(context, AlarmReceiver::class.java).apply {
                    action = "SHOW_ALARM_ACTIVITY"
                    putExtra("alarmRoutine", alarmRoutine)
                }

                val calendar = Calendar.getInstance()
                calendar.add(Calendar.SECOND, seconds)

                // The current millis truncated to Int. The result can be negative and changes
                // every call.
                val pendingIntentId = System.currentTimeMillis().toInt()
                intent.putExtra("pendingIntentId", pendingIntentId)
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    pendingIntentId,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE
                )
                val scheduledTime = calendar.timeInMillis
                AlarmController.scheduleAlarmClock(context, scheduledTime, pendingIntent!!, alarmRoutine, pendingIntentId)
                // Any failure, including in init, is only logged here and never reaches the
                // caller.
                LogStorage.put(context, "SNOOZE", alarmRoutine.title.toString())
          
            } catch (_: Exception) {
                Log.w("alarmManager", "Fail - set after second alarm")
            }
        }

        /**
         * Returns each routine's JSON with scheduled_time taken from the in-memory calendar. A
         * null calendar passes null to put, which leaves the key out. Entries whose JSON fails to
         * parse are silently left out.
         */
        fun getScheduledAlarms(context: Context): String {
            init(context)
            val jsonArray = JSONArray()
            alarmList.forEach { routine ->
                try {
                    val jsonObj = JSONObject(routine.jsonString)
                    // Add actual scheduled time
                    jsonObj.put("scheduled_time", routine.calendar?.timeInMillis)
                    jsonArray.put(jsonObj)
                } catch (e: Exception) {}
            }
            return jsonArray.toString()
        }

        /**
         * Works on a copy because set changes alarmList during the loop. For each routine, it
         * merges timeInMillis (if positive) with upcomingAlarmTimes, sorts them, and reschedules
         * at the earliest future time.
         */
        fun rescheduleAllFromBackup(context: Context) {
            ensureInitialized(context)
            val now = System.currentTimeMillis()
            val routinesToProcess = alarmList.toList().toMutableList()
            routinesToProcess.forEach { routine ->
                try {
                    val jsonObj = JSONObject(routine.jsonString)
                    val upcomingArr = jsonObj.optJSONArray("upcomingAlarmTimes") ?: JSONArray()
                    val allTimes = mutableListOf<Long>()
                    if (routine.timeInMillis > 0) allTimes.add(routine.timeInMillis)
                    for (i in 0 until upcomingArr.length())
                        allTimes.add(upcomingArr.getLong(i))
                    allTimes.sort()
                    // Example: timeInMillis 100, upcoming [300, 200], now 150. Sorted this gives
                    // [100, 200, 300], newFirst is 200 and newUpcoming becomes [300].
                    val newFirst = allTimes.firstOrNull { it > now }
                    if (newFirst == null) {
                        Log.w("AlarmController", "rescheduleAllFromBackup: no future time for ${routine.id}, skipping")
                        // Routines with no future time are left in alarmList and in the backup
                        // unchanged.
                        return@forEach
                    }

                    val newUpcoming = JSONArray()

                    
                    // The filter is strictly greater than newFirst, so duplicates of newFirst and
                    // all earlier times are dropped.
                    allTimes
                        .filter { t -> t > newFirst }
                        .forEach { t -> newUpcoming.put(t) }

                    val cal = Calendar.getInstance()
                    cal.timeInMillis = newFirst
                    jsonObj.put("dayOfWeek", cal.get(Calendar.DAY_OF_WEEK))
                    jsonObj.put("hour", cal.get(Calendar.HOUR_OF_DAY))
                    jsonObj.put("minute", cal.get(Calendar.MINUTE))
                    jsonObj.put("timeInMillis", newFirst)
                    jsonObj.put("pendingIntentId", 0)
                    jsonObj.put("upcomingAlarmTimes", newUpcoming)
                    val newRoutine = AlarmRoutine(jsonObj)
                    newRoutine.jsonString = jsonObj.toString()
                    set(context, newRoutine)

                    
                    // set already removed the older entries with this id. This filter repeats that
                    // check against the new request code before the backup is rewritten for this
                    // routine.
                    alarmList.removeIf { inner ->
                        inner.id == routine.id && inner.pendingIntentId != newRoutine.pendingIntentId
                    }
                    // Persist updated BACKUP_ALARM_LIST
                    try {
                        val jsonArray = JSONArray(alarmList.map { it.jsonString }).toString()
                        LogStorage.put(context, "BACKUP_ALARM_LIST", jsonArray)
                    } catch (e: Exception) {
                        Log.e("AlarmController", "Failed to update BACKUP_ALARM_LIST: ${e.message}", e)
                    }
                } catch (e: Exception) {
                    // A failure for one routine, including set rethrowing after its retries, is
                    // logged, and the loop continues with the next routine.
                    Log.e("AlarmController", "rescheduleAllFromBackup failed for ${routine.id}: ${e.message}", e)
                }
            }
        }

    }
}
