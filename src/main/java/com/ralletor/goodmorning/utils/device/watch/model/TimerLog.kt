package com.ralletor.goodmorning.utils.device.watch.model

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.google.android.gms.wearable.DataMap

class TimerLog {
    var start: Long? = null
    var timestamp: Long? = null
    var end: Long? = null
    var routines = ArrayList<TodoLog>()

    fun getDataMap(): DataMap {
        val map = DataMap()
        val routineArrayList = ArrayList<DataMap>()
        ArrayList(this.routines).forEach { todo ->
            routineArrayList.add(todo.getDataMap())
        }
        map.putDataMapArrayList("routines", routineArrayList)
        this.start?.let {
            map.putLong("start", it)
        }
        this.timestamp?.let {
            map.putLong("timestamp", it)
        }
        return map
    }

    fun getWritableMap(): WritableMap {
        val map = Arguments.createMap()
        this.start?.let {
            map.putDouble("start", it.toDouble())
        }
        this.timestamp?.let {
            map.putDouble("timestamp", it.toDouble())
        }
        val routineArray = Arguments.createArray()
        ArrayList(this.routines).forEach { todo ->
            routineArray.pushMap(todo.getWritableMap())
        }
        map.putArray("routines", routineArray)
        return map
    }

    constructor(data: ReadableMap) {
        if (data.hasKey("start")) {
            this.start = data.getDouble("start").toLong()
        }
        if (data.hasKey("timestamp")) {
            this.timestamp = data.getDouble("timestamp").toLong()
        }
        if (data.hasKey("routines")) {
            val routines = data.getArray("routines")
            routines?.let {
                for (i in 0 until  it.size()) {
                    it.getMap(i)?.let { todoLog ->
                        this.routines.add(TodoLog(todoLog))
                    }
                }
            }
        }
    }

    constructor(data: DataMap) {
        if (data.containsKey("start")) {
            this.start = data.getLong("start")
        }
        if (data.containsKey("timestamp")) {
            this.timestamp = data.getLong("timestamp")
        }
        if (data.containsKey("routines")) {
            // A null array from getDataMapArrayList adds nothing, leaving routines empty.
            data.getDataMapArrayList("routines")?.forEach { routine ->
                this.routines.add(TodoLog(routine))
            }
        }
    }
}
