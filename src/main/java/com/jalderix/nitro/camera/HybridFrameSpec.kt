package com.jalderix.nitro.camera

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.ArrayBuffer
import com.jalderix.nitro.core.HybridObject

/**
 * A synchronous view onto a native [Frame].
 */
@DoNotStrip
@Keep
abstract class HybridFrameSpec: HybridObject() {
  companion object {
    protected const val TAG = "HybridFrameSpec"
  }

  @DoNotStrip
  @Keep
  override fun toString(): String {
    return "[HybridObject Frame]"
  }

  @DoNotStrip
  @Keep
  protected open class CxxPart(javaPart: HybridFrameSpec): HybridObject.CxxPart(javaPart) {
    protected open external override fun initHybrid(): HybridData
  }

  @DoNotStrip
  @Keep
  override fun createCxxPart(): CxxPart {
    return CxxPart(this)
  }

  // Properties
  abstract val isValid: Boolean
  /**
   * bytesPerRow, width and height are Doubles; convert them to Int before sizing buffers.
   */
  abstract val bytesPerRow: Double
  abstract val width: Double
  abstract val height: Double
  abstract val timestamp: Double
  abstract val orientation: CameraOrientation
  abstract val isMirrored: Boolean
  abstract val isPlanar: Boolean
  abstract val planes: Array<HybridFramePlaneSpec>
  abstract val pixelFormat: PixelFormat
  abstract val pixelBuffer: ArrayBuffer
  /**
   * pixelBuffer and nativeBuffer are non-null types, so a missing buffer cannot show up as null;
   * these flags carry that.
   */
  abstract val hasPixelBuffer: Boolean
  abstract val nativeBuffer: NativeBuffer
  abstract val hasNativeBuffer: Boolean
  /**
   * A flat DoubleArray rather than nested rows; length and element order come from the
   * implementation.
   */
  abstract val cameraIntrinsicMatrix: DoubleArray

  // Methods
  /**
   * Converts a point from the [Frame]'s coordinate system to the Camera's coordinate system.
   */
  abstract fun convertFramePointToCameraPoint(point: Point): Point
  /**
   * Converts a point from the Camera's coordinate system to the [Frame]'s coordinate system.
   */
  abstract fun convertCameraPointToFramePoint(point: Point): Point
}
