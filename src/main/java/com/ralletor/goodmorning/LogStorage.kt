/*
 * Stores log values in per-tag SharedPreferences files, each under a key made of "LOG_STORAGE_"
 * plus the current epoch milliseconds. Each put overload opens the file named by the tag, writes
 * one entry and commits it. get returns the whole file as a map, getOne picks one value from it,
 * clear empties the file, and TEST_getJSONString renders it as JSON. Two puts to one tag in the
 * same millisecond share a key, so the later value replaces the earlier.
 */
package com.ralletor.goodmorning

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONObject

class LogStorage {
    companion object {
        /**
         * Returns every key-value pair in the tag's file, and a tag with no entries gives an empty
         * map.
         */
        fun get(context: Context, tag: String): Map<String, *>? {
            val pref = context.getSharedPreferences(tag, Context.MODE_PRIVATE)
            return pref.all
        }

        fun getOne(context: Context, tag: String): Any? {
            val all = get(context, tag)

            // Returns the value of whichever key the map iterates first, or null for an empty file.
            return all?.keys?.firstOrNull()?.let { all[it] }
        }

        /**
         * The Int, Boolean and Long overloads below differ only in the typed setter, so all four
         * share this key scheme: a put at millisecond 123 gives "LOG_STORAGE_123".
         */
        fun put(context: Context, tag: String, _log: String) {
            val pref = context.getSharedPreferences(tag, Context.MODE_PRIVATE)
            val editor: SharedPreferences.Editor = pref.edit()

            editor.putString("LOG_STORAGE_" + System.currentTimeMillis(), _log)
            // commit writes synchronously on the calling thread before returning.
            editor.commit()
        }

        fun put(context: Context, name: String, _log: Int) {
            val pref = context.getSharedPreferences(name, Context.MODE_PRIVATE)
            val editor: SharedPreferences.Editor = pref.edit()

            editor.putInt("LOG_STORAGE_" + System.currentTimeMillis(), _log)
            editor.commit()
        }

        fun put(context: Context, tag: String, _log: Boolean) {
            val pref = context.getSharedPreferences(tag, Context.MODE_PRIVATE)
            val editor: SharedPreferences.Editor = pref.edit()

            editor.putBoolean("LOG_STORAGE_" + System.currentTimeMillis(), _log)
            editor.commit()
        }

        fun put(context: Context, tag: String, _log: Long) {
            val pref = context.getSharedPreferences(tag, Context.MODE_PRIVATE)
            val editor: SharedPreferences.Editor = pref.edit()

            editor.putLong("LOG_STORAGE_" + System.currentTimeMillis(), _log)
            editor.commit()
        }

        fun clear(context: Context, tag: String) {
            val pref = context.getSharedPreferences(tag, Context.MODE_PRIVATE)
            val editor: SharedPreferences.Editor = pref.edit()

            // Removes every key in the tag's file, not only the LOG_STORAGE_ keys.
            editor.clear()
            editor.commit()
        }

        fun TEST_getJSONString(context: Context, tag: String): String {
            val pref = context.getSharedPreferences(tag, Context.MODE_PRIVATE)
            // Copies the map into a JSON object, so the output looks like
            // {"LOG_STORAGE_123":"text"}.
            return JSONObject(pref.all).toString()
        }
    }
}
