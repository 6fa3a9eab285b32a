/*
 * Robolectric tests for LumiWidget, rendered through WidgetHost, with the Lumi endpoint pointed at
 * a MockWebServer and lumiConfig set to English with the name Mina. One test fills the cache for
 * the current quarter hour and checks that nothing is fetched. The other starts with no cache and
 * checks the request the widget sends and the batch it stores.
 */
package com.ralletor.goodmorning.widget

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.ralletor.goodmorning.widget.lumi.LumiBatch
import com.ralletor.goodmorning.widget.lumi.LumiMessageResolver
import com.ralletor.goodmorning.widget.lumi.LumiSharedStore
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LumiWidgetTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val host = WidgetHost(context)
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start()
        System.setProperty("lumi.endpoint", server.url("/getMessage").toString())
        context.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit()
            .putString("lumiConfig", """{"lang":"en","name":"Mina","showChatbot":true}""").commit()
    }

    @After
    fun tearDown() {
        host.finish()
        System.clearProperty("lumi.endpoint")
        server.shutdown()
    }

    @Test
    fun showsTheCachedMessageOfThisQuarterHourWithoutFetching() {
        val now = System.currentTimeMillis()
        val quarter = LumiMessageResolver.floorToQuarterHour(now)
        // Twelve identical lines starting at this quarter hour, so whichever slot is picked shows
        // Cached line.
        LumiSharedStore.writeCache(context, LumiBatch((0 until 12).map { "Cached line" }, now, "en", 0, quarter, now))
        host.place(31, LumiWidget::class.java, 140, 110)

        LumiWidget().onUpdate(context, host.manager, intArrayOf(31))

        val view = host.await(31) { "Cached line" in WidgetHost.texts(it) }
        // A fresh cache means the server is not asked.
        assertEquals(0, server.requestCount)
        // Tapping the widget background, given as null, opens the Lumi page.
        assertEquals("routinery://page/lumi/widget_lumi", host.tap(view, null))
    }

    @Test
    fun refreshesFromTheMessageServerAndShowsTheNewMessage() {
        val messages = JSONArray((0 until 12).map { "Good morning Mina, step $it" })
        // The server answers with twelve messages under the messages key.
        server.enqueue(MockResponse().setBody(JSONObject().put("messages", messages).toString()))
        host.place(32, LumiWidget::class.java, 140, 110)

        LumiWidget().onUpdate(context, host.manager, intArrayOf(32))

        host.awaitTexts(32) { "Good morning Mina, step 0" in it }
        val url = server.takeRequest().requestUrl!!
        assertEquals("/getMessage", url.encodedPath)
        // The request carries the language, the platform, the number of messages wanted and the
        // user's name.
        assertEquals(listOf("en", "android", "12", "Mina"), listOf("lang", "os", "count", "name").map { url.queryParameter(it) })
        // All twelve returned messages are stored in the cache.
        assertEquals(12, LumiSharedStore.readCache(context)!!.messages.size)
    }
}
