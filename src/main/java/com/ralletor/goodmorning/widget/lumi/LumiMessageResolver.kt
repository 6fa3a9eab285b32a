package com.ralletor.goodmorning.widget.lumi

import android.content.Context
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Resolves the greeting shown on the LUMI chatbot widget, rotating per quarter hour.
 *
 * [refreshIfNeeded] is the network step; widget rendering itself never fetches.
 *
 * [resolveCached] is the sync render — safe to call while building the widget,
 * zero I/O beyond a single config and cache read.
 */
object LumiMessageResolver {

    /** Deterministic hourly offset so cycle order varies over time without randomness. */
    private fun rotationOffset(nowMs: Long, entryCount: Int): Int {
        // Zero or negative counts return 0 so the modulo below never divides by zero.
        if (entryCount <= 0) return 0
        val cal = Calendar.getInstance().apply { timeInMillis = nowMs }
        // The day count uses UTC days while the hour is local, so the index steps once per local
        // hour. Example: day 20000, hour 7, 12 entries gives (480000 + 7) % 12 = 7.
        val daysSinceEpoch = (nowMs / TimeUnit.DAYS.toMillis(1)).toInt()
        val hour = cal.get(Calendar.HOUR_OF_DAY)
        return ((daysSinceEpoch.toLong() * 24 + hour) % entryCount).toInt()
    }

    private fun slotOf(quarterHourMs: Long, batch: LumiBatch?): Int {
        // -1 means no batch, so callers treat it as "no usable slot".
        val anchor = batch?.anchorMs ?: return -1
        // Counts whole intervals since the batch anchor. Slot 0 is the quarter hour when the batch
        // was fetched.
        return ((quarterHourMs - anchor) / LumiConst.ENTRY_INTERVAL_MS).toInt()
    }

    /** device local time-of-day floored down to the nearest quarter hour (seconds zeroed), epoch ms */
    fun floorToQuarterHour(nowMs: Long): Long {
        val cal = Calendar.getInstance().apply { timeInMillis = nowMs }
        val secondsInDay = cal.get(Calendar.HOUR_OF_DAY) * 3600 +
            cal.get(Calendar.MINUTE) * 60 +
            cal.get(Calendar.SECOND)
        val intervalSeconds = (LumiConst.ENTRY_INTERVAL_MS / 1000).toInt()
        // Example with a 900-second interval: 07:38:20 is 27500 s, and 27500 % 900 = 500, so it
        // floors to 27000 s (07:30:00).
        val flooredSeconds = secondsInDay - (secondsInDay % intervalSeconds)
        // Rebuilds the time from local midnight so that seconds and milliseconds are dropped.
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis + flooredSeconds * 1000L
    }

    /** device local time-of-day, minutes since 00:00 (0..1439) */
    fun minutesOfDay(nowMs: Long): Int {
        val cal = Calendar.getInstance().apply { timeInMillis = nowMs }
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
    }

    /**
     * Fetches a 12-message batch and caches it when: nothing usable is cached, the language
     * changed, the current slot lies outside the cached batch, or the cache is past TTL — unless a
     * previous attempt is still within RETRY_INTERVAL_MS. A fresh cache whose last fetch failed
     * (1 or 2 failures) is retried once the interval has passed. Returns true when the cache was
     * replaced so callers know to re-render. Suspends on the network fetch.
     */
    suspend fun refreshIfNeeded(context: Context): Boolean {
        val config = LumiSharedStore.readConfig(context)
        if (!config.showChatbot) return false

        val nowMs = System.currentTimeMillis()
        val currentQuarterHourMs = floorToQuarterHour(nowMs)
        val cached = LumiSharedStore.readCache(context)
        val hasUsableCache = cached != null && cached.lang == config.lang && cached.messages.isNotEmpty()
        val currentSlot = slotOf(currentQuarterHourMs, cached)
        // True when the current slot falls inside the 12-message batch (slots 0..11). It is never
        // true without usable cache, and it is false for slot -1.
        val cacheCoversSlot = hasUsableCache && currentSlot in 0..<12
        val cacheFresh = cached != null &&
            nowMs - cached.fetchedAt <= LumiConst.CACHE_TTL_MS
        val retryBackoffActive = cached != null &&
            (nowMs - cached.lastAttemptAt) < LumiConst.RETRY_INTERVAL_MS

        // A refresh is needed when the slot runs past the batch or the TTL has expired, even if
        // the messages are still readable.
        val needsRefresh = !cacheCoversSlot || !cacheFresh
        // The retry stops after the third failure in a row. A fresh cache that covers the slot is
        // then kept until it needs a refresh anyway.
        val partialRetry = cached != null && hasUsableCache && !needsRefresh &&
            !retryBackoffActive && cached.failCount in 1..2
        if ((!needsRefresh || retryBackoffActive) && !partialRetry) return false

        val batch = LumiMessageService.fetchBatch(
            config,
            count = 12,
            minutesOfDay = minutesOfDay(currentQuarterHourMs),
        )
        // A successful fetch resets failCount to 0 and moves the anchor to this quarter hour, so
        // the slot count starts again at 0.
        if (!batch.isNullOrEmpty()) {
            LumiSharedStore.writeCache(
                context,
                LumiBatch(batch, nowMs, config.lang, 0, currentQuarterHourMs, nowMs)
            )
            return true
        }
        // On failure the old messages are kept and only the failure count and attempt time change.
        // With no cache, an empty batch with fetchedAt 0 records the failure.
        val updated = cached?.copy(
            failCount = cached.failCount + 1,
            lastAttemptAt = nowMs,
        ) ?: LumiBatch(emptyList(), 0L, config.lang, 1, currentQuarterHourMs, nowMs)
        LumiSharedStore.writeCache(context, updated)
        return false
    }

    /**
     * Sync read — cache only, never fetches. On a miss this shows a localized fallback sentence.
     */
    fun resolveCached(context: Context): LumiRender {
        val config = LumiSharedStore.readConfig(context)
        if (!config.showChatbot) {
            return LumiRender(LumiLocalization.offMessage(context, config.lang), LumiMessageSource.DISABLED)
        }
        val nowMs = System.currentTimeMillis()
        val quarterHourMs = floorToQuarterHour(nowMs)
        val cached = LumiSharedStore.readCache(context)
        val usable = cached != null && cached.lang == config.lang && cached.messages.isNotEmpty()
        val slot = slotOf(quarterHourMs, cached)

        if (usable && cached != null && slot >= 0) {
            val count = cached.messages.size
            // Messages are shown in batch order only inside the batch window and while no fetch
            // has failed. Otherwise an hourly offset reshuffles them.
            val offset = if (slot < 12 && cached.failCount <= 0) {
                0
            } else {
                rotationOffset(nowMs, count)
            }
            // The modulo wraps slots past the message count. Example: 12 messages, slot 14, offset
            // 7 gives 21 % 12 = 9.
            val index = (slot + offset) % count
            return LumiRender(cached.messages[index], LumiMessageSource.CACHE)
        }

        val fallback = LumiLocalization.fallbackSentences(context, config.lang)
        // This relies on fallbackSentences being non-empty, otherwise the modulo divides by zero.
        val basePosition = ((quarterHourMs / LumiConst.ENTRY_INTERVAL_MS) % fallback.size).toInt()
        val fallbackIndex = (basePosition + rotationOffset(nowMs, fallback.size)) % fallback.size
        return LumiRender(fallback[fallbackIndex], LumiMessageSource.FALLBACK)
    }

}
