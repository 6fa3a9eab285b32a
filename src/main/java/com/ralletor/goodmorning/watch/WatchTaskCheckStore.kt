package com.ralletor.goodmorning.watch

import android.content.Context
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import org.json.JSONObject

/**
 * Task checks sent by the watch (`taskChecks`: a JSON object of task id → checked), kept in
 * SharedPreferences until JS has received them. A later check of the same task replaces the earlier.
 */
object WatchTaskCheckStore {
    private const val TAG = "WatchTaskCheckStore"
    private const val PREFS_NAME = "WatchTaskCheckStore"
    private const val KEY_CHECKS = "taskChecks"

    private val lock = Any()

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun read(context: Context): JSONObject =
        prefs(context).getString(KEY_CHECKS, null)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()

    fun isEmpty(context: Context): Boolean = synchronized(lock) { read(context).length() == 0 }

    fun merge(context: Context, taskChecks: String?) {
        if (taskChecks.isNullOrBlank()) return
        synchronized(lock) {
            val incoming = try {
                JSONObject(taskChecks)
            } catch (e: Exception) {
                Log.e(TAG, "taskChecks is not a JSON object: ${e.message}")
                return
            }
            val stored = read(context)
            incoming.keys().forEach { stored.put(it, incoming.get(it)) }
            prefs(context).edit().putString(KEY_CHECKS, stored.toString()).commit()
        }
    }

    /** The `application-context` payload for JS, in the shape the watch sends it; null when empty. */
    fun buildPayload(context: Context): WritableMap? = synchronized(lock) {
        val stored = read(context)
        if (stored.length() == 0) return null
        Arguments.createMap().apply {
            putString("request", "task_check")
            putString("taskChecks", stored.toString())
            putDouble("timestamp", System.currentTimeMillis().toDouble())
        }
    }

    fun clear(context: Context) {
        synchronized(lock) { prefs(context).edit().remove(KEY_CHECKS).commit() }
    }
}
