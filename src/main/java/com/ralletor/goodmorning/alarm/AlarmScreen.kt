/*
 * Draws the full-screen alarm UI in Jetpack Compose and connects it to the alarm sound and to
 * analytics. The caller passes in every text and flag and receives button presses through three
 * callbacks, so the only state this code keeps is the image wobble animation. It has four side
 * effects. It logs a page view for each routine id, starts the sound on ON_START unless snoozed
 * and stops it on ON_STOP, keeps the image swinging, and paints the status bar black with light
 * icons. Layout has two branches: a snoozed view with one start button, or an active view with the
 * routine title, the wobbling image and a row with turn-off and snooze buttons.
 */
package com.ralletor.goodmorning.alarm

import android.app.Activity
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import com.ralletor.goodmorning.R
import com.ralletor.goodmorning.alarm.model.AlarmRoutine
import com.ralletor.goodmorning.alarm.model.AlarmSound
import com.ralletor.goodmorning.ui.components.CommonText
import com.ralletor.goodmorning.ui.theme.brandCC
import com.ralletor.goodmorning.ui.theme.gray03
import com.ralletor.goodmorning.ui.theme.navy02
import com.ralletor.goodmorning.ui.theme.navy03
import com.ralletor.goodmorning.ui.theme.navy05
import com.ralletor.goodmorning.ui.theme.white01
import com.ralletor.goodmorning.utils.LogUtil

import org.json.JSONObject

/**
 * Renders one alarm screen for alarmRoutine, whose id keys the page-view log and whose sound id
 * and URL feed AlarmSound. The snoozed layout appears only when isSnoozed is true and subtitle is
 * non-null. If isSnoozed is true but subtitle is null, the active layout is shown instead, snooze
 * button included. Each button passes its click straight to the matching callback and changes
 * nothing here.
 */
