/*
 * Converts a task sent from React Native into a DataMap for the wearable data layer, and offers no
 * reverse conversion. Null strings and absent duration, today and canRunTimer keys fall back to
 * defaults, so every key is always written.
 */
package com.ralletor.goodmorning.utils.device.watch.model

import com.facebook.react.bridge.ReadableMap
import com.google.android.gms.wearable.DataMap

class WatchTask {
    var id: String = ""
    var title: String = ""
    var icon: String = ""
    var execType: String = "check"
    var duration: Double = 0.0
    var startLabel: String = ""
    var today: Boolean = true
    var canRunTimer: Boolean = true

    constructor(data: ReadableMap) {
        this.id = data.getString("id") ?: ""
        this.title = data.getString("title") ?: ""
        this.icon = data.getString("icon") ?: ""
        // A null execType defaults to "check", the same value as the field initializer.
        this.execType = data.getString("execType") ?: "check"
        this.duration = if (data.hasKey("duration")) data.getDouble("duration") else 0.0
        this.startLabel = data.getString("startLabel") ?: ""
        // today and canRunTimer default to true when their keys are absent, so a sender that omits
        // them yields true for both.
        this.today = if (data.hasKey("today")) data.getBoolean("today") else true
        this.canRunTimer = if (data.hasKey("canRunTimer")) data.getBoolean("canRunTimer") else true
    }

    fun getDataMap(): DataMap {
        val map = DataMap()
        map.putString("id", this.id)
        map.putString("title", this.title)
        map.putString("icon", this.icon)
        map.putString("execType", this.execType)
        map.putDouble("duration", this.duration)
        map.putString("startLabel", this.startLabel)
        map.putBoolean("today", this.today)
        map.putBoolean("canRunTimer", this.canRunTimer)
        return map
    }
}
