/*
 * Checks that the alarm service can be started from JS, from a broadcast and after a refused
 * foreground start. The first test starts the service through RNAlarmModule on a started React
 * host. It builds the service from the intent the shadow application recorded and reads the
 * foreground notification the service posts. It then fills ActivityManager's running-service list
 * to flip the module's running check. The second test sends the receiver's START_SERVICE broadcast
 * and restarts the service. Last, it gives the launcher a context whose startForegroundService
 * throws.
 */
package com.ralletor.goodmorning.alarm

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.ForegroundServiceStartNotAllowedException
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ralletor.goodmorning.MainApplication
import com.ralletor.goodmorning.alarm.constant.AlarmChannel
import com.ralletor.goodmorning.module.RNAlarmModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import rnhost.RecordingPromise

@RunWith(RobolectricTestRunner::class)
class AlarmServiceTest {
    private val app: MainApplication = ApplicationProvider.getApplicationContext()

    @Test
    fun startedFromJsRunsInTheForegroundAndIsReportedRunning() {
        val module = startReact(app).getNativeModule("RNAlarmModule") as RNAlarmModule
        module.startAlarmService()

        // The module's call is only recorded by the shadow application; no service code runs until
        // the service is built from this intent below.
        val started = shadowOf(app).nextStartedService
        assertEquals(AlarmService::class.java.name, started.component!!.className)
        // startCommand(0, 1) delivers onStartCommand with flags 0 and start id 1 after create, so
        // the foreground notification has been posted by the time it is read.
        val service = Robolectric.buildService(AlarmService::class.java, started).create().startCommand(0, 1).get()
        assertEquals(AlarmChannel.STICKY_ALARM_ANDROID_8_LATER, shadowOf(service).lastForegroundNotificationId)
        assertEquals(AlarmChannel.ROUTINE_ALARM, shadowOf(service).lastForegroundNotification.channelId)

        // The module answers false before the ActivityManager shadow lists the service, so its
        // answer comes from the system's running-service list, not from the start call above.
        assertEquals(false, RecordingPromise().also { module.isRunningAlarmService(it) }.value)
        // what the system lists once the service runs
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(
            ActivityManager.RunningServiceInfo().apply { this.service = ComponentName(app, AlarmService::class.java) }))
        assertEquals(true, RecordingPromise().also { module.isRunningAlarmService(it) }.value)
    }

    @Test
    fun receiverStartsAndRestartsTheServiceAndRetriesThroughAlarmManagerWhenRefused() {
        app.sendBroadcast(AlarmReceiver.intent(app, "START_SERVICE"))
        // The broadcast is dispatched on the main looper; idling it runs the receiver before the
        // started-service queue is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AlarmService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        ShadowSettings.setCanDrawOverlays(true)
        (startReact(app).getNativeModule("RNAlarmModule") as RNAlarmModule).TEST_restartAlarmService()
        shadowOf(Looper.getMainLooper()).idle()
        // A restart shows up as a stop followed by a start of the same service class, read from
        // the shadow's two queues.
        assertEquals(AlarmService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(AlarmService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // Only startForegroundService is overridden; it throws the exception Android raises when a
        // foreground service may not be started from the background.
        val refusing = object : ContextWrapper(app) {
            override fun startForegroundService(service: Intent) =
                throw ForegroundServiceStartNotAllowedException("app is in the background")
        }
        // On refusal the launcher returns false and schedules an alarm; single() requires exactly
        // one, and its PendingIntent's saved intent must rebroadcast START_SERVICE to
        // AlarmReceiver.
        assertFalse(AlarmServiceLauncher.startFromReceiver(refusing))
        val retry = shadowOf(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single().operation).savedIntent
        assertEquals("START_SERVICE", retry.action)
        assertEquals(AlarmReceiver::class.java.name, retry.component!!.className)
    }
}
