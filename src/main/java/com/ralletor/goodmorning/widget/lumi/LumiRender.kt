package com.ralletor.goodmorning.widget.lumi

/** Text to show on the widget and where it came from. */
data class LumiRender(val message: String, val source: LumiMessageSource)
