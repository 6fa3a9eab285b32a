/*
 * Robolectric tests of alarm scheduling through RNAlarmModule. They cover setting routines from JS
 * and firing them through the shadow AlarmManager. They also cover re-arming the next time, asking
 * JS to refill, dropping stale firings, cancelling, sound caching, playback errors, and the older
 * AlarmController and bridge module. Each test first starts a fresh alarm process and a React
 * context. The helpers set a routine and require success, deliver a broadcast, or fire the one
 * pending alarm and return the intent it carried so it can be replayed.
 */
package com.ralletor.goodmorning.alarm

import android.app.AlarmManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.ralletor.goodmorning.alarm.adapter.RNAlarmPackage
import com.ralletor.goodmorning.alarm.model.AlarmRoutine
import com.ralletor.goodmorning.alarm.model.AlarmSound
import com.ralletor.goodmorning.alarm.model.AlarmSoundCache
import com.ralletor.goodmorning.MainApplication
import com.ralletor.goodmorning.module.RNAlarmModule
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import java.time.Duration
import java.util.Calendar
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rnhost.RecordingPromise
import rnhost.RecordingReactContext
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class AlarmScheduleTest {
    private val app: MainApplication = ApplicationProvider.getApplicationContext()
    private val alarmManager = app.getSystemService(AlarmManager::class.java)
    private val hour = 3_600_000L
    private val now = System.currentTimeMillis()
    private lateinit var js: RecordingReactContext
    private lateinit var module: RNAlarmModule

    @Before
    fun setUp() {
        startNewAlarmProcess()
        // Overlay drawing is granted by default; one test revokes it to check a firing that starts
        // no screen.
        ShadowSettings.setCanDrawOverlays(true)
        js = startReact(app)
        // AppPackage.getModule("RNAlarmModule", context) builds it this way
        module = js.getNativeModule("RNAlarmModule") as RNAlarmModule
    }

    private fun setAlarm(id: String, first: Long, vararg upcoming: Long) {
        // Fails the test unless the promise resolves with the string success.
        assertEquals("success", RecordingPromise().also { module.setAlarm(routineMap(id, first, *upcoming), it) }.await().value)
    }

    private fun fire(intent: Intent) {
        app.sendBroadcast(intent)
        // Idles the main looper so work queued there has run before the test checks results.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun fireNext(): Intent {
        // single() demands exactly one pending alarm; the tests expect the module to arm one time
        // per routine at once.
        val alarm = alarmsOf(app).single()
        shadowOf(alarmManager).fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
        // The saved intent lets a test broadcast this same firing again later.
        return shadowOf(alarm.operation).savedIntent
    }

    @Test
    fun alarmFromJsRingsAndArmsTheNextOccurrence() {
        // One time an hour ahead plus three daily ones; the first is armed as the next alarm
        // clock.
        setAlarm("r1", now + hour, now + 24 * hour, now + 48 * hour, now + 72 * hour)
        assertEquals(now + hour, alarmManager.nextAlarmClock.triggerTime)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }

        fireNext()

        val ring = shadowOf(app).nextStartedActivity
        assertEquals(AlarmActivity::class.java.name, ring.component!!.className)
        assertEquals("r1", (ring.getSerializableExtra("alarmRoutine") as AlarmRoutine).id)
        // The ring intent carries the routine and alreadyFired=true, the sound becomes ready, and
        // the next daily time is armed.
        assertEquals(true, ring.getBooleanExtra("alreadyFired", false))
        assertTrue("the sound plays", AlarmSound.isAlarmReady.value)
        assertEquals(now + 24 * hour, alarmManager.nextAlarmClock.triggerTime)
        val stored = JSONArray(RecordingPromise().also { module.getScheduledAlarms(it) }.await().value as String)
        // After one firing, the stored routine lists two upcoming times, which is enough that no
        // AlarmNeedsReschedule is emitted.
        assertEquals(2, stored.getJSONObject(0).getJSONArray("upcomingAlarmTimes").length())
        assertEquals(emptyList<Any>(), js.emitted("AlarmNeedsReschedule"))
        // The test-only log must contain the text shown for r1.
        val repeatingLog = RecordingPromise().also { module.TEST_getRoutineRepeatingAlarmLog(it) }.value as String
        assertTrue(repeatingLog, repeatingLog.contains("Morning r1"))
    }

    @Test
    fun jsIsAskedToRefillWhenFewerThanTwoTimesRemain() {
        // With one daily time fewer than the test above, the firing still arms the next time but
        // also emits AlarmNeedsReschedule for r1.
        setAlarm("r1", now + hour, now + 24 * hour, now + 48 * hour)
        fireNext()
        assertEquals(now + 24 * hour, alarmManager.nextAlarmClock.triggerTime)
        assertEquals(listOf("r1"), routineIdsOf(js.emitted("AlarmNeedsReschedule")))
    }

    @Test
    fun withoutOverlayPermissionOrWithItsTimerOpenTheFiringOnlyArmsTheNextOne() {
        // Without overlay permission, the firing starts no ring screen but still arms the next
        // day's time.
        ShadowSettings.setCanDrawOverlays(false)
        setAlarm("r1", now + hour, now + 24 * hour, now + 48 * hour, now + 72 * hour)
        fireNext()
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(now + 24 * hour, alarmManager.nextAlarmClock.triggerTime)

        // Both permission calls resolve false, and activatePermission opens the system overlay
        // settings screen.
        assertEquals(false, RecordingPromise().also { module.hasPermission(it) }.value)
        assertEquals(false, RecordingPromise().also { module.activatePermission(it) }.value)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)

        ShadowSettings.setCanDrawOverlays(true)
        // Overlay is allowed again, but the timer screen is open with r1 as its owner. The next
        // firing again starts no screen and only arms the time after it, 48 hours out.
        module.updateCurrentScreen("TimerScreen")
        module.updateCurrentScreen("TimerOwner:r1")
        fireNext()
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(now + 48 * hour, alarmManager.nextAlarmClock.triggerTime)
    }

    @Test
    fun staleAndDeletedFiringsAreDropped() {
        setAlarm("r1", now + hour, now + 24 * hour, now + 48 * hour)
        // first is the intent of the firing that already rang; next is the one now pending.
        val first = fireNext()
        shadowOf(app).clearNextStartedActivities()
        val next = shadowOf(alarmsOf(app).single().operation).savedIntent

        // Replaying an already handled firing starts nothing and leaves the armed time unchanged.
        fire(first)
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(now + 24 * hour, alarmManager.nextAlarmClock.triggerTime)

        // After cancelAlarm, the still-saved intent of the next firing is ignored, and no alarm
        // clock remains.
        module.cancelAlarm("r1")
        fire(next)
        assertNull(shadowOf(app).nextStartedActivity)
        assertNull(alarmManager.nextAlarmClock)
    }

    @Test
    fun cancelOneKeepsTheOthersCancelAllClearsThem() {
        setAlarm("a", now + hour, now + 24 * hour)
        setAlarm("b", now + 2 * hour, now + 25 * hour)

        // Cancelling a leaves only b's alarm; cancelAllAlarm then removes every alarm and empties
        // the stored list to [].
        module.cancelAlarm("a")
        assertEquals(now + 2 * hour, alarmsOf(app).single().triggerAtTime)

        module.cancelAllAlarm()
        assertEquals(0, alarmsOf(app).size)
        assertEquals("[]", RecordingPromise().also { module.getScheduledAlarms(it) }.await().value)
    }

    @Test
    fun prefetchedSoundIsCachedUnderItsId() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("ocean waves"))
            val url = server.url("/ocean.mp3").toString()
            // The promise is resolved right after the call while the download runs on, so the test
            // polls the cache for up to ten seconds.
            assertTrue(RecordingPromise().also { module.prefetchAlarmSound("ocean", url, it) }.resolved)

            val deadline = System.currentTimeMillis() + 10_000
            while (AlarmSoundCache.getCachedFile(app, "ocean") == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
            assertEquals("ocean waves", AlarmSoundCache.getCachedFile(app, "ocean")!!.readText())
        }
    }

    @Test
    fun setAlarmRejectsARoutineWithoutItsTimes() {
        val promise = RecordingPromise()
        // Removing hour from the map makes setAlarm reject with SET_ALARM_ERROR.
        module.setAlarm(routineMap("r1", now + hour).apply { remove("hour") }, promise)
        assertEquals("SET_ALARM_ERROR", promise.await().code)
    }

    @Test
    fun aWeeklyTimeThatHasPassedThisWeekRingsNextWeek() {
        // A time one hour earlier, on the whole minute, given as weekday, hour and minute.
        val earlier = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, -1); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        val weekly = routineMap("r1", 0).apply {
            putDouble("dayOfWeek", earlier.get(Calendar.DAY_OF_WEEK).toDouble())
            putDouble("hour", earlier.get(Calendar.HOUR_OF_DAY).toDouble())
            putDouble("minute", earlier.get(Calendar.MINUTE).toDouble())
        }
        assertEquals("success", RecordingPromise().also { module.setAlarm(weekly, it) }.await().value)
        // That slot has already passed this week, so the alarm is set for the same time one week
        // later.
        assertEquals(earlier.apply { add(Calendar.WEEK_OF_YEAR, 1) }.timeInMillis, alarmManager.nextAlarmClock.triggerTime)
    }

    @Test
    fun clearingTheAlarmServiceCancelsTheScheduledAlarms() {
        setAlarm("a", now + hour, now + 24 * hour)
        // The test-only clear removes every scheduled alarm.
        module.TEST_clearAlarmService()
        assertEquals(0, alarmsOf(app).size)
    }

    @Test
    fun olderControllerRingsAPassedTimeTomorrowAndRemovesEveryAlarmItSet() {
        val earlier = Calendar.getInstance().apply { add(Calendar.MINUTE, -1) }
        // A time one minute ago, given to the older controller, is set for tomorrow at that
        // minute, within a second.
        AlarmController.set(app, earlier.get(Calendar.HOUR_OF_DAY), earlier.get(Calendar.MINUTE), AlarmRoutine(routineMap("r1", 0)))
        val tomorrow = earlier.apply { set(Calendar.SECOND, 0); add(Calendar.DATE, 1) }.timeInMillis
        assertEquals(tomorrow.toDouble(), alarmsOf(app).single().triggerAtTime.toDouble(), 1_000.0)

        // the same routine set again later, at another start time
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        AlarmController.set(app, 8, 0, AlarmRoutine(routineMap("r1", 0).apply { putDouble("startTime", 480.0) }))
        // removeAll must cancel every alarm the controller set for r1, including the one from the
        // first call.
        AlarmController.removeAll()
        assertEquals(0, alarmsOf(app).size)
    }

    @Test
    fun olderBridgeModuleSettlesItsPromisesAndCancelsWhatItSet() {
        // The older bridge module, built by RNAlarmPackage on the same React context. Its promises
        // are already settled when the call returns, so .value is read without await.
        val older = RNAlarmPackage().createNativeModules(js).single() as com.ralletor.goodmorning.alarm.adapter.RNAlarmModule
        assertEquals("success", RecordingPromise().also { older.setAlarm(routineMap("a", now + hour, now + 24 * hour), it) }.value)
        // This cancelAlarm takes the routine map rather than an id.
        older.cancelAlarm(routineMap("a", now + hour))
        assertEquals(0, alarmsOf(app).size)
        assertTrue(RecordingPromise().also { older.setLanguage("ko", it) }.resolved)

        assertEquals("success", RecordingPromise().also { older.setAlarm(routineMap("b", now + hour, now + 24 * hour), it) }.value)
        older.TEST_clearAlarmService()
        assertEquals(0, alarmsOf(app).size)
    }

    @Test
    fun aSoundThatFailsWhilePlayingIsLetGo() {
        // Every media source reports an error 100 ms into playback.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0).apply { scheduleErrorAtOffset(100, 1, 0) } }
        setAlarm("r1", now + hour, now + 24 * hour, now + 48 * hour)
        fireNext()
        assertTrue(AlarmSound.isAlarmReady.value)

        // After 200 ms of looper time the error has fired, and the sound is let go: it is neither
        // ready nor running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertFalse(AlarmSound.isAlarmReady.value)
        assertFalse(AlarmSound.isRunningAlarmSound())
    }

    @Test
    fun aDownloadCutShortLeavesNoCachedSound() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setChunkedBody("ocean waves ".repeat(1000), 100).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
            assertFalse(AlarmSoundCache.downloadToCache(app, "ocean", server.url("/ocean.mp3").toString()))
            assertNull(AlarmSoundCache.getCachedFile(app, "ocean"))
        }
    }
}
