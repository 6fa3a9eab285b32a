/*
 * Builds a GET request from the config and the caller's count and minute of day, runs it on the IO
 * dispatcher with a shared client, and turns the response body into a list of message strings
 * through parse and LumiMessageText.cleaned. Every failure returns null, so callers cannot tell a
 * failed request from a response with no usable text. These failures include an invalid endpoint,
 * a non-2xx status, a missing body, an exception or a body that cleans to nothing.
 */
package com.ralletor.goodmorning.widget.lumi

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.json.JSONTokener
import java.util.concurrent.TimeUnit

/**
 * Minimal OkHttp GET to the getMessage endpoint returning a batch of LUMI messages.
 */
object LumiMessageService {

    suspend fun fetchBatch(config: LumiConfig, count: Int, minutesOfDay: Int): List<String>? =
        withContext(Dispatchers.IO) {
            // If the endpoint string is not a valid HTTP or HTTPS URL, no request is made and the
            // result is null.
            val base = endpoint.toHttpUrlOrNull() ?: return@withContext null
            // The name parameter is added only when config.name is non-null; readConfig sets it to
            // null for blank names.
            val url = base.newBuilder()
                .addQueryParameter("lang", config.lang)
                .addQueryParameter("os", "android")
                .addQueryParameter("time", minutesOfDay.toString())
                .addQueryParameter("count", count.toString())
                .addQueryParameter("v", "3.30.10".ifEmpty { "0" })
                .apply { config.name?.let { addQueryParameter("name", it) } }
                .build()
            val request = Request.Builder()
                .url(url)
                .header("Cache-Control", "no-cache")
                .get()
                .build()
            try {
                // `use` closes the response on every path out of this block, including the early
                // null returns.
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        Log.w(TAG, "getMessage HTTP ${response.code}")
                        return@withContext null
                    }
                    val body = response.body?.string() ?: return@withContext null
                    parse(body)
                }
            } catch (e: Exception) {
                // This catches IO failures and timeouts from execute as well as parse errors, and
                // logs only the exception message.
                Log.w(TAG, "getMessage failed: ${e.message}")
                null
            }
        }

    private const val TAG = "LumiMessageService"
    private const val TIMEOUT_SECONDS = 8L

    /**
     * The client is created on first use and shared by every fetch. With retryOnConnectionFailure
     * off, a failed connection ends the call instead of being retried within the same call.
     */
    internal val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build()
    }

    /** The message server; the system property `lumi.endpoint` points it elsewhere (a local server in runs). */
    internal val endpoint: String
        get() = System.getProperty("lumi.endpoint") ?: "https://functions.example/getMessage"

    /** Accepts `{ messages: [...] }`, `{ text: "..." }`, a bare JSON string, or raw plain text. */
    internal fun parse(body: String): List<String>? {
        val trimmed = body.trim()
        if (trimmed.isEmpty()) return null
        // If the body parses as an object that has a "messages" array, only the entries that
        // survive cleaning are kept, and "text" is never checked. For example,
        // {"messages":["Hi",""]} gives ["Hi"], and an array whose entries all clean away gives
        // null.
        runCatching { JSONObject(trimmed) }.getOrNull()?.let { obj ->
            val messages = obj.optJSONArray("messages")
            if (messages != null) {
                val list = buildList {
                    for (i in 0 until messages.length()) {
                        LumiMessageText.cleaned(messages.optString(i))?.let { add(it) }
                    }
                }
                return list.takeIf { it.isNotEmpty() }
            }
            // optString returns an empty string when "text" is absent, and cleaned rejects it, so
            // an object with neither key gives null.
            val text = LumiMessageText.cleaned(obj.optString("text")) ?: return null
            return listOf(text)
        }
        // This handles a quoted JSON string. Anything else, including unquoted words that the
        // lenient tokener would cut at the first space, falls through to the raw text check.
        runCatching { JSONTokener(trimmed).nextValue() as? String }.getOrNull()?.takeIf { trimmed.startsWith('"') }?.let { sentence ->
            return LumiMessageText.cleaned(sentence)?.let { listOf(it) }
        }
        // Raw text such as Good morning becomes ["Good morning"]. A body that starts with { or [
        // but failed to parse is rejected by cleaned.
        return LumiMessageText.cleaned(trimmed)?.let { listOf(it) }
    }
}
