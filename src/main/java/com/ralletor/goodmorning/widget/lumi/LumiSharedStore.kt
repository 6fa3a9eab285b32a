/*
 * Reads and writes one private SharedPreferences file that holds a config JSON and a cached
 * LumiBatch. A config that is missing or unparseable falls back to device defaults. The cache is
 * encoded with kotlinx.serialization, and on every read its messages are filtered again through
 * cleaned. A stored batch whose messages all clean away, including an empty failure record, reads
 * back as null.
 */
package com.ralletor.goodmorning.widget.lumi

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.json.Json
import org.json.JSONObject

/**
 * Reads the LUMI config written by the main app and the cached LUMI message batch.
 */
object LumiSharedStore {
    /**
     * ignoreUnknownKeys lets stored JSON with extra fields still decode into LumiBatch.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private const val PREFS = "DATA"

    const val CONFIG_KEY = "lumiConfig"

    const val CACHE_KEY = "lumiMessageCache"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun readConfig(context: Context): LumiConfig {
        val raw = prefs(context).getString(CONFIG_KEY, null) ?: return LumiConfig.deviceDefault()
        val obj = runCatching { JSONObject(raw) }.getOrNull() ?: return LumiConfig.deviceDefault()
        // A blank or missing lang falls back to the device language tag instead of the default
        // config.
        val lang = obj.optString("lang").takeIf { it.isNotBlank() } ?: LumiConfig.deviceLanguageTag()
        val nameRaw = obj.optString("name")
        return LumiConfig(
            lang = lang,
            name = nameRaw.takeIf { it.isNotBlank() },
            // accepts a JSON boolean or a stringified "true"/"false"; missing means enabled
            showChatbot = when (val v = obj.opt("showChatbot")) {
                is String -> v == "true"
                else -> if (obj.has("showChatbot")) obj.optBoolean("showChatbot", true) else true
            },
        )
    }

    fun readCache(context: Context): LumiBatch? {
        val raw = prefs(context).getString(CACHE_KEY, null) ?: return null
        // Malformed or incompatible stored JSON is treated the same as no cache.
        val batch = runCatching { json.decodeFromString<LumiBatch>(raw) }.getOrNull() ?: return null
        val cleaned = batch.messages.mapNotNull { LumiMessageText.cleaned(it) }
        if (cleaned.isEmpty()) return null
        return batch.copy(messages = cleaned)
    }

    /**
     * Writes the whole batch as one JSON string in a single edit.
     */
    fun writeCache(context: Context, batch: LumiBatch) {
        // If encoding fails, the write is skipped and the previous cache stays. apply() commits
        // the change to disk asynchronously.
        val encoded = runCatching { json.encodeToString(LumiBatch.serializer(), batch) }.getOrNull()
            ?: return
        prefs(context).edit().putString(CACHE_KEY, encoded).apply()
    }
}
