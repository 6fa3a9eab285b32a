/*
 * Describes a captured photo: its size, timestamp, orientation, mirroring, raw flag and container
 * format, its depth and calibration data, and its pixels and encoded file bytes as ArrayBuffers.
 * Several values come in two forms, a direct one and a Promise-based one (fileData and
 * fileDataAsync, toImage and toImageAsync). Saving to disk is offered only asynchronously.
 */
package com.jalderix.nitro.camera

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.ArrayBuffer
import com.jalderix.nitro.core.HybridObject
import com.jalderix.nitro.core.Promise
import com.jalderix.nitro.image.HybridImageSpec

@DoNotStrip
@Keep
abstract class HybridPhotoSpec: HybridObject() {
  companion object {
    protected const val TAG = "HybridPhotoSpec"
  }

  @DoNotStrip
  @Keep
  override fun toString(): String {
    return "[HybridObject Photo]"
  }

  @DoNotStrip
  @Keep
  protected open class CxxPart(javaPart: HybridPhotoSpec): HybridObject.CxxPart(javaPart) {
    protected open external override fun initHybrid(): HybridData
  }

  @DoNotStrip
  @Keep
  override fun createCxxPart(): CxxPart {
    return CxxPart(this)
  }

  // Properties
  abstract val width: Double
  abstract val height: Double
  abstract val timestamp: Double
  abstract val orientation: CameraOrientation
  abstract val isMirrored: Boolean
  abstract val pixelBuffer: ArrayBuffer
  abstract val hasPixelBuffer: Boolean
  abstract val isRawPhoto: Boolean
  abstract val containerFormat: PhotoContainerFormat
  abstract val depth: HybridDepthSpec
  abstract val calibrationData: HybridCameraCalibrationDataSpec
  abstract val fileData: ArrayBuffer
  abstract val fileDataAsync: Promise<ArrayBuffer>

  // Methods
  abstract fun toImage(): HybridImageSpec
  abstract fun toImageAsync(): Promise<HybridImageSpec>
  /**
   * This resolves with a String, while saveToFileAsync instead takes the destination path from the
   * caller and resolves with Unit.
   */
  abstract fun saveToTemporaryFileAsync(): Promise<String>
  abstract fun saveToFileAsync(path: String): Promise<Unit>
}
