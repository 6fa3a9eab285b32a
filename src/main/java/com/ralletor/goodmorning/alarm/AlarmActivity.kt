/*
 * Shows a full-screen alarm over the lock screen for an AlarmRoutine, taken from the launching
 * intent or else from the stored current routine, and passes the user's actions to AlarmViewModel.
 * The Compose UI reads viewModel.uiState. The snooze, start and turn-off buttons each mark the
 * ring as answered before calling the view model. A ring is tracked from startTrackingRing. onStop
 * posts a delayed close check, which onStart cancels and which onNewIntent and onDestroy run at
 * once, so an unanswered ring is logged at most once through AlarmEventLog.logClosed. Without a
 * routine, a message is shown and the activity finishes after two seconds.
 */
package com.ralletor.goodmorning.alarm

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.ralletor.goodmorning.R
import com.ralletor.goodmorning.alarm.model.AlarmRoutine
import com.ralletor.goodmorning.utils.LogUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Locale

class AlarmActivity : ComponentActivity()
{
	// 선언
	private lateinit var viewModel: AlarmViewModel

	// 화면 이탈 후 닫힘 판정을 지연 실행하는 핸들러
	private val closeHandler = Handler(Looper.getMainLooper())
	/**
	 * Holds the close check posted by onStop and is null when none is waiting; the handler uses
	 * the main looper, so every access happens on the main thread.
	 */
	private var pendingClose: Runnable? = null

	// 현재 링에 사용자가 응답했는지 여부
	private var hasRespondedToRing = false

	// 닫힘 기록 대상 링의 루틴 (이미 울린 알람일 때만 설정)
	private var ringingRoutine: AlarmRoutine? = null

	// 링 추적을 시작한 시각
	private var ringStartedAt = 0L

	// 진행 중인 닫힘 판정을 취소한다.
	private fun cancelPendingClose() {
			// Removing the callback before clearing the field stops an already queued check from
			// firing later.
			pendingClose?.let { closeHandler.removeCallbacks(it) }
			pendingClose = null
	}

	// 대기 중인 닫힘 판정을 즉시 실행한다.
	private fun flushPendingClose() {
			val r = pendingClose ?: return
			// Cancelling first keeps the handler from running the same Runnable again after this
			// direct run.
			cancelPendingClose()
			r.run()
	}

	// 응답 없이 닫힌 링이면 닫힘 이벤트를 기록한다.
	private fun logRingClosedIfUnanswered(reason: String, stoppedAt: Long = System.currentTimeMillis()) {
			// A null routine means the ring had not already fired (see startTrackingRing), so such
			// rings are never logged as closed.
			val routine = ringingRoutine ?: return
			if (hasRespondedToRing) return
			// 남은 시간 표시 중이면 기록하지 않음
			if (viewModel.uiState.value.isSnoozing) return
			// Set before logging so a later onStop, onNewIntent or onDestroy cannot log the same
			// ring twice.
			hasRespondedToRing = true
			AlarmEventLog.logClosed(this, routine, reason, ringStartedAt, stoppedAt)
	}

	/**
	 * Called first by every button callback, which turns off close logging for the current ring.
	 */
	private fun markRingResponded() { hasRespondedToRing = true }

	/**
	 * Resets per-ring state; ringingRoutine stays null unless alreadyFired is true, and
	 * ringStartedAt becomes the start time later passed to logClosed.
	 */
	private fun startTrackingRing(routine: AlarmRoutine, alreadyFired: Boolean) {
			ringingRoutine = if (alreadyFired) routine else null
			ringStartedAt = System.currentTimeMillis()
			hasRespondedToRing = false
	}

