/*
 * Groups the CheckLog entries of one routine run with an optional timestamp. It converts them
 * between the React Native bridge map and a Wear DataMap, handing each entry to CheckLog.
 */
package com.ralletor.goodmorning;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.google.android.gms.wearable.DataMap;

import java.util.ArrayList;

class RoutineLog {
  ArrayList<CheckLog> check = new ArrayList<>();
  Long timestamp;

  public RoutineLog(ReadableMap routineLog) {
    ReadableArray routineArray = routineLog.getArray("check");
    for (Integer i = 0; i < routineArray.size(); i++) {
      if (routineArray.getMap(i) != null)
        this.check.add(new CheckLog(routineArray.getMap(i)));
    }
    // The bridge delivers numbers as doubles, so the timestamp is read as a double and truncated
    // to long.
    if (routineLog.hasKey("timestamp")) this.timestamp = (long) routineLog.getDouble("timestamp");
  }


  public RoutineLog(@NonNull DataMap routineLog) {
    // The DataMap form is expected to contain a "check" list, while the timestamp is optional.
    ArrayList<DataMap> routineArray = routineLog.getDataMapArrayList("check");
    routineArray.forEach(item -> {
      this.check.add(new CheckLog(item));
    });
    if (routineLog.containsKey("timestamp")) this.timestamp = routineLog.getLong("timestamp");
  }

  public RoutineLog(ArrayList<CheckLog> check, Long timestamp) {
    this.check = check;
    this.timestamp = timestamp;
  }

  public DataMap getDataMap() {
    DataMap dataMap = new DataMap();
    ArrayList<DataMap> checkDataMap = new ArrayList<>();
    this.check.forEach(
            todoLog -> {
              checkDataMap.add(todoLog.getDataMap());
            }
    );
    dataMap.putDataMapArrayList("check", checkDataMap);
    // The timestamp is omitted when null, so the DataMap constructor leaves it null too.
    if (this.timestamp != null) dataMap.putLong("timestamp", this.timestamp);
    return dataMap;
  }

}
