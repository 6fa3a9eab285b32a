/*
 * Robolectric tests for the phone side of the watch link over the Wearable Data Layer, which the
 * PlayServices test double plays. Routine data goes from JS through WatchModule and the activity's
 * WearableDelegate into the /routine data item. Timer data comes back either as a /timer data item
 * or as an ACTION_TIMER_UPDATE broadcast, and reaches JS as an application-context event. Task
 * checks from the watch are merged into WatchTaskCheckStore and handed over once a WatchModule
 * exists. The last test checks that WatchData and TimerData keep their fields through conversion.
 */
package com.ralletor.goodmorning.watch

import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.DataMapItem
import com.ralletor.goodmorning.MainActivity
import com.ralletor.goodmorning.MainApplication
import com.ralletor.goodmorning.delegates.WearableDelegate
import com.ralletor.goodmorning.module.WatchModule
import com.ralletor.goodmorning.utils.device.watch.model.TimerData
import gms.PlayServices
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import rnhost.RecordingReactContext

@RunWith(RobolectricTestRunner::class)
class WatchTest {
    private val app: MainApplication = ApplicationProvider.getApplicationContext()
    private val js get() = app.reactHost.currentReactContext as RecordingReactContext

    /**
     * Clears the static WatchModule instance, so a module built in an earlier test cannot receive
     * this test's events.
     */
    @Before
    fun forgetTheModuleOfAnEarlierTest() = ReflectionHelpers.setStaticField(WatchModule::class.java, "instance", null)

    /**
     * Routine payload as JS would send it; the title can vary so two sends can be told apart.
     */
    private fun routineMap(title: String = "Morning") = JavaOnlyMap.of(
        "request", "routine",
        "routineList", JavaOnlyArray.of(JavaOnlyMap.of("id", "r1", "title", title, "routines", JavaOnlyArray())),
        "taskList", JavaOnlyArray.of(JavaOnlyMap.of("id", "t1", "title", "Stretch", "duration", 60.0)),
        "taskDone", JavaOnlyMap.of("t1", true),
        "todayIndex", 2,
    )

    /**
     * Reads a private field by reflection.
     */
    private fun <T> field(target: Any, name: String): T = ReflectionHelpers.getField(target, name)

    /**
     * Polls a condition for up to 5 seconds, idling the main looper between checks. It also
     * returns on timeout, which leaves the failure to the assertion that follows.
     */
    private fun untilTrue(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!check() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The routine that the Data Layer holds for the watch, as the watch reads it. */
    private fun routineOnTheDataLayer() = DataMapItem.fromDataItem(PlayServices.dataItem("/routine")!!).dataMap

    /**
     * Title of the first routine in the stored item, used to see which send last reached the Data
     * Layer.
     */
    private fun routineTitle() = routineOnTheDataLayer().getDataMap("routine")!!.getDataMapArrayList("routineList")!![0].getString("title")

    @Test
    fun routineFromJsReachesTheDataLayerOnceTheDelegatesClientsExist() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val delegate: WearableDelegate = field(activity, "wearableDelegate")
        // The delegate creates its Wearable clients in the background, so wait until it reports
        // them ready before sending.
        untilTrue { field(delegate, "isWearableClientInitialized") }

        val watch = js.getNativeModule("WatchModule") as WatchModule
        watch.sendRoutineData(routineMap())
        assertEquals(1, routineOnTheDataLayer().getInt("count"))
        assertEquals("Morning", routineTitle())

        // JS calls reach native modules on their own thread, where the delegate waits for Play services
        thread { watch.startWearableActivity() }.join()
        // The start message goes to the double's watch node on the /start-activity path.
        val message = PlayServices.messages().single()
        assertEquals(PlayServices.WATCH_NODE to "/start-activity", message.nodeId to message.path)

        // a delegate whose clients do not exist yet keeps the routine until they do
        val early = WearableDelegate(activity)
        // Sent before initialization, so the Data Layer still shows Morning.
        early.sendRoutineData(WatchData(routineMap("Evening")))
        assertEquals("Morning", routineTitle())
        // Creating the clients sends the kept routine, which replaces Morning with Evening.
        early.initializeWearableClientsAsync()
        untilTrue { routineTitle() == "Evening" }
        assertEquals("Evening", routineTitle())
    }

    /**
     * A timer data item as the watch writes it; request marks each put so the test can tell which
     * one JS received.
     */
    private fun timerItem(request: String) = DataMap().apply {
        putDataMap("timer", DataMap().apply { putString("routineId", "r1"); putInt("currentIndex", 3); putBoolean("play", true) })
        putLong("timestamp", 1234L)
        putString("request", request)
    }

