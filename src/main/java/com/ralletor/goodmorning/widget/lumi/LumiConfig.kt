package com.ralletor.goodmorning.widget.lumi

data class LumiConfig(val lang: String, val name: String?, val showChatbot: Boolean) {
    companion object {
        fun deviceDefault(): LumiConfig = LumiConfig(deviceLanguageTag(), null, true)

        /**
         * The device's language as a two-letter tag; every Chinese locale maps to "zh-cn", and an
         * empty tag falls back to "en".
         */
        fun deviceLanguageTag(): String {
            val raw = java.util.Locale.getDefault().toLanguageTag()
            val lower = raw.lowercase()
            // For example "en-US" gives "en" and "zh-Hant-TW" gives "zh-cn"; other tags keep only
            // their first two characters.
            return if (lower.startsWith("zh")) "zh-cn" else lower.take(2).ifEmpty { "en" }
        }
    }
}
