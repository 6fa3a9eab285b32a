/*
 * Records the outcome of one routine step in a timer log (planned and actual duration, date,
 * position and a skip flag) and converts it to and from the wearable DataMap and React Native's
 * bridge maps. Every field is always written, so a null icon or label becomes an empty string and
 * a null skip becomes false. A third constructor builds an entry directly from values.
 */
package com.ralletor.goodmorning.utils.device.watch.model

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.google.android.gms.wearable.DataMap

class TodoLog {
    var id = 0
    var icon: String? = null
    var duration = 0.0
    var label: String? = null
    var date = 0L
    var actualDuration = 0
    var index = 0
    /**
     * Can be null only on the ReadableMap path, where a missing skip key leaves it unset, because
     * the DataMap constructor always assigns a Boolean.
     */
    var skip: Boolean? = null

    constructor(data: ReadableMap) {
        this.icon = data.getString("icon")
        this.duration = data.getDouble("duration")
        this.label = data.getString("label")
        this.date = data.getDouble("date").toLong()
        this.actualDuration = data.getInt("actualDuration")
        this.index = data.getInt("index")
        this.id = data.getInt("id")
        if (data.hasKey("skip")) {
            this.skip = data.getBoolean("skip")
        }
    }

    constructor(data: DataMap) {
        this.icon = data.getString("icon")
        this.duration = data.getDouble("duration")
        this.label = data.getString("label")
        this.date = data.getLong("date")
        this.actualDuration = data.getInt("actualDuration")
        this.index = data.getInt("index")
        this.id = data.getInt("id")
        // DataMap.getBoolean returns false for a missing key, so skip becomes false rather than
        // null here.
        this.skip = data.getBoolean("skip")
    }

    constructor(
        icon: String?,
        duration: Double,
        label: String?,
        date: Long,
        actualDuration: Int,
        index: Int,
        id: Int,
        skip: Boolean?
    ) {
        this.icon = icon
        this.duration = duration
        this.label = label
        this.date = date
        this.actualDuration = actualDuration
        this.index = index
        this.id = id
        this.skip = skip
    }

    fun getDataMap(): DataMap {
        val map = DataMap()
        map.putString("icon", this.icon ?: "")
        map.putDouble("duration", this.duration)
        map.putString("label", this.label ?: "")
        map.putLong("date", this.date)
        map.putInt("actualDuration", this.actualDuration)
        map.putInt("index", this.index)
        map.putInt("id", this.id)
        map.putBoolean("skip", this.skip ?: false)
        return map
    }

    fun getWritableMap(): WritableMap {
        val map = Arguments.createMap()
        map.putString("icon", this.icon ?: "")
        map.putDouble("duration", this.duration)
        map.putString("label", this.label ?: "")
        map.putDouble("date", this.date.toDouble())
        map.putInt("actualDuration", this.actualDuration)
        map.putInt("index", this.index)
        map.putInt("id", this.id)
        map.putBoolean("skip", this.skip ?: false)
        return map
    }
}
