package com.ralletor.goodmorning.widget.lumi

/** Filters transport garbage: drops empties, obvious server error text and JSON fragments. */
object LumiMessageText {
    /**
     * Returns the trimmed text, or null when nothing worth showing is left.
     */
    fun cleaned(message: String?): String? {
        val value = message?.trim().orEmpty()
        if (value.isEmpty()) return null
        // This drops HTTP error text that came back as a message body.
        if (value.contains("500 Server") || value.contains("Error 40")) return null
        if (looksLikeJson(value)) return null
        return value
    }

    fun looksLikeJson(text: String): Boolean {
        val first = text.trim().firstOrNull() ?: return false
        return first == '{' || first == '['
    }
}
