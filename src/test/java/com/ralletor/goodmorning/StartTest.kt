/*
 * Robolectric tests of app start-up. They cover launching the main activity with React running,
 * which launcher entry the manifest leaves enabled, and how a push notification's extras are
 * stored once for later pickup. The js property casts the host's current React context to
 * RecordingReactContext, so the tests can inspect the packages it holds and the events it emitted.
 */
package com.ralletor.goodmorning

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.facebook.react.uimanager.DisplayMetricsHolder
import com.google.firebase.FirebaseApp
import com.ralletor.goodmorning.utils.PendingPushLink
import com.ralletor.goodmorning.utils.StartupTiming
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rnhost.RecordingReactContext

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app: MainApplication = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use reads the host's context at that moment; the cast fails if the host
     * holds a different context type.
     */
    private val js get() = app.reactHost.currentReactContext as RecordingReactContext

    private fun launch(intent: Intent) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * The !! fails the test at once if the package has no launch intent.
     */
    private fun launcherIntent() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    /**
     * Mimics a push tap: google.* extras as FCM adds them, plus the app's own screen extra.
     */
    private fun push(messageId: String) = launcherIntent()
        .putExtra("google.message_id", messageId).putExtra("screen", "routine").putExtra("google.sent_time", 1L)

    @Test
    fun launcherOpensTheEnabledVariantWithReactRunningAndTheDeepLink() {
        // The start anchor must already be set once the application object exists, before any
        // activity starts.
        assertNotEquals(StartupTiming.UNSET, StartupTiming.appStartAnchorRealtimeMs)
        assertEquals("Firebase starts with the process", "goodmorning-local", FirebaseApp.getInstance().options.projectId)
        val intent = launcherIntent().setAction(Intent.ACTION_VIEW).setData(Uri.parse("routinery://page/analysis"))
        // Builds the default variant directly, from the launcher intent turned into a VIEW intent
        // with the deep-link URI.
        val activity = Robolectric.buildActivity(MainActivityDefault::class.java, intent).setup().get()

        assertSame(activity, js.currentActivity)
        assertEquals("routinery://page/analysis", activity.intent.dataString)
        assertTrue(js.packages.any { it is com.facebook.react.shell.MainReactPackage })
        // JS hears of the window's dimensions when they change (React Native remembers the last ones)
        activity.emitUpdateDimensionsEvent()
        // The first emit, with the size unchanged since launch, sends nothing. After new
        // qualifiers and refreshed display metrics, the second emit does, so exactly one event is
        // recorded.
        RuntimeEnvironment.setQualifiers("w900dp-h400dp")
        DisplayMetricsHolder.initDisplayMetrics(activity)
        activity.emitUpdateDimensionsEvent()
        assertEquals(1, js.emitted("didUpdateDimensions").size)
    }

    @Test
    fun exactlyOneLauncherEntryIsEnabledAndLinksLandOnIt() {
        // Queries the package's MAIN/LAUNCHER activities; the list must hold only the default
        // variant, so no other activity may answer it.
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val launchers = app.packageManager.queryIntentActivities(main, 0).map { it.activityInfo.name }
        assertEquals(listOf(MainActivityDefault::class.java.name), launchers)
        assertEquals(ComponentName(app, MainActivityDefault::class.java), launcherIntent().component)

        // A browsable VIEW intent for the same deep link must resolve to that single activity as
        // well.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("routinery://page/analysis")).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.packageName)
        assertEquals(listOf(MainActivityDefault::class.java.name), app.packageManager.queryIntentActivities(link, 0).map { it.activityInfo.name })
    }

    @Test
    fun pushPayloadIsCapturedOnceAndNotAgainAfterItWasHandled() {
        // The stored JSON keeps the app's extras and adds the message id under __messageId, but
        // leaves the google.* keys out.
        launch(push("m1"))
        val stored = JSONObject(PendingPushLink.read(app))
        assertEquals("routine", stored.getString("screen"))
        assertEquals("m1", stored.getString("__messageId"))
        assertTrue("FCM extras stay out", !stored.has("google.sent_time"))

        // After clear, relaunching with the same id stores nothing, so handled ids are remembered
        // beyond the stored link. A new id is stored again.
        PendingPushLink.clear(app)
        launch(push("m1"))
        assertEquals("", PendingPushLink.read(app))
        launch(push("m2"))
        assertEquals("m2", JSONObject(PendingPushLink.read(app)).getString("__messageId"))
    }

    @Test
    fun aPushReopenedFromHistoryIsNotStoredAgain() {
        // A launch flagged as reopened from history stores nothing, and the push extras are
        // stripped from the activity's intent.
        val controller = launch(push("m3").addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY))
        assertEquals("", PendingPushLink.read(app))
        assertTrue(!controller.get().intent.hasExtra("google.message_id"))

        // A new intent delivered to that same activity, without the history flag, is still
        // captured.
        controller.newIntent(push("m4"))
        assertEquals("m4", JSONObject(PendingPushLink.read(app)).getString("__messageId"))
    }
}