	// 저장된 언어 설정으로 로캘을 적용한다.
	private fun updateLocale() {
			// Uses the value under the first key of the stored "language" map; a null or empty map
			// leaves the locale unchanged.
			val storage = LogStorage.get(this, "language")
			if (storage != null && storage.isNotEmpty()) {
					val firstKey = storage.keys.first()
					val languageCode = storage[firstKey]

					// Unknown codes fall back to English, "zh-cn" maps to plain "zh", and Arabic
					// asks for Latin digits through the nu-latn extension.
					val newLocale = when (languageCode) {
							"ko" -> Locale.forLanguageTag("ko")
							"en" -> Locale.forLanguageTag("en")
							"ja" -> Locale.forLanguageTag("ja")
							"zh-cn" -> Locale.forLanguageTag("zh")
							"ar" -> Locale.forLanguageTag("ar-u-nu-latn")
							"fr" -> Locale.forLanguageTag("fr")
							"id" -> Locale.forLanguageTag("id")
							"it" -> Locale.forLanguageTag("it")
							"vi" -> Locale.forLanguageTag("vi")
							"de" -> Locale.forLanguageTag("de")
							"pl" -> Locale.forLanguageTag("pl")
							"pt" -> Locale.forLanguageTag("pt")
							"es" -> Locale.forLanguageTag("es")
							else -> Locale.forLanguageTag("en")
					}

					// Sets both the JVM default locale and this activity's resource configuration,
					// including layout direction, so Arabic lays out right to left.
					Locale.setDefault(newLocale)
					val systemResources = this.resources
					val configuration = systemResources.configuration
					val displayMetrics = systemResources.displayMetrics
					@Suppress("DEPRECATION")
					configuration.locale = newLocale
					configuration.setLayoutDirection(newLocale)
					@Suppress("DEPRECATION")
					systemResources.updateConfiguration(configuration, displayMetrics)
			}
	}

