package com.ralletor.goodmorning.alarm

import android.app.AlarmManager
import android.content.Context
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.ralletor.goodmorning.MainApplication
import com.ralletor.goodmorning.alarm.model.AlarmController
import com.ralletor.goodmorning.alarm.model.AlarmSound
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import rnhost.RecordingPromise
import rnhost.RecordingReactContext

/** A new process: AlarmController's ledger is read again from the backup on first use. */
fun startNewAlarmProcess() {
    AlarmSound.stop()
    AlarmController.alarmList.clear()
    AlarmController.alarmManager = null
    AlarmController::class.java.getDeclaredField("hasInitializedBackup").apply { isAccessible = true }.setBoolean(null, false)
    com.ralletor.goodmorning.alarm.AlarmController.getAll().clear()
    com.ralletor.goodmorning.alarm.AlarmController::class.java.getDeclaredField("alarmManager").apply { isAccessible = true }.set(null, null)
}

/** A routine as JS hands it to setAlarm: numbers are doubles, times are epoch ms, arrays are lists. */
fun routineMap(id: String, first: Long, vararg upcoming: Long): JavaOnlyMap = JavaOnlyMap.of(
    "id", id, "title", "Morning $id", "startTime", 420.0, "duration", 10.0,
    "hour", 7.0, "minute", 0.0, "dayOfWeek", 2.0, "alarmSoundUrl", "",
    "timeInMillis", first.toDouble(),
    "upcomingAlarmTimes", ArrayList(upcoming.map { it.toDouble() }),
)

fun alarmsOf(context: Context): List<ShadowAlarmManager.ScheduledAlarm> =
    shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms

/** React as the start runs it: the host's context records what native code sends to JS. */
fun startReact(app: MainApplication): RecordingReactContext {
    app.reactHost.start()
    return app.reactHost.currentReactContext as RecordingReactContext
}

/** Waits for a promise that the module settles on its own thread. */
fun RecordingPromise.await(): RecordingPromise = apply {
    val deadline = System.currentTimeMillis() + 10_000
    while (!resolved && !rejected) {
        check(System.currentTimeMillis() < deadline) { "promise never settled" }
        Thread.sleep(20)
    }
}

fun routineIdsOf(events: List<Any?>) = events.map { (it as ReadableMap).getString("routineId") }
