/*
 * Tests GeofenceManager, taken from a started React host, with PlayServices.geofences() read to
 * see which geofences are registered by identifier. startMonitoringLocation takes the map JS
 * sends, registers the geofence, and stores its JSON under "geofence_" plus the identifier.
 * getMonitoringLocations reads those stored entries. Registration and removal results arrive on
 * the main thread, so settle idles the main looper until a condition holds. Further tests show
 * that missing location permission blocks both adding and removing, and cover the
 * battery-optimisation check and the exemption request.
 */
package com.ralletor.goodmorning.module

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.facebook.react.bridge.JavaOnlyMap
import com.google.android.gms.location.Geofence
import gms.PlayServices
import com.ralletor.goodmorning.MainApplication
import com.ralletor.goodmorning.utils.NativeEventBuffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rnhost.RecordingPromise
import rnhost.RecordingReactContext

@RunWith(RobolectricTestRunner::class)
class GeofenceManagerTest {
    private val app: MainApplication = ApplicationProvider.getApplicationContext()
    /**
     * Rebuilt before each test in start from the host's current context.
     */
    private lateinit var manager: GeofenceManager

    @Before
    fun start() {
        app.reactHost.start()
        // as AppPackage.getModule builds it, with the React context
        manager = (app.reactHost.currentReactContext as RecordingReactContext).getNativeModule("GeofenceManager") as GeofenceManager
    }

    /**
     * A geofence map shaped as JS sends it; entry is always requested, exit only when asked for.
     */
    private fun fence(id: String, exit: Boolean = false) = JavaOnlyMap.of(
        "identifier", id, "latitude", 37.5, "longitude", 127.0, "radius", 150.0, "isEntry", true, "isExit", exit)

    /** Play services' answers reach their listeners on the main thread. */
    private fun settle(done: () -> Boolean) {
        // Gives up silently after ten seconds, leaving the assertions that follow to report a
        // condition that never held.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Parses the JSON object that getMonitoringLocations resolves; its keys are "geofence_" plus
     * each identifier.
     */
    private fun stored(): JSONObject = JSONObject(RecordingPromise().also { manager.getMonitoringLocations(it) }.value as String)

    @Test
    fun aGeofenceFromJsIsStoredRegisteredAndStopped() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

        val home = RecordingPromise().also { manager.startMonitoringLocation(fence("home"), it) }
        manager.startMonitoringLocation(fence("work", exit = true), RecordingPromise())
        settle { home.rejected || home.resolved }

        assertEquals("Geofence added", home.value)
        // A successful add also records "dev_location_success" in the native event buffer.
        assertTrue(NativeEventBuffer.peek(app).contains("dev_location_success"))
        val registered = PlayServices.geofences().getValue("home")
        assertEquals(37.5, registered.latitude, 0.0)
        assertEquals(150f, registered.radius, 0f)
        // With isExit false only the enter transition is registered; with it true both bits are
        // ORed together.
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, registered.transitionTypes)
        val both = Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT
        assertEquals(both, PlayServices.geofences().getValue("work").transitionTypes)
        val entry = JSONObject(stored().getString("geofence_home"))
        assertEquals("home", entry.getString("identifier"))
        assertEquals(150.0, entry.getDouble("radius"), 0.0)
        assertTrue(entry.getBoolean("isEntry"))

        // stopping one: its entry goes once Play services has removed it
        manager.stopMonitoringLocation("home")
        settle { !stored().has("geofence_home") }
        assertEquals(setOf("geofence_work"), stored().keys().asSequence().toSet())
        assertEquals(setOf("work"), PlayServices.geofences().keys)

        manager.stopMonitoringAllLocations()
        // Stopping all is checked without settling, so the stored entries and registrations are
        // already empty when the call returns.
        assertEquals("{}", stored().toString())
        assertEquals(emptyMap<String, Any>(), PlayServices.geofences())
    }

    @Test
    fun withoutLocationPermissionNothingIsStoredOrRemoved() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        manager.startMonitoringLocation(fence("gym"), RecordingPromise())
        settle { PlayServices.geofences().isNotEmpty() }
        // Permission is revoked only after gym has been registered, so the stop below has
        // something it could remove.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

        val promise = RecordingPromise().also { manager.startMonitoringLocation(fence("pool"), it) }
        // Without permission, a start rejects with NO_PERMISSION and a stop leaves gym both stored
        // and registered.
        assertEquals("NO_PERMISSION", promise.code)
        manager.stopMonitoringLocation("gym")
        assertEquals(setOf("geofence_gym"), stored().keys().asSequence().toSet())
        assertEquals(setOf("gym"), PlayServices.geofences().keys)
    }

    @Test
    fun batteryOptimisationIsCheckedAndItsExemptionRequested() {
        val power = shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager)
        // The app is not exempt by default, so the check resolves false and the request resolves
        // false while opening the settings screen.
        assertEquals(false, RecordingPromise().also { manager.checkIsIgnoringBatteryOptimizations(it) }.value)

        assertEquals(false, RecordingPromise().also { manager.requestIgnoreBatteryOptimizations(it) }.value)
        val asked = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.action)
        assertEquals("package:${app.packageName}", asked.dataString)
        // The screen is started from the application context, which on Android requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(asked.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        power.setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(true, RecordingPromise().also { manager.checkIsIgnoringBatteryOptimizations(it) }.value)
        // Once exempt, the request resolves true and starts no activity.
        assertEquals(true, RecordingPromise().also { manager.requestIgnoreBatteryOptimizations(it) }.value)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
