package com.ralletor.goodmorning.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.content.ContextCompat

import com.ralletor.goodmorning.LogStorage
import com.ralletor.goodmorning.alarm.model.AlarmRoutine

import java.util.Calendar

/**
 * State lives in the companion object, so the list and manager are shared process-wide and are
 * lost when the process ends.
 */
class AlarmController {
    companion object {
        private val alarmList: MutableList<AlarmRoutine> = mutableListOf()
        private var alarmManager: AlarmManager? = null

        /**
         * Only the first call in a process clears the "AlarmSchedule" storage, so it holds entries
         * from the current process only.
         */
        private fun init(context: Context) {
            if (alarmManager == null) {
                alarmManager = ContextCompat.getSystemService(context, AlarmManager::class.java) as AlarmManager
                LogStorage.clear(context, "AlarmSchedule")
            }
        }

        /**
         * Returns the live list rather than a copy, so caller changes alter the tracked alarms.
         */
        fun getAll(): MutableList<AlarmRoutine> {
            return alarmList;
        }

        fun set(context: Context, hour: Int, minute: Int, alarmRoutine: AlarmRoutine): Long {
            init(context)

            val alarmIntent = AlarmReceiver.intent(context, "SHOW_ALARM_ACTIVITY")
            alarmIntent.putExtra("alarmRoutine", alarmRoutine)

            alarmRoutine.alarmSoundUrl?.let { Log.w("알람 파일주소 왜 안오니?", it); }

            // The trigger is today at hour:minute:00 and the current milliseconds are kept. A time
            // that has already passed today moves to tomorrow.
            val alarmStartTime = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, minute)
                set(Calendar.SECOND, 0)
                if (before(Calendar.getInstance())) add(Calendar.DATE, 1)
            }

            val alarmPendingIntent = PendingIntent.getBroadcast(
                context,
                // 알람 intent (pendingIntent)는 완전히 고유해야 함. 서로 다른 요청 코드 또는 인텐트 항목을 사용하여 여러 알람을 동시에 등록하지 않는 한 하나가 다른 하나를 덮어씀
                (System.currentTimeMillis()).toInt(),
                alarmIntent,
                PendingIntent.FLAG_IMMUTABLE
            )
            try {
                alarmManager!!.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    alarmStartTime.timeInMillis,
                    // 알람에 연결될 Intent
                    alarmPendingIntent
                )
                // Stored so remove() can cancel this alarm later.
                alarmRoutine.pendingIntent = alarmPendingIntent

                // Listed even when its id already is, so removeAll also cancels this alarm.
                alarmList.add(alarmRoutine)
            } catch (e: Exception) {
                // Rethrown, so the caller does not take the computed time as a scheduled alarm.
                Log.w("alarmManager", "Fail - set alarm");
                throw e
            }


            return alarmStartTime.timeInMillis
        }

        fun setAfterSeconds(context: Context, second: Int) {
            init(context)

            val alarmIntent = AlarmReceiver.intent(context, "SHOW_ALARM_ACTIVITY")

            val alarmStartTime = Calendar.getInstance().apply {
                add(Calendar.SECOND, second)
            }

            // Minutes since epoch, e.g. 120000 ms gives 2. Calls within the same minute with
            // matching intents reuse one PendingIntent, so the later alarm replaces the earlier.
            val alarmPendingIntent = PendingIntent.getBroadcast(
                context,
                ((System.currentTimeMillis() / 1000) / 60).toInt(),
                alarmIntent,
                PendingIntent.FLAG_IMMUTABLE
            )

            // Not added to alarmList, so removeAll() never cancels it.
            alarmManager!!.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                alarmStartTime.timeInMillis,
                alarmPendingIntent
            )
        }

        private fun remove(alarm: PendingIntent) {
            alarmManager!!.cancel(alarm)
        }

        private fun remove(alarmRoutine: AlarmRoutine) {
            // Cancels every entry with the routine's id, then drops them.
            for (alarm in alarmList) {
                if (alarm.id == alarmRoutine.id) {
                    alarmManager!!.cancel(alarm.pendingIntent)
                }
            }

            alarmList.removeIf { alarm -> alarm.id == alarmRoutine.id }
        }

        fun removeAll() {
            // iterate over a copy, since remove() modifies alarmList
            alarmList.toList().forEach { alarmRoutine ->
                remove(alarmRoutine)
            }
        }
    }
}
