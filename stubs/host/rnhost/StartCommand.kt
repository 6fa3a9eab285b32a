// The start command (README "Start"): does the host's part only. Robolectric stands for Android and
// starts MainApplication; this launches the enabled launcher activity with a deep link and a push
// payload, then calls the registered modules the way JS does and prints what comes back: it also
// registers a geofence and sends one analytics event (to the collector that the system property
// analytics.collect.url names, e.g. stubs/collector/collector.py's).
// Not a test: it asserts nothing. Run: mvn -q test -Dtest=StartCommand -Dsurefire.failIfNoSpecifiedTests=false
package rnhost

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.CalendarContract
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.DataMapItem
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.ralletor.goodmorning.MainApplication
import com.ralletor.goodmorning.module.GeofenceManager
import com.ralletor.goodmorning.module.WatchModule
import com.ralletor.goodmorning.utils.NativeAnalytics
import com.ralletor.goodmorning.utils.PendingPushLink
import calendarprovider.CalendarProvider
import com.ralletor.goodmorning.module.CalendarBridge
import com.ralletor.goodmorning.module.CalendarSync
import com.ralletor.goodmorning.module.NativeEventBufferModule
import com.ralletor.goodmorning.module.PendingPushLinkModule
import com.ralletor.goodmorning.module.RNAlarmModule
import com.ralletor.goodmorning.module.StartupTimingModule
import com.ralletor.goodmorning.module.WidgetPinModule
import com.telsanex.monetaireactnative.MonetaiReactNativeModule
import com.ralletor.goodmorning.module.SharedStorage
import com.ralletor.goodmorning.widget.StreakWidget
import com.ralletor.goodmorning.widget.WidgetHost
import gms.PlayServices
import java.util.Date
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

/**
 * Runs as a JUnit method under Robolectric but only prints what it sees. The host's current
 * context is cast to RecordingReactContext, the type the shadowed ReactHostImpl.start creates, so
 * every later module call goes through that recording context instead of a JS engine. Each section
 * waits with settle, which idles the main looper every 20 ms until its condition holds or 15
 * seconds pass. A step that times out just prints the state it reached, and the later sections
 * still run. CalendarProvider is registered and the calendar permissions granted before the two
 * calendar modules are called.
 */
@RunWith(RobolectricTestRunner::class)
class StartCommand {
    @Test
    fun start() {
        val app: MainApplication = ApplicationProvider.getApplicationContext()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            .setAction(Intent.ACTION_VIEW).setData(Uri.parse("routinery://page/analysis"))
            .putExtra("google.message_id", "start-1").putExtra("screen", "routine")
        @Suppress("UNCHECKED_CAST")
        val variant = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(variant, launch).setup().get()
        val js = app.reactHost.currentReactContext as RecordingReactContext

        println("== start")
        println("application: ${app.javaClass.name}")
        println("activity:    ${activity.javaClass.name} (current in React: ${js.currentActivity === activity}), data ${activity.intent.dataString}")
        js.packages.forEach { pkg ->
            val names = (pkg as? BaseReactPackage)?.getReactModuleInfoProvider()?.getReactModuleInfos()?.keys?.sorted()
            println("package:     ${pkg.javaClass.name}: ${names?.joinToString() ?: "-"}")
        }
        println("push stored: ${PendingPushLink.read(app)}")

        println("== watch (WatchModule, as JS calls it; Play services and the watch: stubs/host/gms)")
        val delegate: Any = ReflectionHelpers.getField(activity, "wearableDelegate")
        repeat(100) { if (!ReflectionHelpers.getField<Boolean>(delegate, "isWearableClientInitialized")) Thread.sleep(20) }
        val watch = js.getNativeModule("WatchModule") as WatchModule
        watch.sendRoutineData(JavaOnlyMap.of("request", "routine",
            "routineList", JavaOnlyArray.of(JavaOnlyMap.of("id", "r1", "title", "Morning", "routines", JavaOnlyArray()))))
        val routine = PlayServices.dataItem("/routine")
        println("sendRoutineData -> Data Layer item ${routine?.uri}, keys ${routine?.let { DataMapItem.fromDataItem(it).dataMap.keySet().sorted() }}")
        thread { watch.startWearableActivity() }.join() // JS calls reach native modules on their own thread
        println("startWearableActivity -> message ${PlayServices.messages()}")
        PlayServices.watchPutsDataItem("/timer", DataMap().apply {
            putDataMap("timer", DataMap().apply { putString("routineId", "r1"); putBoolean("play", true) })
            putLong("timestamp", System.currentTimeMillis()); putString("request", "timer") })
        settle { js.emitted("application-context").isNotEmpty() }
        val heard = js.emitted("application-context")
        println("the watch puts /timer -> JS application-context ${heard.size}x (the activity's listener and the app's listener service): ${heard.firstOrNull()}")

        println("== alarm (RNAlarmModule.setAlarm, as JS calls it)")
        val alarms = js.getNativeModule("RNAlarmModule") as RNAlarmModule
        val at = System.currentTimeMillis() + 3_600_000
        val set = RecordingPromise()
        alarms.setAlarm(JavaOnlyMap.of("id", "r1", "title", "Morning", "startTime", 420.0, "duration", 10.0, "hour", 7.0, "minute", 0.0,
            "dayOfWeek", 2.0, "alarmSoundUrl", "", "timeInMillis", at.toDouble(), "upcomingAlarmTimes", arrayListOf(at + 86_400_000.0)), set)
        settle { set.resolved || set.rejected }
        val clock = app.getSystemService(AlarmManager::class.java).nextAlarmClock
        println("setAlarm: ${set.value ?: set.code}; alarm clock ${clock?.let { Date(it.triggerTime) }}, shows ${clock?.showIntent?.creatorPackage}")

        println("== widget (SharedStorage.set as JS calls it, then the streak widget placed on the home screen)")
        (js.getNativeModule("SharedStorage") as SharedStorage).set("""{"routineIdList":"r1","routineTitleList":"Stretch","routineTimeList":"07:00","routineStreakCountList":"3"}""", RecordingPromise())
        val home = WidgetHost(app) // the launcher's home screen, as the widget tests use it
        app.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE).edit().putString("widget_routine_id_1", "r1").commit()
        home.place(1, StreakWidget::class.java, 180, 110)
        StreakWidget().onUpdate(app, home.manager, intArrayOf(1))
        val shown = home.awaitTexts(1) { it.isNotEmpty() }
        println("streak widget shows: $shown")

