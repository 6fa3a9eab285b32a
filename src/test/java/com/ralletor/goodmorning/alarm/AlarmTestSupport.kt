package com.ralletor.goodmorning.alarm

import android.app.AlarmManager
import android.content.Context
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import com.ralletor.goodmorning.alarm.model.AlarmController
import com.ralletor.goodmorning.alarm.model.AlarmSound
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** A new process: AlarmController's ledger is read again from the backup on first use. */
fun startNewAlarmProcess() {
    AlarmSound.stop()
    AlarmController.alarmList.clear()
    AlarmController.alarmManager = null
    AlarmController::class.java.getDeclaredField("hasInitializedBackup").apply { isAccessible = true }.setBoolean(null, false)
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

/** The host's side of a promise: keeps what the module settles it with. */
class TestPromise : Promise {
    private val done = CountDownLatch(1)
    var value: Any? = null
    var rejectCode: String? = null

    fun await(): TestPromise = apply { check(done.await(10, TimeUnit.SECONDS)) { "promise never settled" } }

    override fun resolve(value: Any?) { this.value = value; done.countDown() }
    override fun reject(code: String?, message: String?) = rejectWith(code)
    override fun reject(code: String?, throwable: Throwable?) = rejectWith(code)
    override fun reject(code: String?, message: String?, throwable: Throwable?) = rejectWith(code)
    override fun reject(throwable: Throwable) = rejectWith("ERROR")
    override fun reject(throwable: Throwable, userInfo: WritableMap) = rejectWith("ERROR")
    override fun reject(code: String?, userInfo: WritableMap) = rejectWith(code)
    override fun reject(code: String?, throwable: Throwable?, userInfo: WritableMap) = rejectWith(code)
    override fun reject(code: String?, message: String?, userInfo: WritableMap) = rejectWith(code)
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = rejectWith(code)
    @Deprecated("") override fun reject(message: String) = rejectWith(message)
    private fun rejectWith(code: String?) { rejectCode = code; done.countDown() }
}
