package com.ralletor.goodmorning.utils

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Analytics client.
 *
 * Events are persisted to an on-disk queue first, then POSTed to the collect
 * endpoint with a Firebase App Check token attached when one is available.
 * The collect key is fetched from Remote Config.
 */
object NativeAnalytics {

    private const val TAG = "NativeAnalytics"
    private const val PREFS_NAME = "native_analytics"
    private const val QUEUE_KEY = "queue_v1"

    private const val MAX_BATCH = 100
    // Bound the queue size.
    private const val MAX_QUEUE = 500
    // Events older than this are dropped before sending.
    private const val MAX_EVENT_AGE_MS = 3 * 24 * 60 * 60 * 1000L
    /**
     * With MAX_BATCH 100, one flush sends at most 5 * 100 = 500 events, the same as MAX_QUEUE.
     */
    private const val MAX_FLUSH_ROUNDS = 5
    private const val APP_CHECK_TIMEOUT_SEC = 10L

    private const val COLLECT_KEY_RC_KEY = "analytics_collect_key"
    /** The collector; the system property `analytics.collect.url` points it elsewhere (a local collector in runs). */
    private val COLLECT_URL: String
        get() = System.getProperty("analytics.collect.url") ?: "https://collect.example/v1/collect"
    private const val INGEST_SOURCE = "android_native"
    private const val QUEUED_AT_KEY = "_queued_at"

    private val jsonMediaType = "application/json".toMediaType()
    // Flushes run on a single worker thread; the lock guards the queue in prefs.
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Guards every read-modify-write of the prefs queue; network calls run outside it, so track()
     * can change the queue while a batch is in flight.
     */
    private val lock = Any()

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Enqueue one event and attempt to flush immediately.
     */
    fun track(context: Context, eventName: String, props: JSONObject) {
        // The application context is used later on the executor thread, after the caller's context
        // may be gone.
        val appCtx = context.applicationContext
        try {
            val event = buildEvent(appCtx, eventName, props)

            synchronized(lock) {
                val queue = readQueue(appCtx)
                queue.add(event)
                // Trim oldest on overflow to bound storage.
                var dropped = 0
                // New events are appended, so index 0 is the oldest; 501 entries drop exactly one.
                while (queue.size > MAX_QUEUE) {
                    queue.removeAt(0)
                    dropped++
                }
                if (dropped > 0) {
                    Log.w(TAG, "Queue full; dropped $dropped oldest event(s)")
                }
                writeQueue(appCtx, queue)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to enqueue $eventName", e)
            // A failed enqueue skips the flush for this call.
            return
        }

        flush(appCtx)
    }

    /**
     * Best-effort flush of the queue to the collect endpoint.
     * Removes a batch after a 2xx or 400 response.
     */
    fun flush(context: Context) {
        val appCtx = context.applicationContext
        // A single worker thread means flushes never overlap, so two flushes can't send the same
        // batch at once.
        executor.execute {
            try {
                flushNow(appCtx)
            } catch (e: Exception) {
                // Never let analytics crash the app.
                Log.e(TAG, "Flush failed", e)
            }
        }
    }

    /**
     * Installs the App Check provider factory.
     */
    fun installAppCheckProvider() {
        try {
            FirebaseAppCheck.getInstance().installAppCheckProviderFactory(
                PlayIntegrityAppCheckProviderFactory.getInstance(),
                false
            )
        } catch (e: Exception) {
            Log.w(TAG, "App Check provider install failed", e)
        }
    }

    // ---- internals -------------------------------------------------------

    private fun buildEvent(context: Context, eventName: String, props: JSONObject): JSONObject {
        val now = System.currentTimeMillis()
        val ids = JSONObject().apply {
            // device_id is left out when ANDROID_ID can't be read.
            getDeviceId(context)?.let { put("device_id", it) }
        }
        val app = JSONObject().apply {
            try {
                val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                put("version", pInfo.versionName)
                val longCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    pInfo.longVersionCode
                } else {
                    @Suppress("DEPRECATION")
                    pInfo.versionCode.toLong()
                }
                put("build", longCode.toString())
            } catch (e: Exception) {
                Log.w(TAG, "Failed to read package info", e)
            }
        }
        val device = JSONObject()
            .put("platform", "android")
            .put("os_version", Build.VERSION.RELEASE)
            .put("model", Build.MODEL)
            .put("locale", Locale.getDefault().toLanguageTag())
            .put("timezone", TimeZone.getDefault().id)

        return JSONObject()
            .put("event_id", UUID.randomUUID().toString())
            .put("event_name", eventName)
            .put("client_ts", formatUtc(now))
            .put("ids", ids)
            .put("app", app)
            .put("device", device)
            .put("props", JSONObject(props.toString()))
            .put(QUEUED_AT_KEY, now) // stripped before send
    }

