/*
 * Covers four small native modules reached through the React context: Monetai's stored key and
 * user and its receipt flow, StartupTiming's recorded times, PendingPushLink's stored launch
 * extras, and NativeEventBuffer's peek and remove. The first test starts the host directly. The
 * others start it by setting up MainActivity, so the push payload and the first-frame time are
 * recorded by the activity before the modules read them.
 */
package com.ralletor.goodmorning.module

import androidx.test.core.app.ApplicationProvider
import com.ralletor.goodmorning.MainActivity
import com.ralletor.goodmorning.MainApplication
import com.ralletor.goodmorning.utils.NativeEventBuffer
import com.ralletor.goodmorning.utils.StartupTiming
import com.telsanex.monetaireactnative.MonetaiReactNativeModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import rnhost.RecordingPromise
import rnhost.RecordingReactContext

@RunWith(RobolectricTestRunner::class)
class ModulesTest {
    private val app: MainApplication = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so it re-reads whichever context the host holds when called, including one created
     * by MainActivity setup.
     */
    private val js get() = app.reactHost.currentReactContext as RecordingReactContext

    private fun call(block: (RecordingPromise) -> Unit) = RecordingPromise().also(block)

    @Test
    fun monetaiKeepsItsKeyAndUserAndAnswersUnpaid() {
        app.reactHost.start()
        val monetai = js.getNativeModule("MonetaiReactNative") as MonetaiReactNativeModule
        // No key is stored before setSdkKey, so it reads null.
        assertEquals(null, call { monetai.getSdkKey(it) }.value)
        call { monetai.setSdkKey("sdk-1", it) }
        call { monetai.setUserId("user-1", it) }
        assertEquals("sdk-1", call { monetai.getSdkKey(it) }.value)
        assertEquals("user-1", call { monetai.getUserId(it) }.value)

        // Sendreceipt settles on another thread and is polled for up to five seconds; with no
        // purchase made it must resolve, not reject.
        val receipt = call { monetai.sendReceipt(it) }
        val end = System.currentTimeMillis() + 5000
        while (!receipt.resolved && !receipt.rejected && System.currentTimeMillis() < end) Thread.sleep(10)
        assertTrue("no purchase: nothing to send, and no failure", receipt.resolved)
        assertTrue(call { monetai.startObserving(false, it) }.resolved)

        // Reset clears the stored user id back to null.
        call { monetai.reset(it) }
        assertEquals(null, call { monetai.getUserId(it) }.value)
    }

    @Test
    fun startupTimingReportsTheStartAndTheFirstFrame() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Dispatching a draw fires the first-frame hook, so the first-frame time is no longer
        // UNSET.
        activity.window.decorView.viewTreeObserver.dispatchOnDraw()
        val timing = js.getNativeModule("StartupTiming") as StartupTimingModule
        assertEquals(StartupTiming.appStartAnchorRealtimeMs.toDouble(), timing.getAppStartAnchorRealtimeMs(), 0.0)
        assertNotEquals(StartupTiming.UNSET.toDouble(), timing.getFirstFrameRealtimeMs(), 0.0)
        assertEquals(StartupTiming.isBackgroundStart, timing.getIsBackgroundStart())
    }

    @Test
    fun pushLinkAndEventBufferModulesHandTheStoredValuesToJs() {
        // The launch intent carries the message id extra that an FCM notification tap delivers,
        // plus a screen extra that the activity stores as the pending push JSON.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.putExtra("google.message_id", "p1").putExtra("screen", "todo")
        Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val push = js.getNativeModule("PendingPushLink") as PendingPushLinkModule
        assertEquals("todo", org.json.JSONObject(push.getPendingPush()!!).getString("screen"))
        push.clearPendingPush()
        // After clearing, the pending push reads as an empty string, not null.
        assertEquals("", push.getPendingPush())

        NativeEventBuffer.add(app, "a")
        NativeEventBuffer.add(app, "b")
        val buffer = js.getNativeModule("NativeEventBuffer") as NativeEventBufferModule
        assertEquals(2, org.json.JSONArray(call { buffer.peekEvents(it) }.value as String).length())
        // The count arrives as a double; 1.9 removes a single event, so the fraction is dropped
        // and "b" is left first.
        call { buffer.removeEvents(1.9, it) }
        assertEquals("b", org.json.JSONArray(call { buffer.peekEvents(it) }.value as String).getJSONObject(0).getString("name"))
    }
}
