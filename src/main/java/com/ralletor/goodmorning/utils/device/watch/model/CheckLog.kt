/*
 * Holds one check record and converts it from a React Native ReadableMap or a Wearable DataMap,
 * and out to a DataMap. getDataMap writes the same keys that the DataMap constructor reads, so the
 * two form a round trip.
 */
package com.ralletor.goodmorning.utils.device.watch.model

import com.facebook.react.bridge.ReadableMap
import com.google.android.gms.wearable.DataMap

class CheckLog {
    var id: Int = 0
    var key: String? = null
    var status: String? = null
    var actualDuration: Int? = null
    var timeDiff: Int? = null

    constructor(id: Int, key: String?, status: String?, actualDuration: Int?, timeDiff: Int?) {
        this.id = id
        this.key = key
        this.status = status
        this.actualDuration = actualDuration
        this.timeDiff = timeDiff
    }

    /**
     * A null key or status is written as an empty string, so after a round trip it comes back as
     * "" rather than null. Null durations are left out entirely, so the reader can tell them apart
     * from zero.
     */
    fun getDataMap(): DataMap {
        val data = DataMap()

        data.putInt("id", this.id)
        data.putString("key", this.key ?: "")
        data.putString("status", this.status ?: "")

        if (null != this.actualDuration) {
            data.putInt("actualDuration", this.actualDuration!!)
        }
        if (null != this.timeDiff) {
            data.putInt("timeDiff", this.timeDiff!!)
        }

        return data
    }

    constructor(checkLog: DataMap) {
        this.id = checkLog.getInt("id")
        this.key = checkLog.getString("key")
        this.status = checkLog.getString("status")
        // Whether the key is present, not its value, decides between null and a number. This
        // matches how getDataMap leaves out nulls.
        if (checkLog.containsKey("actualDuration")) {
            this.actualDuration = checkLog.getInt("actualDuration")
        }
        if (checkLog.containsKey("timeDiff")) {
            this.timeDiff = checkLog.getInt("timeDiff")
        }
    }

    constructor(checkLog: ReadableMap) {
        this.id = checkLog.getInt("id")
        this.key = checkLog.getString("key")
        this.status = checkLog.getString("status")

        if (checkLog.hasKey("actualDuration")) {
            this.actualDuration = checkLog.getInt("actualDuration")
        }
        if (checkLog.hasKey("timeDiff")) {
            this.timeDiff = checkLog.getInt("timeDiff")
        }
    }
}
