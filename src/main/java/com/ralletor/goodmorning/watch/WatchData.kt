/*
 * Holds the watch-facing state parsed from a React Native ReadableMap and turns it into a Wearable
 * DataMap. The init block reads each known key and leaves the field defaults when a key is absent.
 * getDataMap writes the fields back under DataMap keys, and the companion helpers convert each
 * collection element through its own getDataMap, iterating over a copy of the collection.
 */
package com.ralletor.goodmorning.watch

import com.ralletor.goodmorning.utils.device.watch.model.Routine
import com.ralletor.goodmorning.utils.device.watch.model.RoutineLog
import com.ralletor.goodmorning.utils.device.watch.model.TimerData
import com.ralletor.goodmorning.utils.device.watch.model.WatchTask
import com.facebook.react.bridge.ReadableMap
import com.google.android.gms.wearable.DataMap

class WatchData(data: ReadableMap) {
  var request = ""
  var routineList: ArrayList<Routine> = ArrayList()
  var taskList: ArrayList<WatchTask> = ArrayList()
  var taskDone: HashMap<String, Boolean> = HashMap()
  var todayLog: HashMap<String, RoutineLog> = HashMap()
  /**
   * Kept at 180 unless the input map has a dayEndingTime key.
   */
  var dayEndingTime: Int = 180
  var todayIndex: Int = 0
  var timestamp: Long = 0
  var timerData: TimerData? = null
  var watchLog: String? = null
  var showElapsedTime: Boolean? = null
  
  companion object {
    fun toBooleanDataMap(hashMap: HashMap<String, Boolean>): DataMap {
      val dataMap = DataMap()
      // The loop runs over a shallow copy rather than the caller's map, so it does not see changes
      // made to that map after the copy is taken.
      val copy = HashMap(hashMap)
      for ((key, value) in copy) {
        dataMap.putBoolean(key, value)
      }
      return dataMap
    }
    
    fun toDataMap(hashMap: HashMap<String, RoutineLog>): DataMap {
      val dataMap = DataMap()
      val copy = HashMap(hashMap)
      for ((key, value) in copy) {
        dataMap.putDataMap(key, value.getDataMap())
      }
      return dataMap
    }
    
    fun toDataMapArray(routineList: ArrayList<Routine>): ArrayList<DataMap> {
      val array = ArrayList<DataMap>()
      val copy = ArrayList(routineList)
      for (routine in copy) {
        val data = routine.getDataMap()
        array.add(data)
      }
      return array
    }

    fun toTaskDataMapArray(taskList: ArrayList<WatchTask>): ArrayList<DataMap> {
      val array = ArrayList<DataMap>()
      val copy = ArrayList(taskList)
      for (task in copy) {
        array.add(task.getDataMap())
      }
      return array
    }
  }
  
  fun getDataMap(): DataMap {
    val dataMap = DataMap()
    dataMap.putString("request", request)
    // Lists and maps are always written, even when empty, so the receiver gets these keys on every
    // send.
    dataMap.putDataMapArrayList("routineList", toDataMapArray(routineList))
    dataMap.putDataMapArrayList("taskList", toTaskDataMapArray(taskList))
    dataMap.putDataMap("taskDone", toBooleanDataMap(taskDone))
    dataMap.putDataMap("todayLog", toDataMap(todayLog))
    dataMap.putInt("todayIndex", todayIndex)
    dataMap.putInt("dayEndingTime", dayEndingTime)
    dataMap.putLong("timestamp", timestamp)
    // timer and showElapsedTime are written only when non-null, and watchLog is never written
    // here, so a receiver must treat those keys as optional.
    timerData?.let {
      dataMap.putDataMap("timer", it.getDataMap())
    }
    showElapsedTime?.let {
      dataMap.putBoolean("showElapsedTime", it)
    }
    return dataMap
  }
  
  init {
    request = data.getString("request") ?: ""
    
    // Parse routineList array
    data.getArray("routineList")?.let { array ->
      val size = array.size()
      for (i in 0 until size) {
        // Null entries in the array are skipped, so routineList can be shorter than the input
        // array.
        array.getMap(i)?.let { map ->
          val routine = Routine(map)
          routineList.add(routine)
        }
      }
    }
    
    val taskArray = data.getArray("taskList")
    taskArray?.let {
      for (i in 0 until it.size()) {
        val taskData = it.getMap(i)
        taskData?.let { map -> taskList.add(WatchTask(map)) }
      }
    }
    
    data.getMap("taskDone")?.let { map ->
      val iterator = map.keySetIterator()
      while (iterator.hasNextKey()) {
        val key = iterator.nextKey()
        taskDone[key] = map.getBoolean(key)
      }
    }
    
    // Parse log map
    data.getMap("log")?.let { map ->
      val hashMap = map.toHashMap()
      val keys = hashMap.keys
      for (key in keys) {
        map.getMap(key)?.let { logMap ->
          todayLog[key] = RoutineLog(logMap)
        }
      }
    }
    
    // Parse todayIndex, dayEndingTime, and timestamp
    if (data.hasKey("todayIndex")) {
      todayIndex = data.getInt("todayIndex")
    }
    if (data.hasKey("dayEndingTime")) {
      dayEndingTime = data.getInt("dayEndingTime")
    }
    if (data.hasKey("timestamp")) {
      // Numbers arrive from RN as doubles; toLong truncates any fraction, so 1700000000000.9
      // becomes 1700000000000.
      timestamp = data.getDouble("timestamp").toLong()
    }
    
    // Parse timer data
    val timerMap = data.getMap("timer")
    if (timerMap != null) {
      timerData = TimerData(timerMap)
    }
    
    // Parse watchLog data
    if (data.hasKey("watchLog")) {
      watchLog = data.getString("watchLog")
    }
    
    // Parse showElapsedTime data
    if (data.hasKey("showElapsedTime")) {
      // Left null when the key is absent, which keeps showElapsedTime out of the DataMap built by
      // getDataMap.
      showElapsedTime = data.getBoolean("showElapsedTime")
    }
  }
}