        println("== geofence (GeofenceManager, as JS calls it; the user has granted location)")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val geofences = js.getNativeModule("GeofenceManager") as GeofenceManager
        val added = RecordingPromise()
        geofences.startMonitoringLocation(JavaOnlyMap.of("identifier", "home", "latitude", 37.5665, "longitude", 126.978,
            "radius", 150.0, "isEntry", true, "isExit", false), added)
        settle { added.resolved || added.rejected }
        println("startMonitoringLocation: ${if (added.resolved) added.value else "${added.code}: ${added.throwable?.message}"}")
        println("Play services holds:     ${PlayServices.geofences().keys}")
        geofences.stopMonitoringLocation("home")
        settle { RecordingPromise().also { geofences.getMonitoringLocations(it) }.value == "{}" }
        println("after stopMonitoringLocation(home): stored ${RecordingPromise().also { geofences.getMonitoringLocations(it) }.value}, Play services holds ${PlayServices.geofences().keys}")

        println("== the other registered modules, one call each")
        fun answer(block: (RecordingPromise) -> Unit) = RecordingPromise().also(block).let { if (it.rejected) "rejected ${it.code}" else it.value }
        Robolectric.setupContentProvider(CalendarProvider::class.java, CalendarContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        println("CalendarSync.getAuthorizationStatus: ${answer { (js.getNativeModule("CalendarSync") as CalendarSync).getAuthorizationStatus(it) }}")
        println("CalendarBridge.getCalendars:         ${answer { (js.getNativeModule("CalendarBridge") as CalendarBridge).getCalendars(it) }}")
        println("PendingPushLink.getPendingPush:      ${(js.getNativeModule("PendingPushLink") as PendingPushLinkModule).getPendingPush()}")
        println("NativeEventBuffer.peekEvents:        ${answer { (js.getNativeModule("NativeEventBuffer") as NativeEventBufferModule).peekEvents(it) }}")
        val timing = js.getNativeModule("StartupTiming") as StartupTimingModule
        println("StartupTiming:                       process ${timing.getProcessStartRealtimeMs()}, anchor ${timing.getAppStartAnchorRealtimeMs()}, first frame ${timing.getFirstFrameRealtimeMs()}, background ${timing.getIsBackgroundStart()}")
        println("WidgetPin.getInstalledWidgets:       ${(js.getNativeModule("WidgetPin") as WidgetPinModule).getInstalledWidgets()}")
        println("MonetaiReactNative.getSdkKey:        ${answer { (js.getNativeModule("MonetaiReactNative") as MonetaiReactNativeModule).getSdkKey(it) }}")

        println("== analytics (collector: ${System.getProperty("analytics.collect.url") ?: "the placeholder URL"})")
        // Firebase started with the app (FirebaseInitProvider); the collect key is what JS's Remote Config holds:
        // without a collector to send to, Remote Config holds no collect key: no key, no send
        if (System.getProperty("analytics.collect.url") != null) {
            val key = FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("analytics_collect_key" to "local-run"))
            settle { key.isComplete }
        }
        val queue = app.getSharedPreferences("native_analytics", Context.MODE_PRIVATE)
        NativeAnalytics.track(app, "start_command", JSONObject().put("source", "start"))
        settle { queue.getString("queue_v1", "[]") == "[]" || ShadowLog.getLogsForTag("NativeAnalytics").any { it.msg.startsWith("Collect") } }
        println("queued after the flush: ${queue.getString("queue_v1", "[]")!!.let { JSONArray(it).length() }} event(s)")
        ShadowLog.getLogsForTag("NativeAnalytics").forEach { println("NativeAnalytics: ${it.msg} ${it.throwable ?: ""}") }
    }

    /** Firebase and the flush answer on their own threads; their listeners, and Play services', run on the main thread. */
    private fun settle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
