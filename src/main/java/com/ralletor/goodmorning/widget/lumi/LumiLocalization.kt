package com.ralletor.goodmorning.widget.lumi

import android.content.Context
import com.ralletor.goodmorning.R

object LumiLocalization {

    /**
     * Resources localized for [lang], or the context's own resources when [lang] is blank.
     */
    private fun resourcesFor(context: Context, lang: String): android.content.res.Resources {
        val locale = toLocale(lang) ?: return context.resources
        // Copy the configuration so that setting the locale leaves the caller's context resources
        // unchanged.
        val config = android.content.res.Configuration(context.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config).resources
    }

    private fun toLocale(lang: String): java.util.Locale? {
        val tag = lang.trim().lowercase()
        if (tag.isEmpty()) return null
        return when {
            // Every Chinese tag, including traditional ones like "zh-tw", resolves to Simplified
            // Chinese, matching the "zh-cn" tag from deviceLanguageTag.
            tag.startsWith("zh") -> java.util.Locale.SIMPLIFIED_CHINESE
            else -> java.util.Locale(tag)
        }
    }

    /**
     * The offline fallback lines for [lang]. If the resource array is missing or has no non-blank
     * entries, a single sample line is returned instead.
     */
    fun fallbackSentences(context: Context, lang: String): List<String> {
        val res = resourcesFor(context, lang)
        // Entries are trimmed before the emptiness check, so whitespace-only lines are dropped
        // rather than shown.
        return runCatching { res.getStringArray(R.array.widget_lumi_fallback) }.getOrNull()
            ?.map { it.trim() }?.filter { it.isNotEmpty() }
            .orEmpty()
            .ifEmpty { listOf(sample(context, lang)) }
    }

    fun offMessage(context: Context, lang: String): String =
        resourcesFor(context, lang).getString(R.string.widget_lumi_off)

    fun sample(context: Context, lang: String): String =
        resourcesFor(context, lang).getString(R.string.widget_lumi_sample)
}
