package com.ralletor.goodmorning;

import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.google.android.gms.wearable.DataMap;

import java.util.ArrayList;

class Routine {
  String id;
  String title;
  ArrayList<Todo> routines = new ArrayList<>();
  ArrayList<Integer> weekAlarmStatus = new ArrayList<>();;
  Integer startTime = 0;

  public Routine(ReadableMap routine) {
    this.id = routine.getString("id");
    this.title = routine.getString("title");
    ReadableArray routineArray = routine.getArray("routines");
    for (Integer i = 0; i < routineArray.size(); i++) {
      if (routineArray.getMap(i) != null)
        this.routines.add(new Todo(routineArray.getMap(i)));
    }

    ReadableArray weekAlarmStatus = routine.getArray("weekAlarmStatus");
    for (int i = 0; i < weekAlarmStatus.size(); i++) {
      Boolean status = weekAlarmStatus.getBoolean(i);
      // Booleans are stored as 1 or 0 because getDataMap writes the flags as an integer list.
      this.weekAlarmStatus.add(status == true ? 1 : 0);
    }
    if (routine.hasKey("startTime")) this.startTime = routine.getInt("startTime");
    Log.d("Routine",id+","+title+","+routines.size());
  }

  public Routine(@NonNull DataMap routine) {
    this.id = routine.getString("id");
    this.title = routine.getString("title");
    ArrayList<DataMap> routineArray = routine.getDataMapArrayList("todos");
    if (routineArray == null) return;
    routineArray.forEach(item -> {
      this.routines.add(new Todo(item));
    });
    this.weekAlarmStatus = routine.getIntegerArrayList("weekAlarmStatus");;
    this.startTime = routine.getInt("startTime");
  }

  /**
   * startTime keeps its default of 0 when built this way.
   */
  public Routine(String id, String title, ArrayList<Todo> routines, ArrayList<Integer> weekAlarmStatus) {
    this.id = id;
    this.title = title;
    this.routines = routines;
    this.weekAlarmStatus = weekAlarmStatus;
  }

  public DataMap getDataMap() {
    DataMap dataMap = new DataMap();
    dataMap.putString("id", this.id);
    dataMap.putString("title", this.title);
    ArrayList<DataMap> todosDataMap = new ArrayList<>();
    this.routines.forEach(
            todo -> {
              todosDataMap.add(todo.getDataMap());
            }
    );
    dataMap.putDataMapArrayList("todos", todosDataMap);
    dataMap.putIntegerArrayList("weekAlarmStatus",  this.weekAlarmStatus);
    dataMap.putInt("startTime",  this.startTime);
    return dataMap;
  }
}
