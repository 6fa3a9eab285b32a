package com.ralletor.goodmorning.utils.device.watch.model

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.google.android.gms.wearable.DataMap

class TimerData {
    var log: TimerLog? = null
    var play: Boolean? = null
    var routineId: String? = null
    var startTime: Long? = null
    var endTime: Long? = null
    var timerSecond: Int? = null
    var leftSecond: Double? = null
    var currentIndex: Int? = null
    /**
     * Starts empty and is only appended to by the constructors, so an absent or null routine key
     * leaves it empty rather than null.
     */
    var routine = ArrayList<Todo>()
    var end: Boolean? = null
    var done: Boolean? = null
    var showElapsedTime: Boolean? = null

    constructor(data: DataMap) {
        // DataMap.getDataMap returns null for a missing key, so log simply stays null without a
        // containsKey check.
        data.getDataMap("log")?.let {
            this.log = TimerLog(it)
        }
        if (data.containsKey("play")) {
            this.play = data.getBoolean("play")
        }
        if (data.containsKey("routineId")) {
            this.routineId = data.getString("routineId")
        }
        if (data.containsKey("startTime")) {
            this.startTime = data.getLong("startTime")
        }
        if (data.containsKey("endTime")) {
            this.endTime = data.getLong("endTime")
        }
        if (data.containsKey("timerSecond")) {
            this.timerSecond = data.getInt("timerSecond")
        }
        if (data.containsKey("leftSecond")) {
            this.leftSecond = data.getDouble("leftSecond")
        }
        if (data.containsKey("currentIndex")) {
            this.currentIndex = data.getInt("currentIndex")
        }
        if (data.containsKey("routine")) {
            // getDataMapArrayList can return null, and the safe call then adds no entries.
            data.getDataMapArrayList("routine")?.forEach { routine ->
                this.routine.add(Todo(routine))
            }
        }
        if (data.containsKey("end")) {
            this.end = data.getBoolean("end")
        }
        if (data.containsKey("done")) {
            this.done = data.getBoolean("done")
        }
        if (data.containsKey("showElapsedTime")) {
            this.showElapsedTime = data.getBoolean("showElapsedTime")
        }
    }

    fun getDataMap(): DataMap {
        val map = DataMap()
        this.log?.let {
            map.putDataMap("log", it.getDataMap())
        }
        this.play?.let {
            map.putBoolean("play", it)
        }
        this.routineId?.let {
            map.putString("routineId", it)
        }
        this.startTime?.let {
            map.putLong("startTime", it)
        }
        this.endTime?.let {
            map.putLong("endTime", it)
        }
        this.timerSecond?.let {
            map.putInt("timerSecond",it)
        }
        this.leftSecond?.let {
            map.putDouble("leftSecond", it)
        }
        this.currentIndex?.let {
            map.putInt("currentIndex", it)
        }
        // Unlike the scalar fields, routine is always written, so an empty list is sent as an
        // empty array and the receiver's containsKey check still succeeds. The loop walks a copy
        // of the list, so changes to the field during it do not affect the iteration.
        val routineArrayList = ArrayList<DataMap>()
        ArrayList(this.routine).forEach { todo ->
            routineArrayList.add(todo.getDataMap())
        }
        map.putDataMapArrayList("routine", routineArrayList)
        this.end?.let {
            map.putBoolean("end", it)
        }
        this.done?.let {
            map.putBoolean("done", it)
        }
        this.showElapsedTime?.let {
            map.putBoolean("showElapsedTime", it)
        }
        return map
    }

    /**
     * Builds the JavaScript-facing map, where Long times go out as doubles because the bridge map
     * has no long type.
     */
    fun getWritableMap(): WritableMap {
        val map = Arguments.createMap()
        this.log?.let {
            map.putMap("log", it.getWritableMap())
        }
        this.play?.let {
            map.putBoolean("play", it)
        }
        this.routineId?.let {
            map.putString("routineId", it)
        }
        this.startTime?.let {
            map.putDouble("startTime", it.toDouble())
        }
        this.endTime?.let {
            map.putDouble("endTime", it.toDouble())
        }
        this.timerSecond?.let {
            map.putInt("timerSecond",it)
        }
        this.leftSecond?.let {
            map.putDouble("leftSecond", it)
        }
        this.currentIndex?.let {
            map.putInt("currentIndex", it)
        }
        // Unlike getDataMap, an empty routine is left out entirely here, so JavaScript sees no
        // routine key rather than an empty array.
        if (this.routine.isNotEmpty()) {
            val routineArr = Arguments.createArray()
            ArrayList(this.routine).forEach { todo ->
                routineArr.pushMap(todo.getWritableMap())
            }
            map.putArray("routine", routineArr)
        }
        this.end?.let {
            map.putBoolean("end", it)
        }
        this.done?.let {
            map.putBoolean("done", it)
        }
        this.showElapsedTime?.let {
            map.putBoolean("showElapsedTime", it)
        }
        return map
    }

    constructor(data: ReadableMap) {
        data.getMap("log")?.let {
            this.log = TimerLog(it)
        }
        if (data.hasKey("play")) {
            this.play = data.getBoolean("play")
        }
        if (data.hasKey("routineId")) {
            this.routineId = data.getString("routineId")
        }
        if (data.hasKey("startTime")) {
            // Bridge numbers arrive as doubles, so the time is truncated toward zero; for example
            // 1700.9 becomes 1700.
            this.startTime = data.getDouble("startTime").toLong()
        }
        if (data.hasKey("endTime")) {
            this.endTime = data.getDouble("endTime").toLong()
        }
        if (data.hasKey("timerSecond")) {
            this.timerSecond = data.getInt("timerSecond")
        }
        if (data.hasKey("leftSecond")) {
            this.leftSecond = data.getDouble("leftSecond")
        }
        if (data.hasKey("currentIndex")) {
            this.currentIndex = data.getInt("currentIndex")
        }
        if (data.hasKey("routine")) {
            val routine = data.getArray("routine")
            routine?.let {
                for (i in 0 until it.size()) {
                    // Null array elements are skipped, so the routine list can end up shorter than
                    // the incoming array.
                    it.getMap(i)?.let { todo ->
                        this.routine.add(Todo(todo))
                    }
                }
            }
        }
        if (data.hasKey("end")) {
            this.end = data.getBoolean("end")
        }
        if (data.hasKey("done")) {
            this.done = data.getBoolean("done")
        }
        if (data.hasKey("showElapsedTime")) {
            this.showElapsedTime = data.getBoolean("showElapsedTime")
        }
    }
}