	/**
	 * Window setup, the locale and the view model are all prepared before super.onCreate, and the
	 * content is set only afterwards.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
			// (0) 창 배경 및 시스템 바 색상
			window.setBackgroundDrawableResource(R.color.black)
			window.statusBarColor = ContextCompat.getColor(this, R.color.black)
			window.navigationBarColor = ContextCompat.getColor(this, R.color.black)

			// (1) 잠금 화면 표시 등 창 설정
			this.setUpWindow()

			// (1-1) 로캘 적용
			updateLocale()

			// (2) ViewModel 초기화
			val viewModelFactory = ViewModelProvider.AndroidViewModelFactory.getInstance(application)
			// AndroidViewModelFactory builds AlarmViewModel with the application, and the provider
			// returns the same instance across configuration changes.
			viewModel = ViewModelProvider(this, viewModelFactory)[AlarmViewModel::class.java]

			super.onCreate(savedInstanceState)

			// (3) 시스템 UI 숨기기
			@Suppress("DEPRECATION")
			window.decorView.systemUiVisibility = (
							  View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
							or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					)

			// (4) Intent 또는 저장된 현재 루틴에서 루틴 로드
			val initialRoutine:AlarmRoutine? = try {
					// An extra of any other type is logged and yields no routine; only a missing
					// extra falls back to the stored CURRENT_ROUTINE.
					val rawValue: Any? = intent.extras?.get("alarmRoutine")

					when {
							rawValue != null -> {
									when (rawValue) {
											is AlarmRoutine -> {
													rawValue
											}
											else -> {
													Log.e("AlarmActivity", "Invalid alarmRoutine type: ${rawValue.javaClass}")
													null
											}
									}
							}
							else -> {
									// The stored value is a JSON object whose first key holds the
									// routine as a JSON string, and AlarmRoutine is built from
									// that inner object.
									val currentRoutineString = LogStorage.TEST_getJSONString(this, "CURRENT_ROUTINE")

									when {
											currentRoutineString.isNotEmpty() -> {
													val currentRoutineJson = JSONObject(currentRoutineString)
													val keysArray = currentRoutineJson.names()
													val routineString = when {
															// names() returns null for an empty object, so both
															// cases end with no routine.
															keysArray == null || keysArray.length() <= 0 -> {
																	null
															}
															else -> {
																	// 첫 번째 키의 값을 사용
																	val firstKey = keysArray.get(0).toString()
																	currentRoutineJson.getString(firstKey)
															}
													}

													when (routineString) {
															null -> {
																	null
															}
															else -> {
																	val routineJson:JSONObject = JSONObject(routineString)
																	AlarmRoutine(routineJson)
															}
													}
											}
											else -> {
													null
											}
									}
							}
					}
			}
			catch (e:Exception) {
					// Any parse or construction error ends in null, which leads to the fallback
					// message screen.
					Log.e("AlarmActivity", "Failed to load AlarmRoutine: ${e.message}", e)
					null
			}

			val routine:AlarmRoutine

			if( initialRoutine != null ) {
							routine = initialRoutine

							// Missing extras default to restart false, alreadyFired false and
							// AlarmReceiver.NO_PENDING_INTENT_ID.
							val isRestart = intent.getBooleanExtra("restart", false)
							val alreadyFired = intent.getBooleanExtra("alreadyFired", false)
							val pendingIntentId = intent.getIntExtra("pendingIntentId", AlarmReceiver.NO_PENDING_INTENT_ID)

							// The view model is initialized before tracking starts and before the
							// content subscribes to uiState.
							viewModel.initialize(this, routine, isRestart, pendingIntentId, alreadyFired)

							startTrackingRing(routine, alreadyFired)

							setContent {
									// ViewModel에서 상태 구독
									val uiState by viewModel.uiState.collectAsState()

									// isSnoozed and isAlarmOn both come from isSnoozing and are
									// always opposite; start and turn-off end the task with
									// finishAndRemoveTask, while snooze keeps the activity open.
									AlarmScreen(
											alarmRoutine = routine,
											routineTitle = uiState.title,
											nowDay = uiState.currentDate,
											nowTime = uiState.currentTime,
											durationText = uiState.timeRange,
											subtitle = uiState.leftTimeText, // 남은 시간 표시
											isSnoozed = uiState.isSnoozing, // 남은 시간 화면 표시 여부
											isAlarmOn = !uiState.isSnoozing, // 스누즈 버튼 표시 여부
											endTimeText = uiState.endTimeText, // 종료 시간 표시
											isStartEnabled = uiState.isAlarmReady, // 알람 생성 완료 여부

											onSnoozeClick = {
											markRingResponded()
											LogUtil.sendEvent(this@AlarmActivity, "alarm_snoozed", routine)
											viewModel.onSnoozeClick(this@AlarmActivity)
					},

					onStartRoutineClick = {
							markRingResponded()
							LogUtil.sendEvent(this@AlarmActivity, "timer_started", routine)
							viewModel.onStartRoutineClick(this@AlarmActivity)
							finishAndRemoveTask()
					},

					onTurnOffClick = {
					markRingResponded()
					LogUtil.sendEvent(this@AlarmActivity, "alarm_turned_off", routine)
							viewModel.onTurnOffClick(this@AlarmActivity)
					finishAndRemoveTask()
			}
		)
	}
}
else {
			Log.e("AlarmActivity", "AlarmRoutine is null, cannot display alarm screen")

				setContent {
						Row(
								modifier = Modifier
										.fillMaxWidth()
										.fillMaxHeight(),
								horizontalArrangement = Arrangement.Center,
								verticalAlignment = Alignment.CenterVertically
						) {
								Text(
										stringResource(R.string.no_data_plz_set_alram),
										fontWeight = FontWeight.Bold,
										fontSize = 44.sp,
										color = Color.White
								)
						}
			}

			// 2초 후 종료
			lifecycleScope.launch {
					// After 2000 ms the activity finishes itself, since there is nothing to ring.
					delay(2000)
					finish()
	}
}
	}

	/**
	 * Only a non-null alarmRoutine extra replaces the ring; a value of the wrong type throws
	 * ClassCastException, which is caught and logged, and the current ring stays as it is.
	 */
	override fun onNewIntent(intent:Intent) {
			super.onNewIntent(intent)
			setIntent(intent)

			try {
					val rawValue:Any? = intent.extras?.get("alarmRoutine")

					when {
							rawValue != null -> {
									val routine = rawValue as AlarmRoutine
									val isRestart = intent.getBooleanExtra("restart", false)
									val pendingIntentId = intent.getIntExtra("pendingIntentId", AlarmReceiver.NO_PENDING_INTENT_ID)
									val alreadyFired = intent.getBooleanExtra("alreadyFired", false)

									// A waiting check for the old ring runs first with its own
									// reason; if it logs, hasRespondedToRing becomes true and
									// "replaced" is skipped.
									flushPendingClose()
									// 이전 링이 응답 없이 교체되면 닫힘으로 기록
									logRingClosedIfUnanswered("replaced")
									// Logging happens before initialize, so the isSnoozing check
									// still reads the old ring's state.
									viewModel.initialize(this@AlarmActivity, routine, isRestart, pendingIntentId, alreadyFired)
									startTrackingRing(routine, alreadyFired)
							}
							else -> {
							}
					}
			}
			catch (e:Exception) {
					Log.e("AlarmActivity", "onNewIntent error: ${e.message}", e)
			}
	}

