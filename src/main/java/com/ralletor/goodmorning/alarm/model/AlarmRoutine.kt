/*
 * Models one alarm routine built either from a stored JSONObject or from a React Native
 * ReadableMap, and fills in the bundled default sound when neither a sound id nor a URL is usable.
 * Both constructors record a jsonString snapshot that includes the normalized alarmSoundUrl and
 * alarmSoundId. start broadcasts START_ROUTINE to AlarmReceiver, and getPendingIntent builds the
 * SHOW_ALARM_ACTIVITY broadcast keyed by pendingIntentId. The calendar and pendingIntent fields
 * are transient, so Java serialization leaves them out.
 */
package com.ralletor.goodmorning.alarm.model

import android.app.PendingIntent
import android.content.Context
import com.ralletor.goodmorning.alarm.AlarmReceiver
import com.facebook.react.bridge.ReadableMap
import java.io.Serializable
import java.util.Calendar
import org.json.JSONObject

class AlarmRoutine: Serializable {
    var id: String? = null
    var title: String? = null
    private var startTimeInMinutes: Int? = null
    var durationInMinutes: Int? = 0
    var alarmSoundId: String? = "alarm-sound-joy" // Bundled default
    var alarmSoundUrl: String? = "https://media.example/audio/alarmsound_joy.mp3"
    var hasCountUp: Boolean = false

    var pendingIntentId: Int = 0

    var hour: Int = 0
    var minute: Int = 0
    var dayOfWeek: Int = 0
    var timeInMillis: Long = 0

    @Transient
    var calendar: Calendar? = null

    @Transient
    var pendingIntent: PendingIntent? = null

    var jsonString: String = ""

    fun start(context: Context) {
        val intent = AlarmReceiver.intent(context)
        intent.action = "START_ROUTINE"
        // The id extra is added only when id is set, so a receiver can get this broadcast without
        // it.
        this.id?.let {
            intent.putExtra("id", it)
        }
        context.sendBroadcast(intent)
    }

    /**
     * getString, getInt and getLong throw JSONException for a missing key, so only hasCountUp, the
     * sound fields and upcomingAlarmTimes are optional here; startTimeInMinutes is never set on
     * this path and stays null.
     */
    constructor(routine: JSONObject) {
        id = routine.getString("id")
        title = routine.getString("title")
        durationInMinutes = routine.getInt("duration")
        hasCountUp = routine.optBoolean("hasCountUp", false)

        dayOfWeek = routine.getInt("dayOfWeek")
        hour = routine.getInt("hour")
        minute = routine.getInt("minute")
        timeInMillis = routine.getLong("timeInMillis")
        pendingIntentId = routine.getInt("pendingIntentId")

        // Handle audio URL
        val audioUrl = routine.optString("alarmSoundUrl")
        alarmSoundUrl = if (audioUrl.isNullOrEmpty()) {
            "https://media.example/audio/alarmsound_joy.mp3"
        } else {
            routine.optString("alarmSoundUrl")
        }
        // For example, input without alarmSoundId and with an empty alarmSoundUrl gets the default
        // URL, and the check below then sets the default id; a custom URL with no id leaves the id
        // null.
        alarmSoundId = if (routine.has("alarmSoundId")) {
            routine.optString("alarmSoundId").takeIf { it.isNotEmpty() }
        } else {
            null
        }
        if (alarmSoundId.isNullOrEmpty() && alarmSoundUrl == "https://media.example/audio/alarmsound_joy.mp3") {
            alarmSoundId = "alarm-sound-joy"
        }

        // Serialize routine to JSON string
        val tmpJSONObject = JSONObject()
        tmpJSONObject.put("id", id)
        tmpJSONObject.put("title", title)
        tmpJSONObject.put("duration", durationInMinutes)
        tmpJSONObject.put("hasCountUp", hasCountUp)
        tmpJSONObject.put("dayOfWeek", dayOfWeek)
        tmpJSONObject.put("hour", hour)
        tmpJSONObject.put("minute", minute)
        tmpJSONObject.put("timeInMillis", timeInMillis)
        tmpJSONObject.put("pendingIntentId", pendingIntentId)

        tmpJSONObject.put("alarmSoundUrl", alarmSoundUrl)
        // In org.json, putting a null value removes the key, so a null alarmSoundId leaves no
        // alarmSoundId entry in jsonString.
        tmpJSONObject.put("alarmSoundId", alarmSoundId)

        // Include upcomingAlarmTimes if available (JSONArray part)
        val upcomingAlarmTimes = routine.optJSONArray("upcomingAlarmTimes")
        if (upcomingAlarmTimes != null) {
            tmpJSONObject.put("upcomingAlarmTimes", upcomingAlarmTimes)
        }

        this.jsonString = tmpJSONObject.toString()
    }

