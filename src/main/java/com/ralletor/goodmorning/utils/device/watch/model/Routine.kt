package com.ralletor.goodmorning.utils.device.watch.model

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.google.android.gms.wearable.DataMap

class Routine {
    var id: String = ""
    var title: String = ""
    var routines: ArrayList<Todo> = arrayListOf()
    /**
     * When filled from a ReadableMap, each entry is 1 for on and 0 for off. The DataMap path keeps
     * whatever integers were sent.
     */
    var weekAlarmStatus: ArrayList<Int> = arrayListOf()
    /**
     * Both map constructors keep this default when startOption is missing or null.
     */
    var startOption: String = "time"
    var startCondition: String = ""
    var startLocation: String = ""
    var startTime: Int = 0
    var today: Boolean = false
    var period: Period? = null

    /**
     * startOption, startCondition, startLocation, startTime and today keep their field defaults
     * here.
     */
    constructor(id: String?, title: String?, routines: ArrayList<Todo>, weekAlarmStatus: ArrayList<Int>, period: Period?) {
        this.id = id ?: ""
        this.title = title ?: ""
        this.routines = routines
        this.weekAlarmStatus = weekAlarmStatus
        this.period = period
    }

    fun getDataMap(): DataMap {
        val data = DataMap()
        data.putString("id", this.id)
        data.putString("title", this.title)

        val routineArrayList = ArrayList<DataMap>()
        // Iterates over a copy, so the map is built from a snapshot of the list.
        ArrayList(this.routines).forEach { todo ->
            routineArrayList.add(todo.getDataMap())
        }
        data.putDataMapArrayList("todos", routineArrayList)
        data.putIntegerArrayList("weekAlarmStatus", ArrayList(this.weekAlarmStatus))
        data.putInt("startTime", this.startTime)
        data.putString("startOption", this.startOption)
        data.putString("startCondition", this.startCondition)
        data.putString("startLocation", this.startLocation)
        data.putBoolean("today", this.today)
        // Each nullable period field is written only when set, but unit is always written. The
        // DataMap constructor needs unit to be present to rebuild the period.
        if (null != period) {
            val p = DataMap()
            if (null != period!!.type) {
                p.putString("type", period!!.type!!)
            }
            if (null != period!!.startDate) {
                p.putString("startDate", period!!.startDate!!)
            }
            p.putLong("unit", period!!.unit)
            if (null != period!!.weekStatus) {
                p.putIntegerArrayList("weekStatus", ArrayList(period!!.weekStatus!!))
            }
            if (null != period!!.dates) {
                p.putIntegerArrayList("dates", ArrayList(period!!.dates!!))
            }
            data.putDataMap("period", p)
        }

        return data
    }
    constructor(dataMap: DataMap) {
        this.id = dataMap.getString("id") ?: ""
        this.title = dataMap.getString("title") ?: ""

        dataMap.getDataMapArrayList("todos")?.let { list ->
            list.forEach { todo ->
                val todoObj = Todo(todo)
                this.routines.add(todoObj)
            }
        }

        // A missing key yields an empty list instead of null.
        this.weekAlarmStatus = dataMap.getIntegerArrayList("weekAlarmStatus") ?: arrayListOf()

        if (dataMap.containsKey("startTime")) {
            this.startTime = dataMap.getInt("startTime")
        }
        this.startOption = dataMap.getString("startOption") ?: this.startOption
        this.startCondition = dataMap.getString("startCondition") ?: ""
        this.startLocation = dataMap.getString("startLocation") ?: ""

        // Read without a containsKey check; getDataMap always writes this key.
        this.today = dataMap.getBoolean("today")

        val periodMap = dataMap.getDataMap("period");
        if (null != periodMap) {
            val type: String? = periodMap.getString("type")
            val startDate: String? = if (periodMap.containsKey("startDate")) periodMap.getString("startDate") else null
            val unit: Long? = if (periodMap.containsKey("unit")) periodMap.getLong("unit") else null
            val weekStatus: ArrayList<Int>? = if (periodMap.containsKey("weekStatus")) periodMap.getIntegerArrayList("weekStatus") else null
            val dates: ArrayList<Int>? = if (periodMap.containsKey("dates")) periodMap.getIntegerArrayList("dates") else null

            // A period map without unit is dropped, leaving period null. The ReadableMap
            // constructor differs: it defaults unit to 0 and still builds the period.
            if (null != unit) {
                this.period = Period(type, startDate, unit, weekStatus, dates)
            }
        }
    }

