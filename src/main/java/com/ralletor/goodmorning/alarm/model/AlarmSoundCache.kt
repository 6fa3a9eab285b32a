package com.ralletor.goodmorning.alarm.model

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Path-safe file names for sound ids, plus download and prefetch into the app cache. The id
 * "alarm-sound-joy" is never cached.
 */
object AlarmSoundCache {

    private const val TAG = "AlarmSoundCache"
    private const val CACHE_DIR_NAME = "alarm_sounds"

    /**
     * Validates soundId and returns a safe filename, or null if invalid.
     * Only allows alphanumeric, hyphen, and underscore to prevent path traversal.
     */
    private fun sanitizeSoundId(soundId: String?): String? {
        if (soundId.isNullOrBlank()) return null
        if (soundId.contains("..") || soundId.contains("/") || soundId.contains("\\")) {
            Log.w(TAG, "Rejected soundId with path traversal: $soundId")
            return null
        }
        val safe = soundId.filter { it.isLetterOrDigit() || it == '-' || it == '_' }
        // Any character outside the allowed set makes the filtered string differ, so the id is
        // rejected rather than silently altered. isLetterOrDigit also accepts non-ASCII letters
        // and digits.
        if (safe != soundId || safe.isEmpty()) return null
        return safe
    }

    /**
     * Returns the cache file for the given sanitized sound ID, or null if the path cannot be
     * resolved or the resolved path would escape the cache dir (path traversal).
     */
    private fun getCacheFileForSanitizedId(context: Context, soundId: String): File? {
        val cacheDir = getCacheDir(context)
        val file = File(cacheDir, "$soundId.mp3")
        val isInside = try {
            val canonicalRoot = cacheDir.canonicalPath
            val resolved = file.canonicalPath
            // Canonical paths resolve symlinks and dot segments, so this compares the real
            // location against the real cache root.
            resolved.startsWith(canonicalRoot)
        } catch (e: Exception) {
            Log.w(TAG, "Path resolution failed: ${e.message}")
            return null
        }
        if (!isInside) return null
        return file
    }

    /**
     * One thread, so prefetch downloads run one at a time in submission order.
     */
    private val downloadExecutor = Executors.newSingleThreadExecutor()

    fun getCacheDir(context: Context): File =
        File(context.cacheDir, CACHE_DIR_NAME).apply { if (!exists()) mkdirs() }

    /**
     * Returns the cached file for the sound if it exists and is non-empty,
     * or null if the soundId is invalid, is the default sound, or is not cached.
     */
    fun getCachedFile(context: Context, soundId: String?): File? {
        val sanitized = sanitizeSoundId(soundId) ?: return null
        // The default id never maps to a cache file, even if one exists on disk.
        if (sanitized == "alarm-sound-joy") return null
        val file = getCacheFileForSanitizedId(context, sanitized) ?: return null
        return if (file.exists() && file.length() > 0) file else null
    }

    /**
     * Downloads the sound from URL and saves to cache.
     * Call from a background thread only. soundId is sanitized to avoid path traversal.
     */
    fun downloadToCache(context: Context, soundId: String, url: String): Boolean {
        val sanitized = sanitizeSoundId(soundId) ?: run {
            Log.w(TAG, "Rejected download: invalid soundId")
            return false
        }
        // The default id counts as success without any network access.
        if (sanitized == "alarm-sound-joy") return true
        if (url.isBlank()) return false

        var conn: HttpURLConnection? = null
        return try {
            val urlObj = URL(url)
            conn = urlObj.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            // Values are in milliseconds: 15 s to connect, 20 s per blocking read. Total download
            // time is not bounded.
            conn.connectTimeout = 15_000
            conn.readTimeout = 20_000
            conn.connect()

            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "Download failed: responseCode=${conn.responseCode}")
                return false
            }

            // The target file is resolved and opened only after an HTTP 200, so a failed response
            // leaves any existing cached file untouched.
            val cacheFile = getCacheFileForSanitizedId(context, sanitized) ?: run {
                Log.e(TAG, "Rejected download: resolved path outside cache dir")
                return false
            }
            // The download goes to a side file that replaces the cached file only once complete,
            // so a copy cut short never stands as the cached sound.
            val partFile = File(cacheFile.path + ".part")
            conn.inputStream.use { input ->
                FileOutputStream(partFile).use { output ->
                    input.copyTo(output)
                }
            }
            partFile.renameTo(cacheFile)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to download alarm sound: $sanitized", e)
            false
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Prefetches the sound in a background thread (fire-and-forget).
     * No-op if already cached or soundId is default.
     */
    fun prefetch(context: Context, soundId: String, url: String) {
        if (sanitizeSoundId(soundId) == null || soundId == "alarm-sound-joy") return
        // This check runs on the caller's thread. The same id prefetched twice before the first
        // download finishes is downloaded twice.
        if (getCachedFile(context, soundId) != null) return
        downloadExecutor.execute {
            downloadToCache(context, soundId, url)
        }
    }
}