    @Test
    fun timerFromTheWatchReachesJsAsApplicationContext() {
        app.reactHost.start() // no activity in front: only the app's listener service hears the watch

        // before React has built the watch module, timer events are dropped (task checks are kept: below)
        PlayServices.watchPutsDataItem("/timer", timerItem("early"))
        // Runs anything posted to the main looper, so a delayed delivery would also show up as an
        // emit.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<Any>(), js.emitted("application-context"))

        // Asking for the module makes React build it, and after that timer events are passed on.
        js.getNativeModule("WatchModule")
        PlayServices.watchPutsDataItem("/timer", timerItem("resume"))
        // Checked at once without idling; single() also shows the early event was not kept for
        // later.
        val event = js.emitted("application-context").single() as ReadableMap
        assertEquals("resume", event.getString("request"))
        // The long timestamp reaches JS as a double, as bridge numbers are.
        assertEquals(1234.0, event.getDouble("timestamp"), 0.0)
        assertEquals("r1", event.getMap("timer")!!.getString("routineId"))
        assertEquals(3, event.getMap("timer")!!.getInt("currentIndex"))

        // after a reload, the events reach the new runtime's module
        app.reactHost.reload("reload")
        // The reloaded runtime builds its own module here; js now refers to the new context, so
        // only the new emit is seen.
        js.getNativeModule("WatchModule")
        PlayServices.watchPutsDataItem("/timer", timerItem("reloaded"))
        assertEquals("reloaded", (js.emitted("application-context").single() as ReadableMap).getString("request"))
    }

    @Test
    fun theServicesTimerBroadcastReachesJsThroughTheActivitysDelegate() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val timer = JSONObject().put("routineId", "r2").put("play", false)
        // setPackage limits the broadcast to this app, where the activity's delegate receives it.
        app.sendBroadcast(Intent(PhoneDataLayerListenerService.ACTION_TIMER_UPDATE).setPackage(app.packageName)
            .putExtra("timer_data", timer.toString()).putExtra("timestamp", 99L).putExtra("request", "timer"))
        // The broadcast path completes asynchronously, so poll until JS has the event.
        untilTrue { js.emitted("application-context").isNotEmpty() }
        val event = js.emitted("application-context").single() as ReadableMap
        assertEquals("r2", event.getMap("timer")!!.getString("routineId"))
        assertEquals(99.0, event.getDouble("timestamp"), 0.0)
    }

    @Test
    fun taskChecksWaitForJsAndAreDeliveredOnce() {
        // Later merges win per key, so t2 ends as true; the unparseable third merge changes
        // nothing.
        WatchTaskCheckStore.merge(app, """{"t1":true,"t2":false}""")
        WatchTaskCheckStore.merge(app, """{"t2":true}""")
        WatchTaskCheckStore.merge(app, "not json")
        PhoneDataLayerListenerService.flushTaskChecks(app)
        // With no WatchModule yet, the flush leaves the store untouched.
        assertFalse("kept while no module is ready", WatchTaskCheckStore.isEmpty(app))

        Robolectric.buildActivity(MainActivity::class.java).setup()
        js.getNativeModule("WatchModule") // React builds and initializes the module
        // Module initialization delivers one task_check event holding the merged map.
        val event = js.emitted("application-context").single() as ReadableMap
        assertEquals("task_check", event.getString("request"))
        // Both sides go through JSONObject, so key order cannot affect the comparison.
        assertEquals(JSONObject("""{"t1":true,"t2":true}""").toString(), JSONObject(event.getString("taskChecks")!!).toString())
        // The store is emptied after delivery, so the checks are sent only once.
        assertTrue(WatchTaskCheckStore.isEmpty(app))
    }

    @Test
    fun watchAndTimerDataKeepTheirFieldsAcrossConversions() {
        val out = WatchData(routineMap()).getDataMap()
        assertEquals("routine", out.getString("request"))
        assertEquals("r1", out.getDataMapArrayList("routineList")!![0].getString("id"))
        assertEquals(60.0, out.getDataMapArrayList("taskList")!![0].getDouble("duration"), 0.0)
        assertTrue(out.getDataMap("taskDone")!!.getBoolean("t1"))
        assertEquals(2, out.getInt("todayIndex"))
        assertEquals("dayEndingTime defaults to 180", 180, out.getInt("dayEndingTime"))

        // startTime exceeds the int range, which checks that it is carried as a long.
        val timer = DataMap().apply { putString("routineId", "r1"); putLong("startTime", 1_700_000_000_123L); putBoolean("done", true) }
        val map = TimerData(timer).getWritableMap()
        assertEquals("r1", map.getString("routineId"))
        // The long becomes a double in the writable map; 1_700_000_000_123 is exactly
        // representable, so no digits are lost.
        assertEquals(1_700_000_000_123.0, map.getDouble("startTime"), 0.0)
        assertTrue(map.getBoolean("done"))
        assertFalse("unset fields stay out", map.hasKey("play"))

        // the timer's routine goes to the watch under the key that the reader takes it back from
        val withTimer = JavaOnlyMap().apply { merge(routineMap()); putMap("timer", JavaOnlyMap.of("routineId", "r1",
            "routine", JavaOnlyArray.of(JavaOnlyMap.of("id", 7, "key", "k7", "icon", "sun", "duration", 30.0)))) }
        // Round trip: JS map to WatchData's DataMap, then its timer map back into TimerData.
        val sent = TimerData(WatchData(withTimer).getDataMap().getDataMap("timer")!!)
        // The routine item keeps id 7 and duration 30.0 through both conversions.
        assertEquals(listOf(7 to 30.0), sent.routine.map { it.id to it.duration })
    }
}
