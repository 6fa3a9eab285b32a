/*
 * Holds a routine log made of check entries plus optional start and timestamp values. It converts
 * from a ReadableMap or a DataMap, and out to a DataMap. Each check entry is handed to CheckLog
 * for conversion, and getDataMap writes the same keys the DataMap constructor reads.
 */
package com.ralletor.goodmorning.utils.device.watch.model

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.google.android.gms.wearable.DataMap

class RoutineLog(
    var check: ArrayList<CheckLog>,
    var start: Long?,
    var timestamp: Long?,
) {
    fun getDataMap(): DataMap {
        val data = DataMap()

        val checkList = ArrayList<DataMap>()
        ArrayList(this.check).forEach { check ->
            checkList.add(check.getDataMap())
        }
        data.putDataMapArrayList("check", checkList)
        // A null start or timestamp is left out, so the DataMap constructor restores it as null.
        if (null != this.start) {
            data.putLong("start", this.start!!)
        }

        if (null != this.timestamp) {
            data.putLong("timestamp", this.timestamp!!)
        }

        return data
    }

    constructor(log: DataMap) : this(arrayListOf(), null, null) {
        val logList: ArrayList<DataMap>? = log.getDataMapArrayList("check");

        logList?.forEach { log: DataMap ->
            this.check.add(CheckLog(log))
        }

        if (log.containsKey("start")) {
            this.start = log.getLong("start")
        }

        if (log.containsKey("timestamp")) {
            this.timestamp = log.getLong("timestamp")
        }
    }

    /**
     * A null map yields an empty check list with null start and timestamp. Null entries in the
     * check array are skipped.
     */
    constructor(map: ReadableMap?) : this(arrayListOf(), null, null) {
        val check: ReadableArray? = map?.getArray("check")
        if (null != check) {
            for (i in 0..check.size() - 1) {
                val data: ReadableMap? = check.getMap(i)
                if (null != data) {
                    this.check.add(CheckLog(data))
                }
            }
        }
        if (null != map) {
            if (map.hasKey("start")) {
                // Numbers come from the bridge as doubles and are truncated to Long, so 1500.7
                // becomes 1500.
                this.start = map.getDouble("start").toLong()
            }
        }

        if (null != map) {
            if (map.hasKey("timestamp")) {
                this.timestamp = map.getDouble("timestamp").toLong()
            }
        }
    }
}