    constructor(data: ReadableMap) {
        this.id = data.getString("id") ?: ""
        this.title = data.getString("title") ?: ""

        val routineList: ReadableArray? = data.getArray("routines")
        if (null != routineList) {
            // For an empty array the range is 0..-1, which has no elements, so the loop body never
            // runs.
            for (i in 0..routineList.size() - 1) {
                val routineMap = routineList.getMap(i)
                if (null != routineMap) {
                    this.routines.add(Todo(routineMap))
                }
            }
        }

        if (data.hasKey("weekAlarmStatus")) {
            val weekAlarmStatusList : ReadableArray? = data.getArray("weekAlarmStatus")
            if (null != weekAlarmStatusList) {
                for (i in 0..weekAlarmStatusList.size() - 1) {
                    // An entry becomes 1 only for true; false and null both become 0. For example,
                    // [true, null, false] yields [1, 0, 0].
                    val value: Int = if (weekAlarmStatusList.isNull(i)) {
                        0
                    } else if (weekAlarmStatusList.getBoolean(i)) {
                        1
                    } else {
                        0
                    }

                    this.weekAlarmStatus.add(value)
                }
            }
        }
        if (data.hasKey("startTime")) {
            this.startTime = data.getInt("startTime")
        }
        if (data.hasKey("startOption")) {
            // An explicit null keeps the "time" default rather than clearing it.
            this.startOption = data.getString("startOption") ?: this.startOption
        }
        if (data.hasKey("startCondition")) {
            this.startCondition = data.getString("startCondition") ?: ""
        }
        if (data.hasKey("startLocation")) {
            this.startLocation = data.getString("startLocation") ?: ""
        }
        if (data.hasKey("today")) {
            this.today = data.getBoolean("today")
        }

        if (data.hasKey("period")) {
            val periodMap = data.getMap("period");
            if (null != periodMap) {
                val type: String? = periodMap.getString("type")
                val startDate: String? = if (periodMap.hasKey("startDate")) periodMap.getString("startDate") else {
                    null
                }
                // The bridge exposes numbers as doubles, so the value is truncated toward zero:
                // 7.9 becomes 7. A missing unit becomes 0, so a period is always built whenever
                // the period map is present.
                val unit: Long = if (periodMap.hasKey("unit")) periodMap.getDouble("unit").toLong() else 0L;

                var weekStatus: ArrayList<Int>? = null
                if (periodMap.hasKey("weekStatus")) {
                    // A present weekStatus key is taken to hold a non-null array. Its booleans map
                    // to 1 and 0 the same way as weekAlarmStatus.
                    val weekStatusList: ReadableArray = periodMap.getArray("weekStatus")!!
                    weekStatus = arrayListOf()
                    for (i in 0..weekStatusList.size() - 1) {
                        val value: Int = if (weekStatusList.isNull(i)) {
                            0
                        } else if (weekStatusList.getBoolean(i)) {
                            1
                        } else {
                            0
                        }
                        weekStatus!!.add(value)
                    }
                }

                var dates: ArrayList<Int>? = null
                if (periodMap.hasKey("dates")) {
                    val datesList: ReadableArray = periodMap.getArray("dates")!!
                    dates = arrayListOf()
                    for (i in 0..datesList.size() - 1) {
                        val value: Int = datesList.getInt(i)
                        dates!!.add(value)
                    }
                }

                this.period = Period(type, startDate, unit, weekStatus, dates)
            }
        }
    }
}
