/*
 * Robolectric and Compose tests of the alarm ring screen. Each test starts a fresh alarm process,
 * grants overlay drawing and takes RNAlarmModule from a started React context. ring() sets a
 * routine through that module, fires its single scheduled alarm and returns the activity intent
 * the firing started. Each test launches that intent in an ActivityScenario and drives the screen
 * through its buttons. The default locale is put back after every test, because one test changes
 * the language.
 */
package com.ralletor.goodmorning.alarm

import android.app.AlarmManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.lifecycle.Lifecycle
import com.ralletor.goodmorning.alarm.model.AlarmRoutine
import com.ralletor.goodmorning.alarm.model.AlarmSound
import com.ralletor.goodmorning.MainApplication
import com.ralletor.goodmorning.module.RNAlarmModule
import java.time.Duration
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rnhost.RecordingPromise
import rnhost.RecordingReactContext
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class AlarmActivityTest {
    /**
     * An empty compose rule, since the activities are launched by ActivityScenario rather than by
     * the rule itself.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: MainApplication = ApplicationProvider.getApplicationContext()
    private val alarmManager = app.getSystemService(AlarmManager::class.java)
    /**
     * One day in milliseconds. now is read once per test instance, so every routine time in a test
     * is fixed relative to it.
     */
    private val day = 24 * 3_600_000L
    private val now = System.currentTimeMillis()
    private val locale = Locale.getDefault()
    private lateinit var js: RecordingReactContext
    private lateinit var module: RNAlarmModule

    @Before
    fun setUp() {
        startNewAlarmProcess()
        // Without overlay permission a firing starts no screen and only arms the next time, so
        // ring() would find no started activity.
        ShadowSettings.setCanDrawOverlays(true)
        js = startReact(app)
        // AppPackage.getModule("RNAlarmModule", context) builds it this way
        module = js.getNativeModule("RNAlarmModule") as RNAlarmModule
    }

    @After
    fun tearDown() = Locale.setDefault(locale)

    /** The ring screen's intent, as AlarmReceiver starts it when the routine's alarm fires. */
    private fun ring(): Intent {
        // Sets r1 one minute ahead plus three daily times, so times remain to be armed after the
        // firing.
        RecordingPromise().also { module.setAlarm(routineMap("r1", now + 60_000, now + day, now + 2 * day, now + 3 * day), it) }.await()
        // single() fails unless exactly one alarm is scheduled for the routine.
        shadowOf(alarmManager).fireAlarm(alarmsOf(app).single())
        idle()
        // nextStartedActivity removes the intent from the shadow's queue, so a second call would
        // not return it.
        return shadowOf(app).nextStartedActivity
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun snoozeRearmsInFiveMinutesAndCountsDown() {
        ActivityScenario.launch<AlarmActivity>(ring()).use {
            compose.onNodeWithText("Morning r1").assertIsDisplayed()
            compose.onNodeWithText("Snooze").performClick()

            // Snoozing shows a five-minute countdown and arms an alarm clock about five minutes
            // out. The two-second tolerance covers the time the test itself takes.
            compose.onNodeWithText("05:00 left").assertIsDisplayed()
            val snooze = alarmManager.nextAlarmClock.triggerTime - System.currentTimeMillis()
            assertEquals(5 * 60_000.0, snooze.toDouble(), 2_000.0)
            // The earliest pending alarm is the snooze, and its intent carries isSnooze=true.
            val snoozeFiring = shadowOf(alarmsOf(app).minBy { it.triggerAtTime }.operation).savedIntent
            assertTrue(snoozeFiring.getBooleanExtra("isSnooze", false))

            // Advancing the main looper by one second ticks the countdown to 04:59.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            compose.onNodeWithText("04:59 left").assertIsDisplayed()
        }
    }

    @Test
    fun aSnoozedScreenStaysSilentWhenTheScreenGoesOffAndOn() {
        // Gives every media source a 1000 ms duration and no preparation delay, so the ring sound
        // can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ActivityScenario.launch<AlarmActivity>(ring()).use { scenario ->
            compose.onNodeWithText("Snooze").performClick()
            compose.waitForIdle()
            // Dropping to CREATED and back to RESUMED, as when the screen goes off and on, must
            // not restart the sound after a snooze.
            scenario.moveToState(Lifecycle.State.CREATED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            idle()
            assertFalse(AlarmSound.isRunningAlarmSound())
        }
    }

    @Test
    fun aReopenedSnoozeKeepsItsRingTimeAndANewSnoozeStartsAfresh() {
        // The same ring intent is launched twice, so the second launch meets the snooze the first
        // one stored.
        val ring = ring()
        ActivityScenario.launch<AlarmActivity>(ring).use { compose.onNodeWithText("Snooze").performClick() }
        val snoozeEnds = alarmManager.nextAlarmClock.triggerTime

        // A real one-second wait. The reopened screen must keep the first snooze's ring time,
        // within 500 ms, rather than snoozing again from the new now.
        Thread.sleep(1_000)
        ActivityScenario.launch<AlarmActivity>(ring).use {
            compose.onNodeWithText(" left", substring = true).assertIsDisplayed()
            assertEquals(snoozeEnds.toDouble(), alarmManager.nextAlarmClock.triggerTime.toDouble(), 500.0)
        }

        // another routine rings while that snooze is still stored
        val other = AlarmActivity.intent(app).putExtra("alarmRoutine", AlarmRoutine(routineMap("r2", now + day)))
        // A different routine's intent, not produced by a firing, still starts its own full
        // five-minute snooze while r1's snooze is stored.
        ActivityScenario.launch<AlarmActivity>(other).use {
            compose.onNodeWithText("Snooze").performClick()
            compose.onNodeWithText("05:00 left").assertIsDisplayed()
        }
    }

    @Test
    fun turnOffStopsTheRingAndKeepsTheNextOccurrence() {
        ActivityScenario.launch<AlarmActivity>(ring()).use { scenario ->
            compose.onNodeWithText("Turn off").performClick()
            idle()

            scenario.onActivity { assertTrue(it.isFinishing) }
            assertFalse(AlarmSound.isAlarmReady.value)
            // Turning off leaves the next daily time, one day after now, as the next alarm clock,
            // and JS receives one AlarmDismissed event for r1.
            assertEquals(now + day, alarmManager.nextAlarmClock.triggerTime)
            assertEquals(listOf("r1"), routineIdsOf(js.emitted("AlarmDismissed")))
        }
    }

    @Test
    fun startRoutineOpensTheRoutineInTheApp() {
        ActivityScenario.launch<AlarmActivity>(ring()).use { scenario ->
            compose.onNodeWithText("Start routine").performClick()
            idle()

            // The started activity is a VIEW intent to the alarm deep link built from the routine
            // id, and the ring screen finishes.
            val link = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, link.action)
            assertEquals(Uri.parse("routinery://home/r1/alarm"), link.data)
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
    }

    @Test
    fun languageSetFromJsAppliesToTheRingScreen() {
        // The language is set through the JS module before the ring. It must reach both the
        // activity's configuration and the text Compose shows.
        RecordingPromise().also { module.setLanguage("ko", it) }.await()
        idle()

        ActivityScenario.launch<AlarmActivity>(ring()).use { scenario ->
            scenario.onActivity { assertEquals("ko", it.resources.configuration.locales[0].language) }
            compose.onNodeWithText("요일", substring = true).assertIsDisplayed()
        }
    }

    @Test
    fun withoutARoutineTheScreenShowsTheErrorAndCloses() {
        // An intent without a routine shows the error text, and the screen finishes within two
        // seconds of looper time.
        ActivityScenario.launch<AlarmActivity>(AlarmActivity.intent(app)).use { scenario ->
            compose.onNodeWithText("No alarm data. Please set the alarm again.").assertIsDisplayed()

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
    }
}