    /**
     * Returns initialValue for null or empty input, so the ReadableMap constructor stores an empty
     * id rather than null.
     */
    fun nullCheck(value: String?, initialValue: String): String {
        if (value.isNullOrEmpty()) {
            return initialValue
        } else return value
    }

    constructor(routine: ReadableMap) {
        id = nullCheck(routine.getString("id"), "")
        title = routine.getString("title")
        startTimeInMinutes = routine.getInt("startTime")
        durationInMinutes = routine.getInt("duration")
        hasCountUp = routine.hasKey("hasCountUp") && !routine.isNull("hasCountUp") && routine.getBoolean("hasCountUp")

        hour = routine.getInt("hour")
        minute = routine.getInt("minute")
        dayOfWeek = routine.getInt("dayOfWeek")
        // Numbers from the bridge are read as doubles and truncated to Long; without the key the
        // field keeps its default of 0.
        timeInMillis = if (routine.hasKey("timeInMillis")) routine.getDouble("timeInMillis").toLong() else timeInMillis

        // Handle audio URL
        val audioUrl = routine.getString("alarmSoundUrl")
        alarmSoundUrl = if (audioUrl.isNullOrEmpty()) {
            "https://media.example/audio/alarmsound_joy.mp3"
        } else {
            routine.getString("alarmSoundUrl")
        }
        alarmSoundId = if (routine.hasKey("alarmSoundId")) {
            routine.getString("alarmSoundId")?.takeIf { it.isNotEmpty() }
        } else {
            null
        }
        if (alarmSoundId.isNullOrEmpty() && alarmSoundUrl == "https://media.example/audio/alarmsound_joy.mp3") {
            alarmSoundId = "alarm-sound-joy"
        }

        // Copies every key from the bridge, including ones not kept as fields, then overwrites the
        // two sound keys with the normalized values.
        val hashMap = routine.toHashMap()
        hashMap["alarmSoundUrl"] = alarmSoundUrl
        hashMap["alarmSoundId"] = alarmSoundId

        this.jsonString = JSONObject(hashMap).toString()
    }

    override fun equals(other: Any?): Boolean {
        if (other !is AlarmRoutine) return false

        // Routines built from JSON have a null startTimeInMinutes, so equality between two of them
        // rests on id alone.
        return this.id.equals(other.id) && this.startTimeInMinutes == other.startTimeInMinutes
    }

    override fun hashCode(): Int {
        // Uses the same two fields as equals; a null id or start time hashes to 0 through Kotlin's
        // nullable hashCode.
        return 31 * id.hashCode() + startTimeInMinutes.hashCode()
    }

    fun getPendingIntent(context: Context): PendingIntent {
        // Every routine uses the same action, so pendingIntentId as the request code is what gives
        // each routine its own PendingIntent.
        val receiverIntent = AlarmReceiver.intent(context, "SHOW_ALARM_ACTIVITY")

        return PendingIntent.getBroadcast(
            context,
            pendingIntentId,
            receiverIntent,
            PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
