/*
 * Converts a routine snapshot from the React Native JavaScript side into Java objects, then back
 * out as a Wear OS DataMap. The constructor hands each nested map to Routine, RoutineLog or
 * TimerData. getDataMap rebuilds the same shape through the two static helpers, which call each
 * element's own getDataMap.
 */
package com.ralletor.goodmorning;

import android.util.Log;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.google.android.gms.wearable.DataMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class WatchData {
    String request = "";
    ArrayList<Routine> routineList = new ArrayList<>();
    Integer todayIndex = 0;
    HashMap<String, RoutineLog> todayLog = new HashMap<>();
    TimerData timerData = null;

    public WatchData(ReadableMap map) {
        request = map.getString("request");

        ReadableArray routineArray = map.getArray("routineList");
        for (int i = 0; i < routineArray.size(); i++) {
            Routine routine = new Routine(routineArray.getMap(i));
            this.routineList.add(routine);
        }

        ReadableMap logMap = map.getMap("log");
        HashMap<String, Object> hashMap = logMap.toHashMap();
        // Only the key set of the converted HashMap is used; each value is re-read from logMap as
        // a nested map, so every entry under "log" must be an object.
        for (String key : hashMap.keySet()) {
            RoutineLog log = new RoutineLog(logMap.getMap(key));
            this.todayLog.put(key, log);
        }

        todayIndex = map.getInt("todayIndex");

        // The timer is optional; when it is null, timerData stays null and getDataMap leaves the
        // "timer" key out.
        ReadableMap timerMap = map.getMap("timer");
        if (timerMap != null) {
            timerData = new TimerData(timerMap);
        }

        Log.d("WatchData", request);
        Log.d("WatchData", "routineList, " + routineList.toString());
        Log.d("WatchData", "todayLog, " + todayLog.toString());
        Log.d("WatchData", "todayIndex, " + todayIndex);
        if (timerData != null) {
            Log.d("WatchData", "timer, " + timerData.toString());
        }
    }

    /**
     * Routine order is kept, so DataMap positions match the JavaScript array that todayIndex
     * refers to.
     */
    public static ArrayList<DataMap> toDataMapArray(ArrayList<Routine> routineList) {
        ArrayList<DataMap> dataMapArray = new ArrayList<>();
        for (Routine routine : routineList) {
            DataMap dataMap = routine.getDataMap();
            Log.d("toDataMapArray", dataMap.toString());
            dataMapArray.add(dataMap);
        }

        return dataMapArray;
    }

    /**
     * Each log becomes a child DataMap under its own key; for example, logs under "a" and "b" give
     * two children, "a" and "b". An empty map gives an empty DataMap.
     */
    public static DataMap toDataMap(HashMap<String, RoutineLog> hashMap) {
        DataMap dataMap = new DataMap();
        for (Map.Entry<String, RoutineLog> entry : hashMap.entrySet()) {
            String key = entry.getKey();
            RoutineLog log = entry.getValue();
            DataMap logDataMap = log.getDataMap();
            dataMap.putDataMap(key, logDataMap);
        }
        Log.d("dataMap", dataMap.toString());

        return dataMap;
    }

    public DataMap getDataMap() {
        DataMap dataMap = new DataMap();
        dataMap.putString("request", this.request);
        dataMap.putDataMapArrayList("routineList", WatchData.toDataMapArray(this.routineList));
        // The log is written under "todayLog", not the "log" key it was read from, so the
        // receiving side must use this name.
        dataMap.putDataMap("todayLog", WatchData.toDataMap(this.todayLog));
        dataMap.putInt("todayIndex", this.todayIndex);
        if (this.timerData != null) {
            dataMap.putDataMap("timer", this.timerData.getDataMap());
        }

        return dataMap;
    }
}
