/*
 * Holds one checked item of a routine log and converts it between the React Native bridge map and
 * a Wear DataMap. The bridge constructor and the DataMap constructor read the same keys.
 * getDataMap writes those keys back, so a CheckLog can be rebuilt on the other side.
 */
package com.ralletor.goodmorning;

import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReadableMap;
import com.google.android.gms.wearable.DataMap;

class CheckLog {
  String key;
  String status;
  Integer id;
  Integer actualDuration = null;
  Integer timeDiff = null;

  /**
   * id, key and status are read unconditionally; actualDuration and timeDiff stay null when their
   * keys are absent.
   */
  public CheckLog(@NonNull ReadableMap readableMap) {
    Log.d("CheckLog",readableMap.toString());
    this.id = readableMap.getInt("id");
    this.key = readableMap.getString("key");
    this.status = readableMap.getString("status");
    if (readableMap.hasKey("actualDuration")) this.actualDuration = readableMap.getInt("actualDuration");
    if (readableMap.hasKey("timeDiff")) this.timeDiff = readableMap.getInt("timeDiff");
  }

  public CheckLog(@NonNull DataMap dataMap) {
    this.id = dataMap.getInt("id");
    this.key = dataMap.getString("key");
    this.status = dataMap.getString("status");
    if (dataMap.containsKey("actualDuration")) this.actualDuration = dataMap.getInt("actualDuration");
    if (dataMap.containsKey("timeDiff")) this.timeDiff = dataMap.getInt("timeDiff");
  }

  public CheckLog(Integer id, String key, String status, Integer actualDuration, Integer timeDiff) {
    this.id = id;
    this.key = key;
    this.status = status;
    this.actualDuration = actualDuration;
    this.timeDiff = timeDiff;
  }

  /**
   * Optional fields are written only when non-null, so a missing value stays missing after a round
   * trip through the DataMap constructor.
   */
  public DataMap getDataMap() {
    DataMap dataMap = new DataMap();
    dataMap.putInt("id", this.id);
    dataMap.putString("key", this.key);
    dataMap.putString("status", this.status);
    if (this.actualDuration != null) dataMap.putInt("actualDuration", this.actualDuration);
    if (this.timeDiff != null) dataMap.putInt("timeDiff", this.timeDiff);
    return dataMap;
  }

}
