package com.ralletor.goodmorning.alarm

import android.content.Context
import org.json.JSONObject

/**
 * Keeps log values in a SharedPreferences file named by tag, one entry per call, keyed by the
 * current time in milliseconds.
 */
class LogStorage {
    companion object {
        fun get(context: Context, tag: String): Map<String, Any?>? {
            val sharedPrefs = context.getSharedPreferences(tag, 0)
            return sharedPrefs.all
        }

        fun getOne(context: Context, tag: String): Any? {
            val map = get(context, tag)
            // Nothing sorts the keys, so this need not be the oldest entry. It returns null when
            // the file holds no entries.
            return map?.keys?.firstOrNull()?.let { key ->
                map[key]
            }
        }

        fun put(context: Context, tag: String, _log: String) {
            val sharedPrefs = context.getSharedPreferences(tag, 0)
            with(sharedPrefs.edit()) {
                // Two puts to the same tag in the same millisecond share a key, so the later value
                // replaces the earlier one.
                putString("LOG_STORAGE_${System.currentTimeMillis()}", _log)
                // commit() writes synchronously and returns only once the value is stored.
                commit()
            }
        }

        fun put(context: Context, name: String, value: Int) {
            val sharedPrefs = context.getSharedPreferences(name, 0)
            with(sharedPrefs.edit()) {
                putInt("LOG_STORAGE_${System.currentTimeMillis()}", value)
                commit()
            }
        }

        fun put(context: Context, tag: String, value: Boolean) {
            val sharedPrefs = context.getSharedPreferences(tag, 0)
            with(sharedPrefs.edit()) {
                putBoolean("LOG_STORAGE_${System.currentTimeMillis()}", value)
                commit()
            }
        }

        fun put(context: Context, tag: String, value: Long) {
            val sharedPrefs = context.getSharedPreferences(tag, 0)
            with(sharedPrefs.edit()) {
                putLong("LOG_STORAGE_${System.currentTimeMillis()}", value)
                commit()
            }
        }

        fun clear(context: Context, tag: String) {
            val sharedPrefs = context.getSharedPreferences(tag, 0)
            with(sharedPrefs.edit()) {
                clear()
                commit()
            }
        }

        fun TEST_getJSONString(context: Context, tag: String): String {
            val sharedPrefs = context.getSharedPreferences(tag, 0)
            // Each stored value becomes a JSON field named by its LOG_STORAGE_ timestamp key.
            return JSONObject(sharedPrefs.all).toString()
        }
    }
}