@Composable
fun AlarmScreen(
    alarmRoutine: AlarmRoutine,
    nowDay: String,
    nowTime: String,
    routineTitle: String,
    durationText: String,
    subtitle: String?,
    isSnoozed: Boolean,
    isAlarmOn: Boolean,
    endTimeText: String,
    isStartEnabled: Boolean,
    onSnoozeClick: () -> Unit,
    onStartRoutineClick: () -> Unit,
    onTurnOffClick: () -> Unit
) {
    // Captured by the page-view log and by the lifecycle observer, which hands it to
    // AlarmSound.start.
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // smallestScreenWidthDp does not change with orientation, so rotating the device never
    // switches layouts. A 599dp device gets the phone sizes and a 600dp one gets the tablet sizes,
    // which are roughly double throughout.
    val isTablet =
        LocalConfiguration.current.smallestScreenWidthDp >= 600 // 태블릿 판단 (600dp 기준)

    // 이미지 회전 애니메이션 상태
    val rotation = remember { Animatable(-10f) }

    // Keyed on the routine id, so recompositions with the same routine do not log again. A new id,
    // or leaving and re-entering composition, logs once more.
    LaunchedEffect(alarmRoutine.id) {
        LogUtil.sendEvent(
            context,
            "page_viewed",
            alarmRoutine,
            pageName = "alarm_main"
        )
    }

    // Lifecycle Observer를 사용하여 화면 이벤트를 감지하고 알람 사운드를 제어
    val currentIsSnoozed = rememberUpdatedState(isSnoozed)
    DisposableEffect(lifecycleOwner) {
        // The effect is keyed only on lifecycleOwner, so this observer keeps the alarmRoutine
        // value from the composition that registered it, while it reads isSnoozed as it is now.
        // Later changes to those parameters do not re-register it. When it is added to a
        // lifecycle that is already started, Lifecycle replays ON_START to it, so the sound starts
        // right at registration.
        val observer = LifecycleEventObserver { _, event ->

            when (event) {
                // 화면이 시작될 때 (ON_START) 스누즈 중이 아니면 알람 사운드를 재생
                Lifecycle.Event.ON_START -> {
                    // The flag is read when the event arrives, not when the observer was created.
                    // If the screen is already snoozed by the next ON_START, no sound starts.
                    if (!currentIsSnoozed.value) {
                        // A routine without a URL passes an empty string rather than null.
                        AlarmSound.start(
                            context,
                            alarmRoutine.alarmSoundId,
                            alarmRoutine.alarmSoundUrl ?: ""
                        )
                    }
                }
                // 화면이 멈출 때 (ON_STOP) 알람 사운드를 중지
                Lifecycle.Event.ON_STOP -> {
                    // Runs on every ON_STOP, even when ON_START skipped starting the sound because
                    // the alarm was snoozed. Turning on snooze does not stop the sound through
                    // this observer; only ON_STOP does.
                    AlarmSound.stop()
                }
                else -> {}
            }
        }
        // Observer를 Lifecycle에 추가
        lifecycleOwner.lifecycle.addObserver(observer)

        // Composable이 사라지거나 lifecycleOwner가 변경될 때 Observer를 제거
        onDispose {
            // Without this removal, a later ON_START of the same owner would restart the sound
            // after the screen has left composition.
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Runs once per composition entry. Because the animation repeats forever, animateTo never
    // returns and its coroutine is cancelled only when the screen leaves composition. Starting at
    // -10 and targeting 10 with Reverse, each 100ms leg swings 20 degrees, so a full
    // back-and-forth wobble takes 200ms.
    LaunchedEffect(Unit) {
        rotation.animateTo(
            targetValue = 10f, // 회전 각도 (10도)
            animationSpec = infiniteRepeatable(
                animation = tween(
                    durationMillis = 100, // 애니메이션 시간
                    easing = FastOutSlowInEasing
                ),
                repeatMode = RepeatMode.Reverse
            )
        )
    }

    // --- 상태 바 색상 설정 코드 ---
    val view = LocalView.current
    // In the preview tool the view is in edit mode, so the Activity cast and window access run
    // only on a real device.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so these window settings are
        // reapplied on each recomposition. This composable does not restore the previous colors
        // when it leaves.
        SideEffect {
            val window = (view.context as Activity).window
            window.statusBarColor = Color.Black.toArgb() // 상태 바 배경색을 검은색으로 설정
            // 어두운 상태 바이므로 밝은 상태 바 모드를 끄고(false) 아이콘을 밝게 표시
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = false
        }
    }


    // The background comes before the insets padding, so black fills behind the system bars while
    // the content stays clear of them.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        // Every child is centered horizontally, and the side margins are 48dp on tablets and 24dp
        // on phones.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = (if (isTablet) 48 else 24).dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // This fixed top gap places the date and time a set distance below the status bar,
            // whatever the screen height.
            Spacer(modifier = Modifier.height((if (isTablet) 120 else 80).dp))

            CommonText(
                text = nowDay,
                color = navy03,
                modifier = Modifier.fillMaxWidth(),
                fontSizeSp = if (isTablet) 28 else 16,
                textAlign = TextAlign.Center
            )
            CommonText(
                text = nowTime,
                color = navy03,
                modifier = Modifier.fillMaxWidth(),
                fontSizeSp = if (isTablet) 88 else 50,
                textAlign = TextAlign.Center
            )

            // This spacer and the one after the middle block both have weight 1f, so they split
            // the leftover height equally and center the middle block between the clock and the
            // bottom buttons.
            Spacer(modifier = Modifier.weight(1f))

            // Both conditions must hold; the bottom buttons use the same test, so the middle block
            // and the button area always show the same mode.
            if (isSnoozed && subtitle != null) {
                CommonText(
                    text = subtitle,
                    fontWeight = FontWeight.Bold,
                    color = Color.White,
                    modifier = Modifier.fillMaxWidth(),
                    fontSizeSp = if (isTablet) 80 else 40,
                    textAlign = TextAlign.Center
                )
                // Keeps the subtitle and the description close together, with a 4dp gap on phones
                // and 8dp on tablets.
                Spacer(modifier = Modifier.height((if (isTablet) 8 else 4).dp))
                CommonText(
                    text = stringResource(R.string.alarm_start_description),
                    color = brandCC,
                    modifier = Modifier.fillMaxWidth(),
                    fontSizeSp = if (isTablet) 36 else 20,
                    textAlign = TextAlign.Center
                )
            } else {
                // The active layout: title, wobbling image, start button and end time, stacked in
                // that order.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Limited to one line, so a long routine title is cut off. Its extra
                    // horizontal padding adds to the outer Column's padding.
                    CommonText(
                        text = routineTitle,
                        fontWeight = FontWeight.Bold,
                        color = Color.White,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = if (isTablet) 48.dp else 24.dp),
                        fontSizeSp = if (isTablet) 40 else 20,
                        textAlign = TextAlign.Center,
                        maxLine = 1
                    )
                    Spacer(modifier = Modifier.height(if (isTablet) 40.dp else 20.dp))
                    // The rotation value is read here, so each animation frame recomposes this
                    // image with a new angle between -10 and 10 degrees.
                    Image(
                        modifier = Modifier
                            .size((if (isTablet) 180 else 90).dp)
                            .rotate(rotation.value),
                        painter = painterResource(id = R.drawable.ic_alarm_screen_image),
                        contentDescription = "Alarm image",
                    )
                    Spacer(modifier = Modifier.height((if (isTablet) 40 else 20).dp))
                    // ON 버튼
                    Button(
                        modifier = Modifier
                            .width(if (isTablet) 700.dp else 312.dp)
                            .height(if (isTablet) 100.dp else 56.dp),
                        onClick = onStartRoutineClick,
                        shape = RoundedCornerShape(1000.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color.White)
                    ) {
                        // White pill with navy text; it calls the same onStartRoutineClick as the
                        // gray button in the snoozed layout.
                        CommonText(
                            text = stringResource(R.string.alarm_routine_start),
                            fontWeight = FontWeight.Bold,
                            color = navy05,
                            fontSizeSp = if (isTablet) 32 else 18
                        )
                    }
                    // A 14dp gap on phones and 28dp on tablets between the start button and the
                    // end time below it.
                    Spacer(modifier = Modifier.height(if (isTablet) 28.dp else 14.dp))

                    // endTimeText is shown as given; nothing here formats or checks it.
                    CommonText(
                        text = endTimeText,
                        color = navy02,
                        modifier = Modifier.fillMaxWidth(),
                        fontSizeSp = if (isTablet) 24 else 14,
                        textAlign = TextAlign.Center
                    )
                }
            }

            // Pairs with the earlier weighted spacer to center the middle block vertically.
            Spacer(modifier = Modifier.weight(1f))

            // In snoozed mode the bottom area shows only a gray start button. Turn-off and snooze
            // are not offered there.
            if (isSnoozed && subtitle != null) {
                Button(
                    modifier = Modifier
                        .width((if (isTablet) 700 else 312).dp)
                        .height((if (isTablet) 100 else 56).dp),
                    onClick = onStartRoutineClick,
                    shape = RoundedCornerShape(1000.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = gray03)
                ) {
                    CommonText(
                        text = stringResource(R.string.alarm_routine_start),
                        fontWeight = FontWeight.Bold,
                        color = white01,
                        fontSizeSp = if (isTablet) 32 else 18
                    )
                }
            } else {
                // The two weighted buttons split the Row's width minus the gap equally. On a phone
                // that is (344 - 8) / 2 = 168dp each; on a tablet it is (750 - 24) / 2 = 363dp.
                // IntrinsicSize.Min sizes the Row to its tallest button, and fillMaxHeight
                // stretches the other button to match, so a wrapped label keeps both buttons the
                // same height.
                Row(
                    modifier = Modifier
                        .width((if (isTablet) 750 else 344).dp)
                        .height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy((if (isTablet) 24 else 8).dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The border uses the same 1000dp pill shape as the button, so the outline
                    // follows the rounded ends; the radius is clamped to half the height.
                    Button(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .height((if (isTablet) 100 else 56).dp)
                            .border(
                                if (isTablet) 2.dp else 1.dp,
                                gray03,
                                RoundedCornerShape(1000.dp)
                            ),
                        onClick = onTurnOffClick,
                        shape = RoundedCornerShape(1000.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color.Black)
                    ) {
                        // An unlimited line count lets long translated labels wrap instead of
                        // being cut off inside the narrow button.
                        CommonText(
                            text = stringResource(R.string.alarm_turn_off),
                            fontWeight = FontWeight.Bold,
                            color = white01,
                            fontSizeSp = if (isTablet) 28 else 16,
                            textAlign = TextAlign.Center,
                            maxLine = Int.MAX_VALUE
                        )
                    }

                    // Drawn the same way as the turn-off button; only its label and its
                    // onSnoozeClick callback differ.
                    Button(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .height((if (isTablet) 100 else 56).dp)
                            .border(
                                (if (isTablet) 2 else 1).dp,
                                gray03,
                                RoundedCornerShape(1000.dp)
                            ),
                        onClick = onSnoozeClick,
                        shape = RoundedCornerShape(1000.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color.Black)
                    ) {
                        CommonText(
                            text = stringResource(R.string.alarm_snooze),
                            fontWeight = FontWeight.Bold,
                            color = white01,
                            fontSizeSp = if (isTablet) 28 else 16,
                            textAlign = TextAlign.Center,
                            maxLine = Int.MAX_VALUE
                        )
                    }
                }
            }
            // Fixed bottom margin above the navigation bar padding: 32dp on phones, 64dp on
            // tablets.
            Spacer(modifier = Modifier.height((if (isTablet) 64 else 32).dp))

        }
    }
}

