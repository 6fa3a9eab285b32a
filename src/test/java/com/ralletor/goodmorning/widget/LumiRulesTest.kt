/*
 * Robolectric tests for the Lumi message logic beneath the widget. A cached LumiBatch in
 * LumiSharedStore supplies one message per quarter-hour slot, counted from the slot start the
 * batch was written with. The lumiConfig JSON in the "DATA" prefs picks the language and switches
 * Lumi on or off. refreshIfNeeded asks the server at the "lumi.endpoint" system property, which
 * each test points at a MockWebServer.
 */
package com.ralletor.goodmorning.widget

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.ralletor.goodmorning.widget.lumi.LumiBatch
import com.ralletor.goodmorning.widget.lumi.LumiConst
import com.ralletor.goodmorning.widget.lumi.LumiMessageResolver
import com.ralletor.goodmorning.widget.lumi.LumiMessageService
import com.ralletor.goodmorning.widget.lumi.LumiMessageSource
import com.ralletor.goodmorning.widget.lumi.LumiSharedStore
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Which Lumi message shows, when the message server is asked, and what its answers may hold. */
@RunWith(RobolectricTestRunner::class)
class LumiRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()
    private val data = context.getSharedPreferences("DATA", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        server.start()
        System.setProperty("lumi.endpoint", server.url("/getMessage").toString())
        // Default config: English with Lumi on, matching the language of the batches the tests
        // write.
        data.edit().putString("lumiConfig", """{"lang":"en","showChatbot":true}""").commit()
    }

    @After
    fun tearDown() {
        System.clearProperty("lumi.endpoint")
        server.shutdown()
    }

    @Test
    fun theMessageOfTheCurrentSlotShowsElseAFallbackOrTheOffText() {
        val now = System.currentTimeMillis()
        val twoSlotsAgo = LumiMessageResolver.floorToQuarterHour(now) - 2 * LumiConst.ENTRY_INTERVAL_MS
        LumiSharedStore.writeCache(context, LumiBatch((0 until 12).map { "Line $it" }, now, "en", 0, twoSlotsAgo, now))
        assertEquals("Line 2", LumiMessageResolver.resolveCached(context).message)

        // French no longer matches the cached English batch, so a message from the
        // widget_lumi_fallback array is shown.
        data.edit().putString("lumiConfig", """{"lang":"fr","showChatbot":true}""").commit()
        val fallback = LumiMessageResolver.resolveCached(context)
        assertEquals(LumiMessageSource.FALLBACK, fallback.source)
        assertEquals(true, fallback.message in context.resources.getStringArray(com.ralletor.goodmorning.R.array.widget_lumi_fallback))

        // showChatbot given as the string "false" still turns Lumi off.
        data.edit().putString("lumiConfig", """{"lang":"en","showChatbot":"false"}""").commit()
        assertEquals("Lumi is off", LumiMessageResolver.resolveCached(context).message)
        // While Lumi is off no refresh is attempted, and the server sees no request.
        assertFalse(runBlocking { LumiMessageResolver.refreshIfNeeded(context) })
        assertEquals(0, server.requestCount)
    }

    @Test
    fun aFailedRefreshKeepsTheOldMessagesAndWaitsBeforeTryingAgain() {
        val now = System.currentTimeMillis()
        // One millisecond past the cache lifetime, so the batch counts as stale and a refresh is
        // due.
        val stale = now - LumiConst.CACHE_TTL_MS - 1
        LumiSharedStore.writeCache(context, LumiBatch(listOf("Old line"), stale, "en", 0, LumiMessageResolver.floorToQuarterHour(now), stale))
        // The single queued 500 makes the first refresh fail.
        server.enqueue(MockResponse().setResponseCode(500))

        assertFalse(runBlocking { LumiMessageResolver.refreshIfNeeded(context) })
        // The second call makes no request, because a failed refresh waits before trying again.
        assertFalse(runBlocking { LumiMessageResolver.refreshIfNeeded(context) })

        assertEquals(1, server.requestCount)
        val cache = LumiSharedStore.readCache(context)!!
        assertEquals(listOf("Old line"), cache.messages)
        // The old messages are kept and the failure is counted once.
        assertEquals(1, cache.failCount)
    }

    @Test
    fun serverAnswersGiveMessagesOnlyWhenTheyHoldText() {
        // Text is trimmed, a JSON string is unquoted, and plain text is taken as it stands.
        assertEquals(listOf("Hello"), LumiMessageService.parse("""{"text":" Hello "}"""))
        assertEquals(listOf("Hi there"), LumiMessageService.parse("\"Hi there\""))
        assertEquals(listOf("Plain words"), LumiMessageService.parse("Plain words"))
        // A list holding only an empty string, a JSON object and error-like text yields null, as
        // does blank input.
        assertNull(LumiMessageService.parse("""{"messages":["", "{\"a\":1}", "Error 404"]}"""))
        assertNull(LumiMessageService.parse("   "))
    }
}
