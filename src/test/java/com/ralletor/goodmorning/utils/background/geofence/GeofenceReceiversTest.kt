/*
 * Robolectric tests for the geofence path from a Play services transition to JavaScript. The
 * GeofenceManager native module registers fences with the PlayServices test double, and moveDevice
 * then fires transitions at the app. With an activity set up, transitions reach JS as
 * GeofenceEvent. With the process marked cached, GeofenceBroadcastHeadlessReceiver is started with
 * a message instead. The receivers log dev_location_* names to NativeEventBuffer, which the tests
 * read as a trace, and a boot broadcast registers the fences saved in GeofencePrefs again.
 */
package com.ralletor.goodmorning.utils.background.geofence

import android.Manifest
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.google.android.gms.location.Geofence
import com.ralletor.goodmorning.MainActivity
import com.ralletor.goodmorning.MainApplication
import com.ralletor.goodmorning.module.GeofenceManager
import com.ralletor.goodmorning.utils.NativeEventBuffer
import gms.PlayServices
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rnhost.RecordingPromise
import rnhost.RecordingReactContext

@RunWith(RobolectricTestRunner::class)
class GeofenceReceiversTest {
    private val app: MainApplication = ApplicationProvider.getApplicationContext()
    /**
     * Read anew on each use, so it always refers to the current React context, which the test host
     * records as RecordingReactContext.
     */
    private val js get() = app.reactHost.currentReactContext as RecordingReactContext

    /** A geofence that JS asks the app to watch (the user has granted location). */
    private fun watch(id: String, entry: Boolean) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        (js.getNativeModule("GeofenceManager") as GeofenceManager).startMonitoringLocation(JavaOnlyMap.of(
            "identifier", id, "latitude", 37.5, "longitude", 127.0, "radius", 150.0, "isEntry", entry, "isExit", !entry), RecordingPromise())
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Pulls started-service intents until none are left, so each call consumes them, and keeps
     * only those aimed at the headless receiver.
     */
    private fun headlessTasksStarted() = generateSequence { shadowOf(app).nextStartedService }
        .filter { it.component?.className == GeofenceBroadcastHeadlessReceiver::class.java.name }.toList()

    /**
     * Names recorded in NativeEventBuffer, oldest first.
     */
    private fun devEvents() = JSONArray(NativeEventBuffer.peek(app)).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("name") } }

    @Test
    fun aTransitionInTheForegroundReachesJsAsGeofenceEvent() {
        // Sets up a visible MainActivity, so transitions are handled in the foreground.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        watch("home", entry = true)
        watch("gym", entry = true)
        watch("work", entry = false)

        // Play services reports each fence only for the transitions it was added for
        PlayServices.moveDevice(Geofence.GEOFENCE_TRANSITION_ENTER, "home", "gym", "work")
        // Only work was added for exit, so home's exit produces nothing; the emitted list is
        // home_enter, gym_enter and work_exit.
        PlayServices.moveDevice(Geofence.GEOFENCE_TRANSITION_EXIT, "home", "work")
        idle()

        assertEquals(listOf("home_enter", "gym_enter", "work_exit"), js.emitted("GeofenceEvent"))
        assertEquals(listOf<Intent>(), headlessTasksStarted())
        // dev_location_receive is logged per broadcast and other names may repeat, so the trace is
        // reduced to distinct names in first-seen order.
        assertEquals(listOf("dev_location_success", "dev_location_enter", "dev_location_exit"),
            devEvents().filter { it != "dev_location_receive" }.distinct())
    }

    @Test
    fun aTransitionInTheBackgroundRunsTheHeadlessTaskWithItsMessage() {
        app.reactHost.start()
        watch("home", entry = false)
        // Marks the app's own process as cached, so the transition is handled as in the
        // background.
        val background = RunningAppProcessInfo().apply { processName = app.packageName; importance = RunningAppProcessInfo.IMPORTANCE_CACHED }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(background))

        PlayServices.moveDevice(Geofence.GEOFENCE_TRANSITION_EXIT, "home")
        idle()
        // Exactly one headless start is expected, carrying the id and transition as home_exit.
        val started = headlessTasksStarted().single()
        assertEquals("home_exit", started.getStringExtra("message"))

        // the service hands the task to JS
        Robolectric.buildService(GeofenceBroadcastHeadlessReceiver::class.java, started).create().startCommand(0, 1)
        idle()
        // The task starts through AppRegistry.startHeadlessTask; args[1] is the task name and
        // args[2] the map holding the message.
        val task = js.jsCalls.single { it.method == "startHeadlessTask" }
        assertEquals("AppRegistry", task.module)
        assertEquals("GeofenceHeadlessCheck", task.args[1])
        assertEquals("home_exit", (task.args[2] as ReadableMap).getString("message"))
        // In the background the transition goes only to the headless task, not to the emitter.
        assertEquals(listOf<Any>(), js.emitted("GeofenceEvent"))
    }

    @Test
    fun anIntentThatIsNoGeofencingEventIsReportedAsAnError() {
        app.sendBroadcast(Intent(app, GeofenceBroadcastReceiver::class.java))
        // Neither intent holds a geofencing event, and the second holds only an error code. Each
        // one therefore logs a receive followed by an error and starts no headless task.
        app.sendBroadcast(Intent(app, GeofenceBroadcastReceiver::class.java).putExtra("gms_error_code", 1000))
        idle()
        assertEquals(listOf("dev_location_receive", "dev_location_error", "dev_location_receive", "dev_location_error"), devEvents())
        assertEquals(listOf<Intent>(), headlessTasksStarted())
    }

    @Test
    fun atBootTheStoredGeofencesAreRegisteredAgain() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Same JSON shape as the entries stored under geofence_<identifier>.
        fun entry(id: String) = JSONObject().put("identifier", id).put("latitude", 37.5).put("longitude", 127.0)
            .put("radius", 150.0).put("isEntry", true).put("isExit", false).toString()
        val prefs = app.getSharedPreferences("GeofencePrefs", Context.MODE_PRIVATE)
        // The broken value checks that one unparseable entry does not stop the others from being
        // registered.
        prefs.edit().putString("geofence_home", entry("home")).putString("geofence_work", entry("work"))
            .putString("geofence_broken", "{not json").commit()

        // a boot starts the process without React
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        val end = System.currentTimeMillis() + 10_000
        // Registration after boot completes asynchronously, so poll for up to 10 seconds until two
        // events are logged.
        while (devEvents().size < 2 && System.currentTimeMillis() < end) { idle(); Thread.sleep(10) }

        // each well-formed entry is registered with Play services again
        assertEquals(listOf("dev_location_success", "dev_location_success"), devEvents())
        assertEquals(setOf("home", "work"), PlayServices.geofences().keys)
        // Registering again leaves the stored entries as they were, the broken one included.
        assertEquals(setOf("geofence_home", "geofence_work", "geofence_broken"), prefs.all.keys)
    }
}