/**
 * Shows the snoozed branch: isSnoozed is true and subtitle is non-null. The long routineTitle
 * passed here is therefore never displayed in this preview.
 */
@Preview(showBackground = true)
@Composable
fun AlarmScreenPreviewSnoozeEnabled() {
    // 스누즈 옵션이 있을 때의 미리보기입니다.
    val mockAlarmRoutine = AlarmRoutine(
        routine = JSONObject().apply {
            // The routine is built from a JSONObject with the same keys AlarmRoutine reads
            // elsewhere: id, title, schedule fields and sound fields.
            put("id", "preview_id_snooze_enabled")
            put("title", "상쾌한 아침을 위한 명상 dasdasdasdadasdadasdasdasdas")
            put("duration", 10)
            put("dayOfWeek", 5)
            put("hour", 7)
            put("minute", 0)
            put("timeInMillis", 0L) // 미리보기에서는 사용되지 않으므로 0으로 설정
            put("pendingIntentId", 1)
            put("alarmSoundId", "alarm-sound-joy")
            put("alarmSoundUrl", "https://media.example/audio/alarmsound_joy.mp3")
        }
    )
    AlarmScreen(
        alarmRoutine = mockAlarmRoutine,
        nowDay = "10월 17일 금요일",
        nowTime = "오전 7:00",
        routineTitle = "상쾌한 아침을 위한 명상 dasdasdasdadasdadasdasdasdas",
        durationText = "07:00 - 07:10",
        subtitle = "5분 후에 다시 알림",
        isSnoozed = true,
        isAlarmOn = true,
        endTimeText = "오전 10:32",
        isStartEnabled = true,
        onSnoozeClick = {},
        onStartRoutineClick = {},
        onTurnOffClick = {})
}

/**
 * Shows the active branch, because isSnoozed is false. The title, the wobbling image, the start
 * button and the turn-off/snooze row all render.
 */
@Preview(showBackground = true)
@Composable
fun AlarmScreenPreviewSnoozeDisabled() {
    // 스누즈 옵션이 없을 때의 미리보기입니다.
    val mockAlarmRoutine = AlarmRoutine(
        routine = JSONObject().apply {
            // Only the sound keys are set; the id and schedule fields are left out of this JSON.
            put("alarmSoundId", "alarm-sound-joy")
            put("alarmSoundUrl", "https://media.example/audio/alarmsound_joy.mp3")
        }
    )
    AlarmScreen(
        alarmRoutine = mockAlarmRoutine,
        nowDay = "10월 17일 금요일",
        nowTime = "오전 7:00",
        routineTitle = "Alarm",
        durationText = "08:00 - 08:30",
        subtitle = null,
        isSnoozed = false,
        isAlarmOn = false,
        endTimeText = "오전 10:32",
        isStartEnabled = true,
        onSnoozeClick = {},
        onStartRoutineClick = {},
        onTurnOffClick = {})
}
