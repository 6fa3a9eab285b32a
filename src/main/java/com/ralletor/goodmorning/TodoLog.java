/*
 * Logs one item of a timer session: icon, duration, label, date, actual duration, index, id and
 * skip flag. It converts these between the React Native bridge map, a Wear DataMap and a bridge
 * WritableMap. All eight keys are read unconditionally on input and always written on output.
 */
package com.ralletor.goodmorning;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.google.android.gms.wearable.DataMap;

class TodoLog {
  String icon;
  Double duration;
  String label;
  /**
   * Held as a long; it crosses the bridge as a double and the DataMap as a long.
   */
  Long date;
  Integer actualDuration;
  Integer index;
  Integer id;
  Boolean skip;

  public TodoLog(String icon, Double duration, String label, Long date, Integer actualDuration, Integer index, Integer id, Boolean skip) {
    this.icon = icon;
    this.duration = duration;
    this.label = label;
    this.date = date;
    this.actualDuration = actualDuration;
    this.index = index;
    this.id = id;
    this.skip = skip;
  }

  public TodoLog (ReadableMap todoLog) {
    this.icon = todoLog.getString("icon");
    this.duration = todoLog.getDouble("duration");
    this.label = todoLog.getString("label");
    // Bridge numbers are doubles, so date is truncated to long; for example 1700.9 becomes 1700.
    this.date = (long) todoLog.getDouble("date");
    this.actualDuration = todoLog.getInt("actualDuration");
    this.index = todoLog.getInt("index");
    this.id = todoLog.getInt("id");
    this.skip = todoLog.getBoolean("skip");
  }

  public TodoLog (@NonNull DataMap todoLog) {
    this.icon = todoLog.getString("icon");
    this.duration = todoLog.getDouble("duration");
    this.label = todoLog.getString("label");
    // getDataMap stores date with putLong, so the raw value is cast to Long.
    this.date = ((Long) todoLog.get("date")).longValue();
    this.actualDuration = todoLog.getInt("actualDuration");
    this.index =  todoLog.getInt("index");
    this.id = todoLog.getInt("id");
    this.skip = todoLog.getBoolean("skip");
  }

  public DataMap getDataMap() {
    DataMap dataMap = new DataMap();
    dataMap.putString("icon", this.icon);
    dataMap.putDouble("duration", this.duration);
    dataMap.putString("label", this.label);
    // duration, date, actualDuration, index, id and skip are unboxed here and in getWritableMap,
    // so each must be non-null.
    dataMap.putLong("date", this.date);
    dataMap.putInt("actualDuration", this.actualDuration);
    dataMap.putInt("index", this.index);
    dataMap.putInt("id", this.id);
    dataMap.putBoolean("skip", this.skip);
    return dataMap;
  }

  public WritableMap getWritableMap() {
    WritableMap dataMap = Arguments.createMap();
    dataMap.putString("icon", this.icon);
    dataMap.putDouble("duration", this.duration);
    dataMap.putString("label", this.label);
    // The date goes back to JavaScript as a double, since the bridge map has no long type.
    dataMap.putDouble("date", this.date);
    dataMap.putInt("actualDuration", this.actualDuration);
    dataMap.putInt("index", this.index);
    dataMap.putInt("id", this.id);
    dataMap.putBoolean("skip", this.skip);
    return dataMap;
  }
}
