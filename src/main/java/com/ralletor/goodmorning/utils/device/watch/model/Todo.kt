/*
 * Represents one step of a routine and converts it between the wearable DataMap and React Native's
 * bridge maps, with a matching constructor for reading each one back. Null key and icon are
 * written as empty strings, so a round trip turns null into "". timeMode is left out when null and
 * read back only when present.
 */
package com.ralletor.goodmorning.utils.device.watch.model

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.NoSuchKeyException
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.google.android.gms.wearable.DataMap

class Todo {

    var id: Int = 0
    var key: String? = null
    var duration: Double = 0.0
    var icon: String? = null
    var auto: Boolean = false
    var timeMode: String? = null

    constructor(id: Int, key: String?, duration: Double) {
        this.id = id
        this.key = key
        this.duration = duration
    }

    fun getDataMap(): DataMap {
        val map = DataMap()
        map.putInt("id", this.id)
        map.putString("key", this.key ?: "")
        map.putString("icon", this.icon ?: "")
        map.putDouble("duration", this.duration)
        map.putBoolean("auto", this.auto)
        this.timeMode?.let {
            map.putString("timeMode", it)
        }
        return map
    }

    fun getWritableMap(): WritableMap {
        val map = Arguments.createMap()
        map.putInt("id", this.id)
        map.putString("key", this.key ?: "")
        map.putString("icon", this.icon ?: "")
        map.putDouble("duration", this.duration)
        map.putBoolean("auto", this.auto)
        this.timeMode?.let {
            map.putString("timeMode", it)
        }
        return map
    }

    constructor(todo: DataMap) {
        this.id = todo.getInt("id")
        this.key = todo.getString("key")
        this.icon = todo.getString("icon")
        this.duration = todo.getDouble("duration")
        // The explicit false default means a sender that omits auto still yields false.
        this.auto = todo.getBoolean("auto", false)
        this.timeMode = todo.getString("timeMode")
    }

    constructor(todo: ReadableMap) {
        id = todo.getInt("id")
        this.key = todo.getString("key")
        this.icon = todo.getString("icon")
        this.duration = todo.getDouble("duration")
        // auto keeps its false initial value when the key is missing, and the catch also falls
        // back to false if the lookup throws NoSuchKeyException.
        try {
            if (todo.hasKey("auto")) {
                this.auto = todo.getBoolean("auto")
            }
        } catch (e: NoSuchKeyException) {
            this.auto = false
        }
        // Both checks are needed because the key may be absent or hold an explicit null, and
        // either case leaves timeMode null.
        if (todo.hasKey("timeMode") && todo.isNull("timeMode").not()) {
            this.timeMode = todo.getString("timeMode")
        }

    }
}
