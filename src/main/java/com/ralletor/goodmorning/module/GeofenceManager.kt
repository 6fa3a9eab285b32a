/*
 * Exposes geofencing and battery-optimization controls to React Native JavaScript through the
 * generated module spec. Geofences are registered with the Play services GeofencingClient. Every
 * fence delivers its transitions to GeofenceBroadcastReceiver through one broadcast PendingIntent
 * with request code 0. Each registered fence is also kept as a JSON string in the "GeofencePrefs"
 * SharedPreferences under "geofence_<identifier>". getMonitoringLocations reads that store, and
 * the stop methods remove entries from it.
 */
package com.ralletor.goodmorning.module

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

import androidx.core.content.ContextCompat

import com.ralletor.goodmorning.NativeGeofenceManagerSpec
import com.ralletor.goodmorning.utils.LogUtil
import com.ralletor.goodmorning.utils.background.geofence.GeofenceBroadcastReceiver
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices

import org.json.JSONObject

class GeofenceManager(private val reactContext: ReactApplicationContext) : NativeGeofenceManagerSpec(reactContext) {

    /**
     * Created once per module instance and used for adding fences, while the two stop methods
     * fetch their own client from LocationServices.
     */
    private val geofencingClient: GeofencingClient = LocationServices.getGeofencingClient(reactContext)

    override fun getName(): String {
        return "GeofenceManager"
    }

    /**
     * Resolves true when the OS exempts this package from battery optimizations; any exception
     * from the service lookup or query becomes a BATTERY_OPT_CHECK_FAILED rejection.
     */
    override fun checkIsIgnoringBatteryOptimizations(promise: Promise) {
        try {
            val packageName = reactContext.packageName
            val pm = reactContext.getSystemService(Context.POWER_SERVICE) as PowerManager
            val isIgnoring = pm.isIgnoringBatteryOptimizations(packageName)
            promise.resolve(isIgnoring)
        } catch (e: Exception) {
            promise.reject("BATTERY_OPT_CHECK_FAILED", "Failed to check battery optimization status", e)
        }
    }

    /**
     * Both listener hooks have empty bodies, so no listener count or event subscription is kept
     * here.
     */
    override fun addListener(eventName: String?) {}

    override fun removeListeners(count: Double) {}

    /**
     * Resolves true only if the app is already exempt; otherwise it opens the system prompt and
     * resolves false at once, without waiting for the user, so callers must call
     * checkIsIgnoringBatteryOptimizations again later to learn the outcome.
     */
    override fun requestIgnoreBatteryOptimizations(promise: Promise) {
        val packageName = reactContext.packageName
        val powerManager = reactContext.getSystemService(Context.POWER_SERVICE) as PowerManager

        // Check if we are ALREADY ignoring battery optimizations
        if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
            promise.resolve(true)
            return
        }