	/**
	 * Returning within the grace period means the ring was not closed.
	 */
	override fun onStart() {
			super.onStart()
			// 화면으로 돌아오면 대기 중인 닫힘 판정 취소
			cancelPendingClose()
	}

	override fun onStop() {
			super.onStop()

			// 구성 변경으로 인한 재생성은 닫힘이 아님
			if (isChangingConfigurations) return

			// The reason and the stop time are captured now, so the log records when the user left
			// and not when the check runs 3000 ms later.
			val reason = if (AlarmEventLog.isScreenOn(this) == false) "screen_off" else "left_screen"
			val stoppedAt = System.currentTimeMillis()
			// A new stop replaces any earlier check instead of queuing a second one.
			cancelPendingClose()
			// 유예 시간 후에도 돌아오지 않으면 닫힘으로 기록
			val r = Runnable {
					pendingClose = null
					logRingClosedIfUnanswered(reason, stoppedAt)
			}
			pendingClose = r
			closeHandler.postDelayed(r, CLOSE_CONFIRM_DELAY_MS)
	}

	override fun onDestroy() {
			// 대기 중인 닫힘 판정을 즉시 실행
			flushPendingClose()
			super.onDestroy()
			try {
					// A failure while stopping the sound is logged and does not break destruction.
					viewModel.stopAlarmSound()
			}
			catch (e:Exception) {
					Log.e("AlarmActivity", "Error during cleanup: ${e.message}", e)
			}
	}

	// 뒤로 가기 무시
	override fun onBackPressed() {}

	override fun onUserLeaveHint() {
			super.onUserLeaveHint()
	}

	private fun setUpWindow()
	{
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out)

			@Suppress("DEPRECATION")
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
					window.decorView.systemUiVisibility = (
									  View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
									or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							)
			}

			// 잠금 화면 위 표시 및 화면 켜기
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
					setShowWhenLocked(true)
					setTurnScreenOn(true)
					window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
					window.addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON)
			} else {
					@Suppress("DEPRECATION")
					window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
					@Suppress("DEPRECATION")
					window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
					window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
					window.addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON)
			}
	}

	companion object {
			// 닫힘 판정 유예 시간(ms)
			private const val CLOSE_CONFIRM_DELAY_MS = 3000L

			/**
			 * Builds an intent with no extras, so the alarm extras read in onCreate and
			 * onNewIntent must be added by the caller.
			 */
			fun intent(context:Context) = Intent(context,AlarmActivity::class.java)
	}
}
