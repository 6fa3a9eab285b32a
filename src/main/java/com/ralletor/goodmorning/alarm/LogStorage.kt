/*
 * Keeps small log values in a private SharedPreferences file for each tag, with each value stored
 * under its own key built from the write time in milliseconds. The put overloads add String, Int,
 * Boolean or Long entries, get and getOne read them back, clear empties the file, and
 * TEST_getJSONString dumps it as JSON text. Every write uses commit, so it reaches storage before
 * the call returns.
 */
package com.ralletor.goodmorning.alarm

import android.content.Context
import org.json.JSONObject

class LogStorage {
    companion object {
        fun get(context: Context, tag: String): Map<String, Any?>? {
            val sharedPrefs = context.getSharedPreferences(tag, Context.MODE_PRIVATE)
            return sharedPrefs.all
        }

        fun getOne(context: Context, tag: String): Any? {
            val map = get(context, tag)
            // Takes whichever key the map yields first, so the entry returned follows the map's
            // iteration order rather than write time; an empty file gives null.
            return map?.keys?.firstOrNull()?.let { key ->
                map[key]
            }
        }

        fun put(context: Context, tag: String, value: String) {
            val sharedPrefs = context.getSharedPreferences(tag, Context.MODE_PRIVATE)
            with(sharedPrefs.edit()) {
                // Two puts to the same tag within one millisecond build the same key, for example
                // LOG_STORAGE_1000 twice, so the later value replaces the earlier one.
                putString("LOG_STORAGE_${System.currentTimeMillis()}", value)
                commit()
            }
        }

        fun put(context: Context, tag: String, value: Int) {
            val sharedPrefs = context.getSharedPreferences(tag, Context.MODE_PRIVATE)
            with(sharedPrefs.edit()) {
                putInt("LOG_STORAGE_${System.currentTimeMillis()}", value)
                commit()
            }
        }

        fun put(context: Context, tag: String, value: Boolean) {
            val sharedPrefs = context.getSharedPreferences(tag, Context.MODE_PRIVATE)
            with(sharedPrefs.edit()) {
                putBoolean("LOG_STORAGE_${System.currentTimeMillis()}", value)
                commit()
            }
        }

        fun put(context: Context, tag: String, value: Long) {
            val sharedPrefs = context.getSharedPreferences(tag, Context.MODE_PRIVATE)
            with(sharedPrefs.edit()) {
                putLong("LOG_STORAGE_${System.currentTimeMillis()}", value)
                commit()
            }
        }

        fun clear(context: Context, tag: String) {
            val sharedPrefs = context.getSharedPreferences(tag, Context.MODE_PRIVATE)
            with(sharedPrefs.edit()) {
                clear()
                commit()
            }
        }

        fun TEST_getJSONString(context: Context, tag: String): String {
            val sharedPrefs = context.getSharedPreferences(tag, Context.MODE_PRIVATE)
            return JSONObject(sharedPrefs.all).toString()
        }
    }
}