        try {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            intent.data = Uri.parse("package:$packageName")
            // startActivity runs on a non-Activity context here, which Android only allows when
            // the intent starts a new task.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            reactContext.startActivity(intent)
            promise.resolve(false) // ignore status not changed yet
        } catch (e: Exception) {
            Log.e("BatteryOpt", "Failed to start battery optimization settings intent", e)
            promise.reject("ERROR", "Failed to start battery optimization settings intent", e)
        }
    }

    /**
     * Removes every fence registered through the shared PendingIntent, then clears all of
     * GeofencePrefs, including any entered/exited keys. The clear runs immediately, whatever the
     * outcome of the asynchronous removal.
     */
    override fun stopMonitoringAllLocations() {
        val client = LocationServices.getGeofencingClient(reactContext)
        val intent = Intent(reactContext, GeofenceBroadcastReceiver::class.java)
        // The same receiver class and request code 0 as in startMonitoringLocation make this
        // PendingIntent match the one the fences were added with.
        val pendingIntent = PendingIntent.getBroadcast(
            reactContext,
            0,
            intent,
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        client.removeGeofences(pendingIntent)
            .addOnSuccessListener { }
            .addOnFailureListener { e ->
                Log.e("Geofence", "❌ Failed to remove all geofences", e)
            }

        reactContext.getSharedPreferences("GeofencePrefs", Context.MODE_PRIVATE).edit().clear().apply()
    }

    override fun setReady(ready: Boolean) {
    }

    override fun getRegisteredGeofenceIdentifiers() {
        val prefs = reactContext.getSharedPreferences("GeofencePrefs", Context.MODE_PRIVATE)
        val identifiers = prefs.all.keys
            .filter { it.startsWith("geofence_") }
            .map { it.removePrefix("geofence_") }

        identifiers.toString()
    }


    /**
     * Returns the whole preference file as one JSON object string keyed by raw preference key,
     * e.g. {"geofence_home":"{\"identifier\":\"home\",...}"}. Fence values are themselves JSON
     * strings, so the caller parses twice, and any other keys in the file are included as well.
     */
    override fun getMonitoringLocations(promise: Promise) {
        try {
            val prefs = reactContext.getSharedPreferences("GeofencePrefs", Context.MODE_PRIVATE)
            val allEntries = prefs.all
            val resultJson = JSONObject()

            for ((key, value) in allEntries) {
                resultJson.put(key, value)
            }

            promise.resolve(resultJson.toString())
        } catch (e: Exception) {
            promise.reject("GEOFENCE_READ_ERROR", "SharedPreferences 읽기 실패", e)
        }
    }

    /**
     * The request ID removed here equals the identifier passed to startMonitoringLocation. The
     * three preference keys are cleared only after Play services reports success. Without fine
     * location permission, nothing is removed and only a log line is written, since the method
     * returns nothing to JS.
     */
    override fun stopMonitoringLocation(identifier: String) {
        val client = LocationServices.getGeofencingClient(reactContext)

        if (ContextCompat.checkSelfPermission(reactContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            client.removeGeofences(listOf(identifier))
                .addOnSuccessListener {
                    val prefs = reactContext.getSharedPreferences("GeofencePrefs", Context.MODE_PRIVATE)
                    prefs.edit().apply {
                        remove("geofence_$identifier")
                        remove("geofence_entered_$identifier")
                        remove("geofence_exited_$identifier")
                        apply()
                    }
                }
                .addOnFailureListener { e ->
                    Log.e("Geofence", "❌ identifier 기반 지오펜스 제거 실패", e)
                }
        } else {
            Log.e("Geofence", "❌ Location permission not granted, cannot remove geofence")
        }
    }

    /**
     * A null identifier falls back to "default", so calls without one share a single fence and
     * preference entry.
     */
    override fun startMonitoringLocation(data: ReadableMap, promise: Promise) {
        val latitude = data.getDouble("latitude")
        val longitude = data.getDouble("longitude")
        val radiusDouble = data.getDouble("radius")
        val identifier = data.getString("identifier") ?: "default"
        val isEntry = data.getBoolean("isEntry")
        val isExit = data.getBoolean("isExit")

        // A NaN or infinite radius becomes 0f, e.g. radius Infinity is stored and registered as 0.
        val radiusMeters = if (radiusDouble.isNaN() || radiusDouble.isInfinite()) 0f else radiusDouble.toFloat()

        ContextCompat.checkSelfPermission(reactContext, Manifest.permission.ACCESS_FINE_LOCATION)
        val BACKGROUND_LOCATION = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        if (BACKGROUND_LOCATION) {
            ContextCompat.checkSelfPermission(reactContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }

        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(reactContext)

        // 전체 정보를 JSON으로 구성
        val geofenceData = JSONObject().apply {
            put("identifier", identifier)
            put("latitude", latitude)
            put("longitude", longitude)
            put("radius", radiusMeters)
            put("isEntry", isEntry)
            put("isExit", isExit)
        }

        // Only fine location decides rejection, and the check comes before the preference write,
        // so a rejected call leaves stored data unchanged.
        val permissionStatus = ContextCompat.checkSelfPermission(reactContext, Manifest.permission.ACCESS_FINE_LOCATION)
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            promise.reject("NO_PERMISSION", "Location permission not granted")
            return
        }

        // Writing the same identifier again overwrites the earlier entry, just as Play services
        // replaces a geofence with the same request ID.
        reactContext.getSharedPreferences("GeofencePrefs", Context.MODE_PRIVATE)
            .edit()
            .putString("geofence_$identifier", geofenceData.toString())
            .apply()

        // Transition types: 1 = enter, 2 = exit, 3 = both
        val geofence = Geofence.Builder()
            .setRequestId(identifier)
            .setCircularRegion(
                latitude,
                longitude,
                radiusMeters
            )
            .setTransitionTypes((if (isEntry) Geofence.GEOFENCE_TRANSITION_ENTER else 0) or (if (isExit) Geofence.GEOFENCE_TRANSITION_EXIT else 0))
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .setLoiteringDelay(5000)
            .build()

        val geofencingRequest = GeofencingRequest.Builder()
            .setInitialTrigger(0)
            .addGeofence(geofence)
            .build()

        // From Android 12 a PendingIntent must declare its mutability; it is mutable so Play
        // services can attach the geofencing event to the delivered intent.
        val flags = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }

        val geofenceIntent = PendingIntent.getBroadcast(
            reactContext,
            0,
            Intent(reactContext, GeofenceBroadcastReceiver::class.java),
            flags
        )

        fusedLocationClient.lastLocation.addOnSuccessListener { }

        getRegisteredGeofenceIdentifiers()

        // The promise settles only inside these listeners. Success also emits the
        // "dev_location_success" dev event, and failure emits "dev_location_fail" before rejecting
        // with ADD_FAILED.
        geofencingClient.addGeofences(geofencingRequest, geofenceIntent)
            .addOnSuccessListener {
                LogUtil.sendDevEvent(reactContext, "dev_location_success", "")
                promise.resolve("Geofence added")
            }
            .addOnFailureListener { e ->
                Log.e("GeofenceReceiver", "❌ 지오펜스 등록 실패: ${e.message}", e)
                LogUtil.sendDevEvent(reactContext, "dev_location_fail", "")
                promise.reject("ADD_FAILED", e)
            }
    }
}
