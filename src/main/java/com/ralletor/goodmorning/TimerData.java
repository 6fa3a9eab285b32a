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

class TimerData {
  /**
   * Null when the incoming map has no "log" entry; then no "log" key is written on output.
   */
  TimerLog log = null;
  Boolean play;
  String routineId;
  Long startTime;
  Integer timerSecond;
  Double leftSecond;
  ArrayList<Todo> routine;
  Integer currentIndex;
  Boolean end = null;
  Boolean done = null;

  public TimerData(ReadableMap timerData) {
    // Initialised first so the list is non-null even when the "routine" key is absent, which
    // getDataMap relies on.
    routine = new ArrayList<>();
    ReadableMap logData = timerData.getMap("log");
    if (logData != null) {
      this.log = new TimerLog(logData);
    }

    if (timerData.hasKey("play")) this.play = timerData.getBoolean("play");
    if (timerData.hasKey("routineId")) this.routineId = timerData.getString("routineId");
    // The start time arrives as a double across the bridge and is truncated to long; for example
    // 1500.9 becomes 1500.
    if (timerData.hasKey("startTime")) this.startTime = (long) timerData.getDouble("startTime");
    if (timerData.hasKey("timerSecond")) this.timerSecond = timerData.getInt("timerSecond");
    if (timerData.hasKey("leftSecond")) this.leftSecond = timerData.getDouble("leftSecond");
    if (timerData.hasKey("currentIndex")) this.currentIndex = timerData.getInt("currentIndex");

    if (timerData.hasKey("routine")) {
      ReadableArray routines = timerData.getArray("routine");
      int n = routines.size();
      // Null array entries are skipped.
      for (Integer i = 0; i < n; i++) {
        if (routines.getMap(i) != null) this.routine.add(new Todo(routines.getMap(i)));
      }
    }

    if (timerData.hasKey("end")) this.end = timerData.getBoolean("end");
    if (timerData.hasKey("done")) this.done = timerData.getBoolean("done");

  }

  /**
   * Mirrors the bridge constructor key for key, reading the same optional fields with containsKey
   * checks.
   */
  public TimerData(@NonNull DataMap timerData) {
    routine = new ArrayList<>();
    DataMap logData = timerData.getDataMap("log");
    if (logData != null) {
      this.log = new TimerLog(logData);
    }

    if (timerData.containsKey("play")) this.play = timerData.getBoolean("play");
    if (timerData.containsKey("routineId")) this.routineId = timerData.getString("routineId");
    // getDataMap stores startTime with putLong, so the raw value is cast to Long.
    if (timerData.containsKey("startTime")) this.startTime = ((Long) timerData.get("startTime")).longValue();
    if (timerData.containsKey("timerSecond")) this.timerSecond = timerData.getInt("timerSecond");
    if (timerData.containsKey("leftSecond")) this.leftSecond = timerData.getDouble("leftSecond");
    if (timerData.containsKey("currentIndex")) this.currentIndex = timerData.getInt("currentIndex");

    if (timerData.containsKey("routine")) {
      ArrayList<DataMap> routines = timerData.getDataMapArrayList("routine");
      int n = routines.size();
      for (Integer i = 0; i < n; i++) {
        if (routines.get(i) != null) this.routine.add(new Todo(routines.get(i)));
      }
    }

    if (timerData.containsKey("end")) this.end = timerData.getBoolean("end");
    if (timerData.containsKey("done")) this.done = timerData.getBoolean("done");
  }

  @NonNull
  public WritableMap getWritableMap() {
    WritableMap timerData = Arguments.createMap();
    Log.d("TimerData",String.valueOf(this.log));
    if (this.log != null) timerData.putMap("log", this.log.getWritableMap());
    if (this.play != null) timerData.putBoolean("play", this.play);
    if (this.routineId != null) timerData.putString("routineId", this.routineId);
    // The bridge map has no long type, so startTime goes back as a double, which holds whole
    // numbers up to 2^53 exactly.
    if (this.startTime != null) timerData.putDouble("startTime", this.startTime);
    if (this.timerSecond != null) timerData.putInt("timerSecond", this.timerSecond);
    if (this.leftSecond != null) timerData.putDouble("leftSecond", this.leftSecond);
    if (this.currentIndex != null) timerData.putInt("currentIndex", this.currentIndex);
    if (this.routine != null) {
      WritableArray writableArray = Arguments.createArray();
      this.routine.forEach(
              todo -> writableArray.pushMap(todo.getWritableMap())
      );
      timerData.putArray("routine", writableArray);
    }
    if (this.end != null) timerData.putBoolean("end", this.end);
    if (this.done != null) timerData.putBoolean("done", this.done);
    return timerData;
  }

  @NonNull
  public DataMap getDataMap() {
    DataMap timerData = new DataMap();
    if (this.log != null) timerData.putDataMap("log", this.log.getDataMap());
    if (this.play != null) timerData.putBoolean("play", this.play);
    if (this.routineId != null) timerData.putString("routineId", this.routineId);
    if (this.startTime != null) timerData.putLong("startTime", this.startTime);
    if (this.timerSecond != null) timerData.putInt("timerSecond", this.timerSecond);
    if (this.leftSecond != null) timerData.putDouble("leftSecond", this.leftSecond);
    if (this.currentIndex != null) timerData.putInt("currentIndex", this.currentIndex);
    ArrayList<DataMap> todos = new ArrayList<>();
    this.routine.forEach(
            todo -> todos.add(todo.getDataMap())
    );
    timerData.putDataMapArrayList("routine", todos);
    if (this.end != null) timerData.putBoolean("end", this.end);
    if (this.done != null) timerData.putBoolean("done", this.done);
    return timerData;
  }
}
