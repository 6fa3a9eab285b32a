/*
 * Robolectric tests for NativeEventBuffer, which stores event names with optional props as a JSON
 * array in the SharedPreferences file "NativeEventBuffer" under "events". peek returns that array
 * as text, add appends to it and remove drops entries from the front.
 */
package com.ralletor.goodmorning.utils

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeEventBufferTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Event names in buffer order, read back from peek's JSON text.
     */
    private fun names() = JSONArray(NativeEventBuffer.peek(context)).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("name") } }

    @Test
    fun eventsComeBackInOrderAndRemoveDropsTheOldest() {
        NativeEventBuffer.add(context, "first", JSONObject().put("k", 1))
        NativeEventBuffer.add(context, "second")
        assertEquals(listOf("first", "second"), names())
        assertEquals(1, JSONArray(NativeEventBuffer.peek(context)).getJSONObject(0).getJSONObject("props").getInt("k"))

        NativeEventBuffer.add(context, "third")
        // Removing a count of 2 drops the two oldest entries, first and second.
        NativeEventBuffer.remove(context, 2)
        assertEquals(listOf("third"), names())
    }

    @Test
    fun bufferKeepsTheNewestThousand() {
        repeat(1001) { NativeEventBuffer.add(context, "e$it") }
        val kept = names()
        assertEquals(1000, kept.size)
        // 1001 adds overflow the limit by one, so e0 is dropped and e1 through e1000 remain.
        assertEquals("e1", kept.first())
    }

    @Test
    fun corruptedBufferStartsOver() {
        // Stores unparseable text where the buffer lives; add then begins a new array instead of
        // failing.
        context.getSharedPreferences("NativeEventBuffer", Context.MODE_PRIVATE).edit().putString("events", "{not json").commit()
        NativeEventBuffer.add(context, "fresh")
        assertEquals(listOf("fresh"), names())
    }
}
