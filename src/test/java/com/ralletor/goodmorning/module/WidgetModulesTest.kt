/*
 * Tests SharedStorage, WidgetPin and AppPackage through the React context, with WidgetHost placing
 * app widgets by id and provider class and reading their drawn texts. Values JS hands over land in
 * the "DATA" preferences. Per-widget settings live in WidgetHost.widgetPrefs under keys ending in
 * the widget id. The host is finished after every test so placed widgets do not leak between
 * tests. One test sets routines and checks that widgets of dropped routines are reset and placed
 * widgets redrawn. Others cover the remaining setters, widget options, settings screens, pinning
 * and module lookup.
 */
package com.ralletor.goodmorning.module

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.ralletor.goodmorning.MainActivity
import com.ralletor.goodmorning.MainApplication
import com.ralletor.goodmorning.Widget
import com.ralletor.goodmorning.widget.CheckListWidget
import com.ralletor.goodmorning.widget.StreakWidget
import com.ralletor.goodmorning.widget.WidgetHost
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rnhost.RecordingPromise
import rnhost.RecordingReactContext

@RunWith(RobolectricTestRunner::class)
class WidgetModulesTest {
    private val app: MainApplication = ApplicationProvider.getApplicationContext()
    /**
     * One host per test instance, released in tearDown.
     */
    private val host = WidgetHost(app)
    private val js: RecordingReactContext get() = app.reactHost.currentReactContext as RecordingReactContext
    /**
     * A getter, so each read returns the preferences as they stand after the module's writes.
     */
    private val data get() = app.getSharedPreferences("DATA", Context.MODE_PRIVATE)

    @After
    fun tearDown() = host.finish()

    private fun call(block: (RecordingPromise) -> Unit) = RecordingPromise().also(block)

    /**
     * Builds the routine payload with ids, titles and times each joined by "||", every routine at
     * 07:00.
     */
    private fun routines(vararg idTitle: Pair<String, String>) = JSONObject()
        .put("routineIdList", idTitle.joinToString("||") { it.first })
        .put("routineTitleList", idTitle.joinToString("||") { it.second })
        .put("routineTimeList", idTitle.joinToString("||") { "07:00" })
        .toString()

    @Test
    fun setStoresTheRoutinesResetsWidgetsOfDroppedOnesAndRedrawsTheWidgets() {
        app.reactHost.start()
        val storage = js.getNativeModule("SharedStorage") as SharedStorage
        // Widget 31 points at a routine missing from the new list, widget 32 at one that stays.
        WidgetHost.widgetPrefs(app).edit().putString("widget_routine_id_31", "gone").putString("widget_routine_id_32", "r1").commit()
        host.place(21, Widget::class.java)

        val json = routines("r1" to "Stretch", "r2" to "Read")
        // as Android does, each provider's update broadcast reaches only that provider
        host.deliverExplicit { assertTrue(call { storage.set(json, it) }.resolved) }
        // Set stores the JSON verbatim under routineData.
        assertEquals(json, data.getString("routineData", null))
        // The dropped routine's widget is reset to "default_routine"; the kept one still points at
        // r1.
        assertEquals("default_routine", WidgetHost.widgetPrefs(app).getString("widget_routine_id_31", null))
        assertEquals("r1", WidgetHost.widgetPrefs(app).getString("widget_routine_id_32", null))
        // Redrawing happens after the call returns, so the widget's texts are awaited until
        // "Stretch" appears.
        assertTrue("the placed widget is redrawn from the new data", "Stretch" in host.awaitTexts(21) { "Stretch" in it })
    }

    @Test
    fun theOtherSettersGettersAndClearing() {
        app.reactHost.start()
        val storage = js.getNativeModule("SharedStorage") as SharedStorage
        // With nothing stored the checklist reads "{}".
        assertEquals("{}", call { storage.getCheckListData(it) }.value)
        storage.setCheckListData("""{"lists":[]}""")
        storage.setAvailableWidget("true")
        storage.setLogData("{}")
        storage.setRoutineActiveData("{}")
        storage.setLumiConfig("{}")
        assertEquals("""{"lists":[]}""", call { storage.getCheckListData(it) }.value)
        // Each setter writes under its own key in DATA, and these five are the only keys present.
        assertEquals(setOf("checkListData", "availableWidget", "logData", "routineActiveData", "lumiConfig"), data.all.keys)

        assertEquals("{}", call { storage.getWidgetListOptions(it) }.value)
        host.place(22, Widget::class.java)
        WidgetHost.widgetPrefs(app).edit().putStringSet("widget_tag_ids_22", setOf("a", "b")).commit()
        // With no widget placed the options read "{}". For placed widget 22, tagCount counts its
        // stored tag ids and showCompleted reads true with nothing stored for it.
        assertEquals("""{"tagCount":2,"showCompleted":true}""", call { storage.getWidgetListOptions(it) }.value)

        assertTrue(call { storage.clearWidgetData(it) }.resolved)
        // Clearing empties both preference files.
        assertTrue(data.all.isEmpty() && WidgetHost.widgetPrefs(app).all.isEmpty())
    }

    @Test
    fun settingsScreensOpenFromTheCurrentActivity() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val storage = js.getNativeModule("SharedStorage") as SharedStorage
        // The notification settings intent must resolve for the module to open it from the current
        // activity.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Notifications" } })

        storage.appDetailsSettings()
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, details.action)
        // The app's package travels as EXTRA_APP_PACKAGE.
        assertEquals(app.packageName, details.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        storage.linkAndroidSettings()
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun widgetPinReportsPlacedKindsAndPinsOnlyPinnableOnes() {
        app.reactHost.start()
        val pin = js.getNativeModule("WidgetPin") as WidgetPinModule
        shadowOf(host.manager).setRequestPinAppWidgetSupported(true)
        assertTrue(pin.isPinSupported())
        // With nothing placed the list is empty. Widgets are placed as streak, routine, checklist,
        // yet listed as routine, streak, checklist, so the order is the module's, not placement
        // order.
        assertEquals("", pin.getInstalledWidgets())
        host.place(41, StreakWidget::class.java)
        host.place(42, Widget::class.java)
        host.place(43, CheckListWidget::class.java)
        assertEquals("routine,streak,checklist", pin.getInstalledWidgets())

        // Of these kinds only streak is pinned; checklist and an unknown kind resolve false, and
        // so does streak once pinning is unsupported.
        assertEquals(true, call { pin.requestPin("streak", it) }.value)
        assertEquals(false, call { pin.requestPin("checklist", it) }.value)
        assertEquals(false, call { pin.requestPin("nope", it) }.value)
        shadowOf(host.manager).setRequestPinAppWidgetSupported(false)
        assertEquals(false, call { pin.requestPin("streak", it) }.value)
    }

    @Test
    fun everyModuleThatAppPackageAdvertisesResolves() {
        app.reactHost.start()
        val advertised = AppPackage().getReactModuleInfoProvider().getReactModuleInfos().keys
        // All ten advertised names must resolve to a module reporting that same name, while an
        // unknown name gives null.
        assertEquals(10, advertised.size)
        advertised.forEach { name -> assertEquals(name, js.getNativeModule(name)!!.name) }
        assertEquals(null, AppPackage().getModule("Nope", js))
    }
}
