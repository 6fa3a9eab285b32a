/*
 * Plays one looping alarm sound at a time through a MediaPlayer held in companion state, taking it
 * from the bundled joy resource, a file from AlarmSoundCache, or a remote URL. start stops any
 * earlier player, sets the data source and prepares asynchronously, while a main-thread timeout
 * stops the player if preparation is not done within PREPARATION_TIMEOUT_MS. The prepared listener
 * starts playback and sets isRunning and isAlarmReady. Errors, the timeout and start failures all
 * end in stop, which clears state at once and releases the player on a background thread.
 */
package com.ralletor.goodmorning.alarm.model

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AlarmSound {
    companion object {
        private const val TAG = "AlarmSound"
        private const val PREPARATION_TIMEOUT_MS = 10000L // 10 seconds

        private var sound: MediaPlayer? = null
        private var audioManager: AudioManager? = null
        private var currentVolume: Int = 0
        private var isRunning: Boolean = false
        public var rollbackVolume: Int = 0

        // State management for alarm readiness
        private val _isAlarmReady = MutableStateFlow(false)
        /**
         * Observers see true only after preparation finishes and playback starts; start, stop, the
         * timeout and a failed start in the listener reset it to false.
         */
        val isAlarmReady: StateFlow<Boolean> = _isAlarmReady.asStateFlow()

        // Background executor for releasing MediaPlayer in stop()
        private val releaseExecutor = Executors.newSingleThreadExecutor()

        // Timeout handling
        private var timeoutHandler: Handler? = null
        private var timeoutRunnable: Runnable? = null

        @Synchronized
        fun isRunningAlarmSound(): Boolean {
            return isRunning
        }

        @Synchronized
        fun start(context: Context, soundId: String?, alarmSoundUrl: String) {
            // Ensure any previous playback is stopped
            stop()

            // Reset state
            _isAlarmReady.value = false

            // An empty soundId counts as absent; with the default URL it becomes the bundled id,
            // so soundId "" plus that URL gives "alarm-sound-joy".
            var id = soundId?.takeIf { it.isNotEmpty() }
            if (id == null && alarmSoundUrl == "https://media.example/audio/alarmsound_joy.mp3") {
                id = "alarm-sound-joy"
            }

            val resId = context.resources.getIdentifier("alarmsound_joy", "raw", context.packageName)
            // getIdentifier returns 0 when the raw resource is missing, in which case even the joy
            // id is looked up in the cache and, failing that, streamed from the URL.
            val useBundledJoy = id == "alarm-sound-joy" && resId != 0
            val cachedFile = if (id != null && !useBundledJoy) {
                AlarmSoundCache.getCachedFile(context, id)
            } else {
                null
            }
            val effectiveUrl = alarmSoundUrl.takeIf { it.isNotBlank() }

            // Validate non-bundled inputs
            if (!useBundledJoy && cachedFile == null && effectiveUrl.isNullOrBlank()) {
                // Returning here leaves sound null and isAlarmReady false, and no timeout is
                // scheduled.
                Log.e(TAG, "Invalid alarm sound: no bundled resource, cache, or URL")
                return
            }
            try {
                sound = MediaPlayer()
                val player = sound ?: return
                player.isLooping = true

                // Set data source before preparation
                try {
                    if (useBundledJoy) {
                        // The offset and length select the sound inside the package's resource
                        // file; use closes the descriptor once setDataSource has taken it.
                        context.resources.openRawResourceFd(resId).use { afd ->
                            player.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                        }
                    } else if (cachedFile != null) {
                        player.setDataSource(cachedFile.absolutePath)
                    } else {
                        // This cannot fail: the check above already returned when effectiveUrl was
                        // blank and neither of the other sources applied.
                        val remoteUrl = requireNotNull(effectiveUrl)
                        player.setDataSource(remoteUrl)
                        // Without an id there is no cache key, so the stream is played but nothing
                        // is prefetched.
                        if (id != null) {
                            AlarmSoundCache.prefetch(context, id, remoteUrl)
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to set data source: ${e.message}", e)
                    player.stop()
                    return
                }

                // Set audio attributes for alarm
                player.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build()
                )

                // Setup preparation complete listener
                player.setOnPreparedListener { mp ->
                    // A player that stop() has already let go of is not started.
                    if (sound !== player) return@setOnPreparedListener
                    try {
                        // Cancelling first keeps the timeout runnable from stopping a player that
                        // has just become ready.
                        cancelTimeout()
                        mp?.start()
                        isRunning = true
                        _isAlarmReady.value = true

                        val audioService = context.getSystemService(Context.AUDIO_SERVICE)
                        audioManager = audioService as? AudioManager
                        audioManager?.let { am ->
                            currentVolume = am.getStreamVolume(AudioManager.STREAM_ALARM)
                            // Writes back the level just read, so the alarm stream volume stays as
                            // it was, while currentVolume keeps that level.
                            am.setStreamVolume(AudioManager.STREAM_ALARM, currentVolume, 0)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to start playback: ${e.message}", e)
                        isRunning = false
                        _isAlarmReady.value = false
                        player.stop()
                    }
                }

                // Setup error listener
                player.setOnErrorListener { _, what, extra ->
                    Log.e(TAG, "MediaPlayer error: what=$what, extra=$extra")
                    // stop() clears the state and releases the player, which cannot be stopped in
                    // its Error state.
                    stop()
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // call an OnCompletionListener.
                    true
                }

                // Setup timeout
                setupTimeout()

                // Start async preparation
                player.prepareAsync()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to initialize MediaPlayer: ${e.message}", e)
                stop()
            }
        }

        @Synchronized
        private fun setupTimeout() {
            cancelTimeout()
            // The runnable runs on the main thread PREPARATION_TIMEOUT_MS after being posted; if
            // the prepared listener has already set isRunning, it does nothing.
            timeoutHandler = Handler(Looper.getMainLooper())
            timeoutRunnable = Runnable {
                if (!isRunning) {
                    Log.w(TAG, "MediaPlayer preparation timeout after ${PREPARATION_TIMEOUT_MS}ms")
                    _isAlarmReady.value = false
                    stop()
                }
            }
            timeoutHandler?.postDelayed(timeoutRunnable ?: return, PREPARATION_TIMEOUT_MS)
        }

        @Synchronized
        private fun cancelTimeout() {
            timeoutRunnable?.let { timeoutHandler?.removeCallbacks(it) }
            timeoutRunnable = null
            timeoutHandler = null
        }

        @Synchronized
        fun stop() {
            cancelTimeout()

            // Capture reference and clear state immediately
            val soundToRelease = sound
            // Clearing sound before the release is queued makes a late prepared callback fail its
            // sound check and skip starting the old player.
            sound = null
            isRunning = false
            _isAlarmReady.value = false

            // Release MediaPlayer on background thread
            soundToRelease?.let { player ->
                releaseExecutor.execute {
                    try {
                        // The listeners are cleared first so that a released player cannot call
                        // back into stop or start playback.
                        player.setOnErrorListener(null)
                        player.setOnPreparedListener(null)
                        player.setOnCompletionListener(null)
                        if (player.isPlaying) {
                            player.stop()
                        }
                        player.release()
                    } catch (e: IllegalStateException) {
                        Log.w(TAG, "MediaPlayer in invalid state during stop: ${e.message}")
                    } catch (e: Exception) {
                        Log.e(TAG, "Error stopping MediaPlayer: ${e.message}", e)
                    }
                }
            }
        }
    }
}
