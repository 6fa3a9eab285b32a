/*
 * Keeps a capped, oldest-first list of timestamped events as one JSON array string in
 * SharedPreferences. add appends an event, peek returns the whole array as a string, and remove
 * drops the first count entries, which suits a reader that peeks, handles the entries, then
 * removes what it handled. Each read-modify-write runs under one lock, so calls in this process
 * are serialized.
 */
package com.ralletor.goodmorning.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * NativeEventBuffer
 *
 * Persists events emitted from native code in SharedPreferences so they can
 * be read back later with [peek] and cleared with [remove].
 */
object NativeEventBuffer {
    private const val PREFS_NAME = "NativeEventBuffer"
    private const val KEY_EVENTS = "events"
    private const val MAX_EVENTS = 1000
    private const val TAG = "NativeEventBuffer"

    /**
     * Held across both the read and the write, so concurrent add and remove calls cannot overwrite
     * each other's changes.
     */
    private val lock = Any()

    /**
         * Helper to drop the first [n] elements from a JSONArray.
         */
        private fun JSONArray.dropFirst(n: Int): JSONArray {
                val newArr = JSONArray()
                // A negative n counts as zero, and an n at or beyond the length yields an empty
                // array; for example, dropFirst(5) on 3 items gives [].
                for (i in n.coerceAtLeast(0) until length()) newArr.put(get(i))
                return newArr
            }

    private fun getPrefs(context: Context): SharedPreferences =
        context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun readBuffer(context: Context): JSONArray {
        val raw = getPrefs(context).getString(KEY_EVENTS, null) ?: return JSONArray()
        return try {
            JSONArray(raw)
        } catch (e: Exception) {
            // Unparseable data is treated as empty, and the next write replaces it.
            Log.e(TAG, "Corrupted buffer, resetting", e)
            JSONArray()
        }
    }

    private fun writeBuffer(context: Context, array: JSONArray) {
        // Use commit() so the write completes synchronously.
        getPrefs(context)
            .edit()
            .putString(KEY_EVENTS, array.toString())
            .commit()
    }

    fun add(context: Context, name: String, props: JSONObject = JSONObject()) {
        try {
            val event = JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("name", name)
                .put("props", props)
                .put("ts", System.currentTimeMillis())

            synchronized(lock) {
                val buf = readBuffer(context)
                buf.put(event)
                // Keep newest 1000, drop oldest
                val overflow = buf.length() - MAX_EVENTS
                writeBuffer(context, if (overflow > 0) buf.dropFirst(overflow) else buf)
            }
        } catch (e: Exception) {
            // Errors are logged and swallowed, so a buffering failure never reaches the caller.
            Log.e(TAG, "Failed to buffer event: $name", e)
        }
    }

    /**
     * remove works by position, so it removes the peeked entries only if add has not trimmed the
     * front since this snapshot.
     */
    fun peek(context: Context): String = synchronized(lock) { readBuffer(context).toString() }

    fun remove(context: Context, count: Int) {
        synchronized(lock) {
            // A count larger than the buffer empties it.
            writeBuffer(context, readBuffer(context).dropFirst(count))
        }
    }
}