    private fun flushNow(context: Context) {
        // Fetch the key on each flush.
        val collectKey = getCollectKey()
        // A missing Remote Config key yields an empty string, so no request is made and the queue
        // only shrinks by trimming.
        if (collectKey.isBlank()) {
            // No key yet; events stay queued.
            return
        }

        // Best-effort App Check token; requests are sent without it when unavailable.
        val appCheckToken = getAppCheckToken()

        // Drain up to MAX_FLUSH_ROUNDS batches per call; any remainder flushes
        // on the next track()/flush() trigger.
        repeat(MAX_FLUSH_ROUNDS) {
            val batch = synchronized(lock) {
                val cutoff = System.currentTimeMillis() - MAX_EVENT_AGE_MS
                val queue = readQueue(context)
                // Stale events are pruned here and written back even when nothing gets sent.
                val fresh = queue.filter { it.optLong(QUEUED_AT_KEY, 0L) >= cutoff }
                if (fresh.size != queue.size) {
                    writeQueue(context, fresh)
                }
                // Oldest events go first, at most 100 per request.
                fresh.take(MAX_BATCH)
            }
            // Returns from flushNow, ending all remaining rounds.
            if (batch.isEmpty()) return // nothing left to send

            val eventsArray = JSONArray().apply {
                batch.forEach { event ->
                    // Strip the internal queue timestamp before sending.
                    put(JSONObject(event.toString()).apply { remove(QUEUED_AT_KEY) })
                }
            }
            val request = Request.Builder()
                .url(COLLECT_URL)
                .header("x-collect-key", collectKey)
                .header("x-ingest-source", INGEST_SOURCE)
                .apply { appCheckToken?.let { header("x-firebase-appcheck", it) } }
                .post(JSONObject().put("events", eventsArray).toString().toRequestBody(jsonMediaType))
                .build()

            val status = try {
                // Only the status code is read; use() closes the response.
                client.newCall(request).execute().use { it.code }
            } catch (e: IOException) {
                Log.w(
                    TAG,
                    "Collect request failed; keeping ${batch.size} events",
                    e
                )
                return // events stay queued, retried later
            }

            when {
                // Accepted: drop the acknowledged batch.
                status in 200..299 -> removeEvents(context, batch.map { it.optString("event_id") }.toSet())
                // Rejected batch: drop so it can't block newer events.
                status == 400 -> {
                    removeEvents(context, batch.map { it.optString("event_id") }.toSet())
                    Log.e(TAG, "Collect rejected batch: $status")
                }
                // Other status: keep queued and retry later.
                else -> {
                    Log.w(TAG, "Collect returned $status; will retry later")
                    // Any other status, e.g. 401 or 503, stops this flush with the batch still
                    // queued.
                    return
                }
            }
        }
    }

    /**
     * A new formatter per call, since SimpleDateFormat isn't thread-safe and this runs on both
     * caller and worker threads.
     */
    private fun formatUtc(epochMillis: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(epochMillis)

    /** Returns an App Check token, or null if it can't be obtained quickly. */
    private fun getAppCheckToken(): String? = try {
        // Blocks the worker thread for up to 10 seconds; only flushNow calls this, and only on the
        // executor.
        val result = Tasks.await(
            FirebaseAppCheck.getInstance().getAppCheckToken(false),
            APP_CHECK_TIMEOUT_SEC,
            TimeUnit.SECONDS,
        )
        // A blank token counts as absent, so the header is left off.
        result.token.ifBlank { null }
    } catch (e: Exception) {
        Log.w(TAG, "App Check token unavailable; sending without it", e)
        null
    }

    private fun getCollectKey(): String = try {
        FirebaseRemoteConfig.getInstance().getString(COLLECT_KEY_RC_KEY)
    } catch (e: Exception) {
        Log.w(TAG, "Remote Config unavailable", e)
        ""
    }

    private fun getDeviceId(context: Context): String? = try {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    } catch (e: Exception) {
        null
    }

    private fun readQueue(context: Context): MutableList<JSONObject> {
        val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(QUEUE_KEY, null) ?: return mutableListOf()
        return try {
            val arr = JSONArray(raw)
            // One unreadable element discards the whole queue.
            MutableList(arr.length()) { arr.getJSONObject(it) }
        } catch (e: Exception) {
            Log.e(TAG, "Corrupted queue; dropping", e)
            mutableListOf()
        }
    }

    private fun writeQueue(context: Context, queue: List<JSONObject>) {
        val arr = JSONArray().apply { queue.forEach { put(it) } }
        // apply() updates the in-memory prefs at once, so the next readQueue under the lock sees
        // this write.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(QUEUE_KEY, arr.toString())
            .apply()
    }

    private fun removeEvents(context: Context, eventIds: Set<String>) {
        synchronized(lock) {
            val remaining = readQueue(context)
                .filter { it.optString("event_id") !in eventIds }
            writeQueue(context, remaining)
        }
    }
}
