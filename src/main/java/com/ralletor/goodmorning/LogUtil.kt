/*
 * Sends analytics events about an alarm routine to both Amplitude and Firebase Analytics. The
 * constructor sets up both clients once. sendEvent then reports the routine's id and title under
 * the given event name, as a JSON object for Amplitude and as a Bundle for Firebase.
 */
package com.ralletor.goodmorning

import android.app.Application
import android.os.Bundle

import com.ralletor.goodmorning.alarm.model.AlarmRoutine
import com.amplitude.api.Amplitude
import com.amplitude.api.AmplitudeClient
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

import io.invertase.firebase.app.ReactNativeFirebaseApp

import org.json.JSONException
import org.json.JSONObject

class LogUtil(application: Application) {
    private var amplitudeClient: AmplitudeClient? = null;
    private var firebaseAnalytics: FirebaseAnalytics? = null;

    init {
        // Foreground tracking is tied to the passed Application, while initialization uses the
        // React Native Firebase application context.
        amplitudeClient = Amplitude.getInstance().initialize(ReactNativeFirebaseApp.getApplicationContext(), "YOUR_AMPLITUDE_API_KEY").enableForegroundTracking(application);
        firebaseAnalytics = Firebase.analytics
    }

    fun sendEvent(eventName: String, alarmRoutine: AlarmRoutine) {
        val json = JSONObject()
        // A JSON failure only prints the stack trace, and the Amplitude event is still sent with
        // whichever fields were added.
        try {
            json
                .put("routine_id", alarmRoutine.id)
                .put("routine_name", alarmRoutine.title)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        amplitudeClient?.logEvent(eventName, json)

        // Firebase gets the same two keys as a Bundle, built separately from the JSON.
        val bundle = Bundle()
        bundle.putString("routine_id", alarmRoutine.id)
        bundle.putString("routine_name", alarmRoutine.title)
        firebaseAnalytics?.logEvent(eventName, bundle)
    }
}
