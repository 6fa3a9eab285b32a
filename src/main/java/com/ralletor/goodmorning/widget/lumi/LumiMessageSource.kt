package com.ralletor.goodmorning.widget.lumi

/** Where the shown Lumi message came from. */
enum class LumiMessageSource {
    DISABLED,
    CACHE,
    FALLBACK,
}
