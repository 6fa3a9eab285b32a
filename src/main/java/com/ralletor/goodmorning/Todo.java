/*
 * One item of a routine, holding id, key, icon, duration and an auto flag. It is converted between
 * the React Native bridge map, a Wear DataMap and a bridge WritableMap, all using the same keys.
 */
package com.ralletor.goodmorning;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.google.android.gms.wearable.DataMap;

class Todo {
  Integer id;
  String key;
  Double duration;
  String icon;
  /**
   * Defaults to false, so a map without "auto" yields a non-auto item.
   */
  Boolean auto = false;

  public Todo(ReadableMap todo) {
    id = todo.getInt("id");
    key = todo.getString("key");
    icon = todo.getString("icon");
    duration = todo.getDouble("duration");
    if (todo.hasKey("auto")) auto = todo.getBoolean("auto");
  }


  public Todo(@NonNull DataMap todo) {
    this.id = todo.getInt("id");
    this.key = todo.getString("key");
    this.icon = todo.getString("icon");
    this.duration = todo.getDouble("duration");
    // Falls back to false when the key is absent, matching the bridge constructor.
    this.auto = todo.getBoolean("auto", false);
  }

  /**
   * Leaves icon null and auto false.
   */
  public Todo(Integer id, String key, Double duration) {
    this.id = id;
    this.key = key;
    this.duration = duration;
  }

  @NonNull
  public DataMap getDataMap() {
    DataMap dataMap = new DataMap();
    dataMap.putInt("id", this.id);
    dataMap.putString("key", this.key);
    dataMap.putString("icon", this.icon);
    dataMap.putDouble("duration", this.duration);
    // Every key is written, so the DataMap constructor finds all of them.
    dataMap.putBoolean("auto", this.auto);
    return dataMap;
  }

  public WritableMap getWritableMap() {
    WritableMap writableMap = Arguments.createMap();
    writableMap.putInt("id", this.id);
    writableMap.putString("key", this.key);
    writableMap.putString("icon", this.icon);
    writableMap.putDouble("duration", this.duration);
    writableMap.putBoolean("auto", this.auto);
    return writableMap;
  }
}
