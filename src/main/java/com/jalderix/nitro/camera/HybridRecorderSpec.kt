/*
 * Defines the abstract recording controller bridged to native code. Read-only properties report
 * state, and the start, stop, cancel, pause and resume methods each return a Promise<Unit> that
 * the subclass settles. Native callers enter through startRecording_cxx, which hands native
 * function objects straight to startRecording as Kotlin callbacks.
 */
package com.jalderix.nitro.camera

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.HybridObject
import com.jalderix.nitro.core.Promise

@Suppress("KotlinJniMissingFunction") // we use fbjni.
abstract class HybridRecorderSpec() : HybridObject() {
  protected open class CxxPart(javaPart: HybridRecorderSpec): HybridObject.CxxPart(javaPart) {
    external override fun initHybrid(): HybridData
  }

  companion object {
    protected const val TAG = "HybridRecorderSpec"
  }

  // Properties
  @get:DoNotStrip
  @get:Keep
  abstract val isRecording: Boolean

  @get:DoNotStrip
  @get:Keep
  abstract val isPaused: Boolean

  /**
   * Nullable, unlike the other properties, so callers must handle a missing path.
   */
  @get:DoNotStrip
  @get:Keep
  abstract val filePath: String?

  @get:DoNotStrip
  @get:Keep
  abstract val recordedDuration: Double

  @get:DoNotStrip
  @get:Keep
  abstract val recordedFileSize: Double

  // Methods
  @Keep
  @DoNotStrip
  @Suppress("RedundantVisibilityModifier")
  public abstract fun startRecording(onFinished: (path: String, reason: RecordingFinishedReason) -> Unit, onError: (error: Throwable) -> Unit, onStarted: (() -> Unit)?, onStopped: (() -> Unit)?): Promise<Unit>

  @Keep
  @DoNotStrip
  @Suppress("RedundantVisibilityModifier")
  public abstract fun stopRecording(): Promise<Unit>

  @Keep
  @DoNotStrip
  @Suppress("RedundantVisibilityModifier")
  public abstract fun cancelRecording(): Promise<Unit>

  @Keep
  @DoNotStrip
  @Suppress("RedundantVisibilityModifier")
  public abstract fun pauseRecording(): Promise<Unit>

  @Keep
  @DoNotStrip
  @Suppress("RedundantVisibilityModifier")
  public abstract fun resumeRecording(): Promise<Unit>

  @DoNotStrip
  @Keep
  private fun startRecording_cxx(onFinished: Func_void_std__string_RecordingFinishedReason, onError: Func_void_std__exception_ptr, onStarted: Func_void?, onStopped: Func_void?): Promise<Unit> {
    // The native callback objects are passed on as the Kotlin function types without wrapping. The
    // optional onStarted and onStopped stay null when native passes none, and the Promise is
    // returned as is.
    val __result = startRecording(onFinished, onError, if (onStarted != null) { onStarted } else { null }, if (onStopped != null) { onStopped } else { null })
    return __result
  }

  // Default implementation of `HybridObject.toString()`
  override fun toString(): String {
    return "[HybridObject Recorder]"
  }

  // Implementations of sub-classes of this HybridObject
  override fun createCxxPart(): CxxPart {
    // Returns a new CxxPart bound to this recorder.
    return CxxPart(this)
  }
}
