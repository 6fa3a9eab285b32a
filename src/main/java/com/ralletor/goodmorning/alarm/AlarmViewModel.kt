/*
 * Drives the alarm screen by filling an AlarmUiState StateFlow with the date, time and routine
 * text, and by mirroring AlarmSound.isAlarmReady into it. Snooze state lives in LogStorage under
 * two keys: "running_snooze_timer" holds the routine id and "snooze_start_time" holds the start
 * millis. Because of that, a restarted screen can resume a snooze: startSnoozeTimer schedules an
 * alarm-clock broadcast five minutes after the stored start and counts down the time left. The
 * turn-off and start-routine handlers remove the occurrence through AlarmController, cancel that
 * broadcast, clear both keys and stop the sound. initialize must run before any snooze call, since
 * alarmManager is set only there.
 */
package com.ralletor.goodmorning.alarm

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.CountDownTimer
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralletor.goodmorning.R
import com.ralletor.goodmorning.alarm.model.AlarmController
import com.ralletor.goodmorning.alarm.model.AlarmRoutine
import com.ralletor.goodmorning.alarm.model.AlarmSound
import com.ralletor.goodmorning.utils.LogUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Date
import java.util.Locale

class AlarmViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Every change goes through update with copy, so the fields set by different methods (date,
     * routine text, snooze, readiness) merge rather than overwrite each other.
     */
    private val _uiState = MutableStateFlow(AlarmUiState())
    val uiState: StateFlow<AlarmUiState> = _uiState.asStateFlow()

    private var alarmRoutine: AlarmRoutine? = null
    /**
     * This id and currentAlarmAlreadyFired are only handed on to AlarmController.removeOccurrence
     * by the two dismiss handlers.
     */
    private var currentPendingIntentId: Int = AlarmReceiver.NO_PENDING_INTENT_ID
    private var currentAlarmAlreadyFired: Boolean = false
    private var countDownTimer: CountDownTimer? = null
    /**
     * Kept so that a repeated initialize cancels the earlier collector instead of stacking a
     * second one.
     */
    private var alarmReadySubscription: Job? = null
    /**
     * Assigned only in initialize; startSnoozeTimer throws UninitializedPropertyAccessException if
     * it runs first.
     */
    private lateinit var alarmManager: AlarmManager

    private val TEST_MINUTES = 1* 60 * 1000L 
    /**
     * 5 × 60 × 1000 = 300,000 ms, both the snooze delay and the countdown length.
     */
    private val FIVE_MINUTES = 5 * 60 * 1000L

    /**
     * May be called again: the fields are overwritten and the collector is replaced. With a null
     * routine, only the fields and the collector are set; no text is shown and no snooze check
     * runs.
     */
    fun initialize(context: Context, alarmRoutine: AlarmRoutine?, isRestart:Boolean, currentPendingIntentId: Int, currentAlarmAlreadyFired: Boolean ) {

        alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        this.alarmRoutine = alarmRoutine
        this.currentPendingIntentId = currentPendingIntentId
        this.currentAlarmAlreadyFired = currentAlarmAlreadyFired

        alarmRoutine?.let {
            updateTimeAndDate(context)
            updateRoutineInfo(context, it)
            checkSnoozeStatus(context, it, isRestart)

            LogStorage.clear(context,"CURRENT_ROUTINE")
            LogStorage.put(context, "CURRENT_ROUTINE", it.jsonString)

            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val currentTimeString = sdf.format(System.currentTimeMillis())
            LogStorage.put(context, "ACTIVATION", "AlarmActivity : $currentTimeString")
        }

        alarmReadySubscription?.cancel()
        // Runs in viewModelScope, so collection ends when the ViewModel is cleared. onCleared also
        // cancels it explicitly.
        alarmReadySubscription = viewModelScope.launch {
            AlarmSound.isAlarmReady.collect { isReady ->
                _uiState.update { it.copy(isAlarmReady = isReady) }
            }
        }
    }

    fun stopAlarmSound() {
        AlarmSound.stop()
    }

    private fun updateTimeAndDate(context: Context) {
        val currentTimeMillis = System.currentTimeMillis()
        // The check is strictly above O, so only API 27 and later use the localized FULL java.time
        // format. Older versions get a fixed SimpleDateFormat pattern.
        val currentDateStr = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            val dateFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL)
            LocalDateTime.now().format(dateFormatter)
        } else {
            val formatter = SimpleDateFormat("yyyy년 MM월 dd일 EEEE", Locale.getDefault())
            formatter.format(currentTimeMillis)
        }
        val currentTimeStr = formatTimeForLocale(currentTimeMillis)

        _uiState.update {
            it.copy(
                currentDate = currentDateStr,
                currentTime = currentTimeStr
            )
        }
    }

    private fun formatTimeForLocale(timeInMillis: Long): String {
        // The SHORT style follows the device locale, e.g. "7:05 AM" for Locale.US.
        val timeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault())
        return timeFormatter.format(Date(timeInMillis))
    }

    private fun updateRoutineInfo(context: Context, routine: AlarmRoutine) {
        val currentTimeInMillis = System.currentTimeMillis()

        // The pattern comes from resources, but Locale.US keeps its digits and markers out of
        // local formatting.
        val startTimeFormat =
            SimpleDateFormat(context.resources.getString(R.string.alarm_duration_timeformat), Locale.US)
        val rangeStartText = startTimeFormat.format(currentTimeInMillis)
        // Minutes are rounded to whole minutes, and null counts as 0, which makes the range start
        // equal its end. For example, 12.5 rounds to 13, giving 780,000 ms.
        val durationMillis =
            1000L * 60 * Math.round(routine.durationInMinutes?.toDouble() ?: 0.toDouble())
        val endTimeInMillis = currentTimeInMillis + durationMillis
        val rangeEndText = startTimeFormat.format(endTimeInMillis)
        val timeRange = """$rangeStartText ~ $rangeEndText"""

        val formattedEndTime = formatTimeForLocale(endTimeInMillis)
        val endTimeText = getApplication<Application>().getString(
            R.string.alarm_end_time_text,
            if (routine.hasCountUp) "$formattedEndTime+" else formattedEndTime
        )

        _uiState.update {
            it.copy(
                title = routine.title ?: "",
                timeRange = timeRange,
                endTimeText = endTimeText,
            )
        }
    }

    private fun checkSnoozeStatus(context: Context, routine: AlarmRoutine, restart: Boolean) {
        viewModelScope.launch {

            val dicRunningSnooze = LogStorage.get(context,"running_snooze_timer")
            if (!dicRunningSnooze.isNullOrEmpty()) {
                // Only the first entry is read, and it must equal this routine's id. A snooze
                // stored for another routine is ignored.
                val key = dicRunningSnooze.keys.firstOrNull()
                val runningRoutineId = dicRunningSnooze[key]
                if (runningRoutineId != null && runningRoutineId == routine.id) {
                    _uiState.update { it.copy(isSnoozing = true) }
                    // startSnoozeTimer finds the existing "snooze_start_time" entry here, so the
                    // countdown continues from where it was instead of restarting.
                    startSnoozeTimer(context, routine)
                }
            }

            // isRestart is passed here, so a restarted screen resets isAlarmFired.
            if (restart) {
                _uiState.update { it.copy(isAlarmFired = false) }
            }

        }
    }

    internal fun startSnoozeTimer(context: Context, routine: AlarmRoutine) {
        // Records which routine is snoozing, which lets checkSnoozeStatus resume it after a
        // restart.
        LogStorage.clear(context,"running_snooze_timer")
        LogStorage.put(context,"running_snooze_timer", routine.id.toString())

        // The request code is the id's hash, or 0 for a null id. cancelSnoozePendingIntent
        // rebuilds the same code to find this PendingIntent.
        val uniqueId = routine.id?.hashCode() ?: 0
        val alarmIntent = AlarmReceiver.intent(context, "SHOW_ALARM_ACTIVITY").apply {
            putExtra("alarmRoutine", routine)
            putExtra("pendingIntentId", uniqueId)
            putExtra("isSnooze", true)
        }

        // FLAG_UPDATE_CURRENT reuses an existing PendingIntent with this request code and
        // refreshes its extras. setAlarmClock with the same operation then replaces the earlier
        // alarm rather than adding one.
        val snoozePlusFivePendingIntent = PendingIntent.getBroadcast(
            context,
            uniqueId,
            alarmIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // A resumed snooze still fires five minutes after its stored start time.
        val snoozeStartTime = LogStorage.get(context,"snooze_start_time")?.values?.firstOrNull()?.toString()?.toLongOrNull()
        // For example, a stored start of 1,000,000 fires at 1,300,000. A missing or unparsable
        // value uses now + 300,000.
        val fiveMinutesLater = (snoozeStartTime ?: System.currentTimeMillis()) + FIVE_MINUTES
        val alarmActivityIntent = AlarmActivity.intent(context).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_HISTORY
            putExtra("alarmRoutine", routine)
            putExtra("pendingIntentId", uniqueId)
        }

        val alarmActivityPendingIntent = PendingIntent.getActivity(
            context, uniqueId, alarmActivityIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The broadcast fires five minutes after the snooze start. The activity intent is what the
        // system opens when the user taps the shown alarm-clock info.
        alarmManager.setAlarmClock(
            AlarmManager.AlarmClockInfo(fiveMinutesLater, alarmActivityPendingIntent),
            snoozePlusFivePendingIntent
        )

        // Resume from the stored snooze start time, or record a new one
        val dic = LogStorage.get(context,"snooze_start_time")
        // The time left is five minutes minus the time elapsed, e.g. a start 60 s ago leaves
        // 240,000 ms. A new start is recorded only when none is stored or it cannot be read, and
        // in that case the full five minutes is used.
        var remainingTime: Long = FIVE_MINUTES
        try {
            if (!dic.isNullOrEmpty()) {
                val key = dic.keys.firstOrNull()
                val time = dic[key]
                if (time != null) {
                    try {
                        // toLong throws NumberFormatException on a malformed entry. The catch then
                        // records now as the start, and remainingTime stays at five minutes.
                        remainingTime -= System.currentTimeMillis() - time.toString().toLong()
                    } catch (e: NumberFormatException) {
                        LogStorage.put(context,"snooze_start_time", System.currentTimeMillis().toString())
                    }
                } else {
                    LogStorage.put(context,"snooze_start_time", System.currentTimeMillis().toString())
                }
            } else {
                LogStorage.put(context,"snooze_start_time", System.currentTimeMillis().toString())
            }
        } catch (e: Exception) {
            LogStorage.put(context,"snooze_start_time", System.currentTimeMillis().toString())
        }

        // Cancelling the previous timer keeps a single countdown writing leftTimeText.
        countDownTimer?.cancel()
        countDownTimer = object : CountDownTimer(remainingTime, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // For example, 245,900 ms gives 245 s, shown as 4 minutes 5 seconds.
                val totalSeconds = millisUntilFinished / 1000
                val minutes = totalSeconds / 60
                val seconds = totalSeconds % 60
                val leftTimeText = context.getString(R.string.alarm_left_time, minutes, seconds)
                _uiState.update { it.copy(leftTimeText = leftTimeText) }
            }

            override fun onFinish() {
                // Clearing both keys stops a later initialize from resuming this snooze. The
                // scheduled broadcast is left as it is.
                LogStorage.clear(context,"running_snooze_timer")
                LogStorage.clear(context,"snooze_start_time")
                _uiState.update {
                    it.copy(
                        isSnoozing = false
                    )
                }
            }
        }.start()
    }


    // --- Action Handlers ---

    fun onTurnOffClick(context: Context) {
        // With no routine, nothing is done.
        alarmRoutine?.let { routine ->
            LogUtil.sendEvent(context, "alarm_dismiss", routine)

            AlarmController.removeOccurrence(
                context,
                routine.id,
                currentPendingIntentId,
                currentAlarmAlreadyFired
            )
            notifyReactNativeOfDismissal(context, routine.id)

            // Cancels the pending snooze broadcast so a five-minute alarm does not fire again
            // after the dismissal.
            cancelSnoozePendingIntent(context, routine)

            LogStorage.clear(context,"running_snooze_timer")
            LogStorage.clear(context,"snooze_start_time")

            AlarmSound.stop()
        }
    }

    fun onStartRoutineClick(context: Context) {
        // Takes the same cleanup steps as turning off, without the event or the dismissal
        // broadcast, then starts the routine.
        alarmRoutine?.let { routine ->

            AlarmController.removeOccurrence(
                context,
                routine.id,
                currentPendingIntentId,
                currentAlarmAlreadyFired
            )

            cancelSnoozePendingIntent(context, routine)

            LogStorage.clear(context,"running_snooze_timer")
            LogStorage.clear(context,"snooze_start_time")

            AlarmSound.stop()
            routine.start(context)
        }
    }

    fun onSnoozeClick(context: Context) {
        viewModelScope.launch {
            alarmRoutine?.let { routine ->
                AlarmSound.stop()

                _uiState.update { it.copy(isSnoozing = true) }

                // A tap starts a new snooze, so a start time left by an earlier one is dropped.
                LogStorage.clear(context,"snooze_start_time")
                startSnoozeTimer(context, routine)
            }
        }
    }

    private fun cancelSnoozePendingIntent(context: Context, routine: AlarmRoutine) {
        try {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            // Built with the same AlarmReceiver.intent call and request code as in
            // startSnoozeTimer. Extras take no part in PendingIntent matching, so this one is
            // enough to find it.
            val snoozeIntent = AlarmReceiver.intent(context, "SHOW_ALARM_ACTIVITY").apply {
                putExtra("alarmRoutine", routine)
            }

            val uniqueId = routine.id?.hashCode() ?: 0

            // FLAG_NO_CREATE makes getBroadcast return null when no match exists, so nothing is
            // created just to be cancelled.
            val pendingIntentFlags =
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE

            val snoozePendingIntent = PendingIntent.getBroadcast(
                context,
                uniqueId,
                snoozeIntent,
                pendingIntentFlags
            )

            if (snoozePendingIntent != null) {
                // Removes the alarm first, then cancels the PendingIntent itself, so later
                // FLAG_NO_CREATE lookups return null.
                alarmManager.cancel(snoozePendingIntent)

                snoozePendingIntent.cancel()
            }
        } catch (e: Exception) {
            Log.e("AlarmViewModel", "Error canceling snooze PendingIntent: ${e.message}", e)
        }
    }

    private fun notifyReactNativeOfDismissal(context: Context, routineId: String?) {
        try {
            routineId?.let { id ->
                val intent = Intent("com.ralletor.goodmorning.ALARM_DISMISSED").setPackage(context.packageName)
                intent.putExtra("routineId", id)
                context.sendBroadcast(intent)
            }
        } catch (e: Exception) {
            Log.e("AlarmViewModel", "Failed to notify React Native: ${e.message}")
        }
    }

    override fun onCleared() {
        super.onCleared()

        try {
            // The CountDownTimer is not tied to viewModelScope, so it has to be cancelled here to
            // stop its ticks.
            countDownTimer?.cancel()
            countDownTimer = null

            alarmReadySubscription?.cancel()
            alarmReadySubscription = null

            AlarmSound.stop()
        } catch (e: Exception) {
            Log.e("AlarmViewModel", "Error during ViewModel cleanup: ${e.message}", e)
        }
    }
}
