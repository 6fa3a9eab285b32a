/*
 * Robolectric tests for the native analytics path. LogUtil.sendEvent hands an event to
 * NativeAnalytics, which keeps it in the SharedPreferences file "native_analytics" under
 * "queue_v1" and posts batches to the URL in the "analytics.collect.url" system property. Each
 * test points that property at a MockWebServer and sets the collect key through Remote Config
 * defaults. It then calls flushed() so the worker thread is done before the queue is read.
 * Together the tests cover what the request carries, which queued events are removed after each
 * response code, and that nothing is sent while there is no key.
 */
package com.ralletor.goodmorning.utils

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.ralletor.goodmorning.alarm.model.AlarmRoutine
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NativeAnalyticsTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val collector = MockWebServer()
    /**
     * Routine id r1 and its 06:30 time are what the props checks below expect as routine_id and
     * start_time.
     */
    private val routine = AlarmRoutine(JSONObject("""{"id":"r1","title":"Morning","duration":20,"dayOfWeek":2,
        "hour":6,"minute":30,"timeInMillis":0,"pendingIntentId":1}"""))

    @Before
    fun start() {
        collector.start()
        // Set for each test and cleared in stop(), so no later test posts to this server after it
        // is shut down.
        System.setProperty("analytics.collect.url", collector.url("/v1/collect").toString())
    }

    @After
    fun stop() {
        System.clearProperty("analytics.collect.url")
        collector.shutdown()
    }

    /** The collect key as Remote Config holds it (null: none). */
    private fun collectKey(key: String?) {
        // A null key installs empty defaults, so the collect key reads as absent.
        val set = FirebaseRemoteConfig.getInstance().setDefaultsAsync(key?.let { mapOf("analytics_collect_key" to it) } ?: emptyMap())
        val end = System.currentTimeMillis() + 10_000
        // Polls the task for up to 10 seconds, idling the main looper each round so work posted
        // there can run; on timeout the test simply carries on.
        while (!set.isComplete && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
    }

    /** Waits for the flushes already handed to NativeAnalytics's worker thread. */
    private fun flushed() {
        // Reads the private executor field of the NativeAnalytics object by reflection. If that
        // executor runs tasks in order, the empty task submitted next completes only after the
        // work queued ahead of it. A 20-second timeout throws.
        val worker = NativeAnalytics::class.java.getDeclaredField("executor").apply { isAccessible = true }.get(NativeAnalytics)
        (worker as ExecutorService).submit {}.get(20, TimeUnit.SECONDS)
    }

    /**
     * Number of events still waiting in the stored queue; a missing entry reads as "[]", that is
     * 0.
     */
    private fun queued() = JSONArray(app.getSharedPreferences("native_analytics", Context.MODE_PRIVATE).getString("queue_v1", "[]")).length()

    @Test
    fun anAlarmEventIsPostedToTheCollectorAndDroppedOnceAccepted() {
        collectKey("key-1")
        collector.enqueue(MockResponse().setResponseCode(202))

        LogUtil.sendEvent(app, "alarm_fired", routine, pageName = "alarm_main", props = JSONObject().put("source", "snooze"))
        // Waits up to 20 seconds for the POST; a null on timeout fails the test at !!.
        val post = collector.takeRequest(20, TimeUnit.SECONDS)!!
        // The request arriving does not mean the queue was updated yet, so wait for the worker
        // before checking queued().
        flushed()

        assertEquals("POST", post.method)
        assertEquals("/v1/collect", post.path)
        assertEquals("key-1", post.getHeader("x-collect-key"))
        assertEquals("android_native", post.getHeader("x-ingest-source"))
        assertNull("App Check cannot attest here", post.getHeader("x-firebase-appcheck"))
        val events = JSONObject(post.body.readUtf8()).getJSONArray("events")
        assertEquals(1, events.length())
        val event = events.getJSONObject(0)
        assertEquals("alarm_fired", event.getString("event_name"))
        // _queued_at is kept with queued events for the age check, but it must not reach the
        // collector.
        assertFalse(event.has("_queued_at"))
        assertEquals("android", event.getJSONObject("device").getString("platform"))
        val props = event.getJSONObject("props")
        assertEquals("r1", props.getString("routine_id"))
        // Hour 6 and minute 30 become 6 * 60 + 30 = 390 minutes.
        assertEquals(6 * 60 + 30, props.getInt("start_time"))
        assertEquals("alarm_main", props.getString("page_name"))
        assertEquals("snooze", props.getString("source"))
        // A 202 counts as accepted, so the sent event leaves the queue.
        assertEquals(0, queued())
    }

    @Test
    fun eventsQueuedMoreThanThreeDaysAgoAreDroppedUnsent() {
        // With no key the two events are only queued, which lets the test age one of them before
        // anything is sent.
        collectKey(null)
        LogUtil.sendEvent(app, "alarm_fired", routine)
        LogUtil.sendEvent(app, "alarm_closed", routine)
        flushed()
        val prefs = app.getSharedPreferences("native_analytics", Context.MODE_PRIVATE)
        val queue = JSONArray(prefs.getString("queue_v1", null))
        // Backdates the first event to three days and one minute ago, just past the age limit; the
        // second keeps its real timestamp.
        queue.getJSONObject(0).put("_queued_at", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3) - 60_000)
        prefs.edit().putString("queue_v1", queue.toString()).commit()

        collectKey("key-1")
        collector.enqueue(MockResponse().setResponseCode(200))
        NativeAnalytics.flush(app)
        flushed()
        // One second is enough here since flushed() has already waited for the send.
        val sent = JSONObject(collector.takeRequest(1, TimeUnit.SECONDS)!!.body.readUtf8()).getJSONArray("events")
        // Only the fresh event is in the batch, and the expired one is gone from the queue as
        // well.
        assertEquals(listOf("alarm_closed"), (0 until sent.length()).map { sent.getJSONObject(it).getString("event_name") })
        assertEquals(0, queued())
    }

    @Test
    fun withoutAKeyOrWhenTheCollectorFailsTheEventsStayQueued() {
        collectKey(null)
        LogUtil.sendEvent(app, "alarm_closed", routine)
        flushed()
        // Without a key no request is made and the event is kept.
        assertEquals(0, collector.requestCount)
        assertEquals(1, queued())

        collectKey("key-1")
        // A 503 counts as a failed send: the request is made, but the event stays for a later
        // flush.
        collector.enqueue(MockResponse().setResponseCode(503))
        NativeAnalytics.flush(app)
        flushed()
        assertEquals(1, collector.requestCount)
        assertEquals(1, queued())

        // a batch the collector rejects as malformed is dropped, so it cannot block the newer ones
        collector.enqueue(MockResponse().setResponseCode(400))
        NativeAnalytics.flush(app)
        flushed()
        assertEquals(2, collector.requestCount)
        // The 400 drops the event, leaving the queue empty after two requests in total.
        assertEquals(0, queued())
    }
}
