/*
 * Checks that after a simulated reboot, the boot broadcast re-arms each routine from the stored
 * alarms at its earliest time still in the future.
 */
package com.ralletor.goodmorning.alarm

import android.app.AlarmManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ralletor.goodmorning.MainApplication
import com.ralletor.goodmorning.module.RNAlarmModule
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rnhost.RecordingPromise

@RunWith(RobolectricTestRunner::class)
class AlarmBootReceiverTest {
    private val app: MainApplication = ApplicationProvider.getApplicationContext()
    private val alarmManager = app.getSystemService(AlarmManager::class.java)

    @Test
    fun bootReArmsEachAlarmFromTheBackupAtItsNextFutureTime() {
        startNewAlarmProcess()
        val now = System.currentTimeMillis()
        val hour = 3_600_000L
        val module = startReact(app).getNativeModule("RNAlarmModule") as RNAlarmModule
        RecordingPromise().also { module.setAlarm(routineMap("a", now + hour, now + 25 * hour), it) }.await()
        // Routine b's first time is an hour in the past, so its earliest future time is two hours
        // ahead.
        RecordingPromise().also { module.setAlarm(routineMap("b", now - hour, now + 2 * hour, now + 26 * hour), it) }.await()

        // the device restarts: its alarms are gone and a new process starts
        alarmsOf(app).forEach { alarmManager.cancel(it.operation) }
        // A new alarm process, then BOOT_COMPLETED aimed at the app's own package.
        startNewAlarmProcess()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        // Polls for up to ten seconds until two alarms exist, rather than relying on the main
        // looper idling alone.
        val deadline = System.currentTimeMillis() + 10_000
        while (alarmsOf(app).size < 2 && System.currentTimeMillis() < deadline) Thread.sleep(50)

        // Routine a keeps its first time, an hour ahead; b skips its past time and takes two hours
        // ahead, so the sorted list is [now+1h, now+2h].
        assertEquals(listOf(now + hour, now + 2 * hour), alarmsOf(app).map { it.triggerAtTime }.sorted())
    }
}
