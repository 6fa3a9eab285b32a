package com.ralletor.goodmorning;

import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.google.android.gms.wearable.DataMap;

import java.util.ArrayList;

class TimerLog {
  ArrayList<TodoLog> routines = new ArrayList<>();
  Long start;
  Long timestamp;
  Long end = null;

  public TimerLog(ReadableMap readableMap) {
    // Bridge numbers are doubles, so start and timestamp are truncated to long; each is optional
    // here.
    if (readableMap.hasKey("start")) this.start = (long) readableMap.getDouble("start");
    if (readableMap.hasKey("timestamp")) this.timestamp = (long)  readableMap.getDouble("timestamp");
    if (readableMap.hasKey("routines")) {
      ReadableArray routines = readableMap.getArray("routines");
      int n = routines.size();
      // Null entries are skipped, and a missing "routines" key leaves the list empty.
      for (Integer i = 0; i < n; i++) {
        if (routines.getMap(i) != null) this.routines.add(new TodoLog(routines.getMap(i)));
      }
    }
  }

  public TimerLog(@NonNull DataMap dataMap) {
    // Unlike the bridge constructor, the DataMap form must carry "start", stored as a long by
    // getDataMap; timestamp and routines stay optional.
    this.start = ((Long) dataMap.get("start")).longValue();
    if (dataMap.containsKey("timestamp"))
      this.timestamp = ((Long) dataMap.get("timestamp")).longValue();
    if (dataMap.containsKey("routines")) {
      ArrayList<DataMap> routines = dataMap.getDataMapArrayList("routines");
      int n = routines.size();
      for (Integer i = 0; i < n; i++) {
        if (routines.get(i) != null) this.routines.add(new TodoLog(routines.get(i)));
      }
    }
  }

  /**
   * Always writes "routines", as an empty list when there are no entries, and adds start and
   * timestamp only when set.
   */
  public DataMap getDataMap() {
    DataMap dataMap = new DataMap();
    ArrayList<DataMap> todosDataMap = new ArrayList<>();
    this.routines.forEach(
            todoLog -> {
              todosDataMap.add(todoLog.getDataMap());
            }
    );
    dataMap.putDataMapArrayList("routines", todosDataMap);
    if (this.start != null ) dataMap.putLong("start",this.start);
    if (this.timestamp != null) dataMap.putLong("timestamp", this.timestamp);
    return dataMap;
  }

  public WritableMap getWritableMap() {
    WritableMap dataMap = Arguments.createMap();
    Log.d("TimerLog" , "getWritableMap " + this.start + this.timestamp);
    // start and timestamp are written only when set.
    if (this.start != null) dataMap.putDouble("start",this.start);
    if (this.timestamp != null) dataMap.putDouble("timestamp", this.timestamp);
    WritableArray todosDataMap = Arguments.createArray();
    this.routines.forEach(
            todoLog -> {
              todosDataMap.pushMap(todoLog.getWritableMap());
            }
    );
    dataMap.putArray("routines", todosDataMap);
    return dataMap;
  }
}
