/*
 * Declares the Kotlin side of an image factory that a subclass implements, with one loader per
 * source: file path, resource name, symbol, encoded data, raw pixels, thumbhash bytes, or a blank
 * image. Each source has a variant that returns a HybridImageSpec directly, and every source
 * except symbols also has one that returns a Promise of it. createCxxPart binds this instance to a
 * CxxPart whose initHybrid is native.
 */
package com.jalderix.nitro.image

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.ArrayBuffer
import com.jalderix.nitro.core.HybridObject
import com.jalderix.nitro.core.Promise

/**
 * A Kotlin class representing the ImageFactory HybridObject.
 * Implement this abstract class to create instances of JS objects in Kotlin.
 */
@Keep
@DoNotStrip
abstract class HybridImageFactorySpec: HybridObject() {
  companion object {
    protected const val TAG = "HybridImageFactorySpec"
  }

  /**
   * Overrides the base hook so that the native counterpart is always this class's CxxPart,
   * constructed with this instance.
   */
  @DoNotStrip
  override fun createCxxPart(): CxxPart = CxxPart(this)

  /**
   * The text is fixed and shows no per-instance state.
   */
  override fun toString(): String {
    return "[HybridObject ImageFactory]"
  }

  // Methods
  @DoNotStrip
  @Keep
  abstract fun loadFromFile(path: String): HybridImageSpec
  @DoNotStrip
  @Keep
  abstract fun loadFromFileAsync(path: String): Promise<HybridImageSpec>
  @DoNotStrip
  @Keep
  abstract fun loadFromResources(name: String): HybridImageSpec
  @DoNotStrip
  @Keep
  abstract fun loadFromResourcesAsync(name: String): Promise<HybridImageSpec>
  @DoNotStrip
  @Keep
  abstract fun loadFromSymbol(symbol: String): HybridImageSpec
  @DoNotStrip
  @Keep
  abstract fun loadFromEncodedImageData(encodedData: EncodedImageData): HybridImageSpec
  @DoNotStrip
  @Keep
  abstract fun loadFromEncodedImageDataAsync(encodedData: EncodedImageData): Promise<HybridImageSpec>
  /**
   * releaseImmediately is nullable, so callers may omit it, and implementations must handle null.
   */
  @DoNotStrip
  @Keep
  abstract fun loadFromRawPixelData(rawPixels: RawPixelData, releaseImmediately: Boolean?): HybridImageSpec
  @DoNotStrip
  @Keep
  abstract fun loadFromRawPixelDataAsync(rawPixels: RawPixelData, releaseImmediately: Boolean?): Promise<HybridImageSpec>
  @DoNotStrip
  @Keep
  abstract fun loadFromThumbHash(thumbhash: ArrayBuffer): HybridImageSpec
  @DoNotStrip
  @Keep
  abstract fun loadFromThumbHashAsync(thumbhash: ArrayBuffer): Promise<HybridImageSpec>
  /**
   * Width and height are Doubles, not Ints, so each implementation decides how to round fractional
   * sizes.
   */
  @DoNotStrip
  @Keep
  abstract fun createBlankImage(width: Double, height: Double, opaque: Boolean, backgroundColor: Color): HybridImageSpec
  @DoNotStrip
  @Keep
  abstract fun createBlankImageAsync(width: Double, height: Double, opaque: Boolean, backgroundColor: Color): Promise<HybridImageSpec>

  // Child
  protected open class CxxPart(javaPart: HybridImageFactorySpec): HybridObject.CxxPart(javaPart) {
    // The body is provided natively through JNI, so calling it before the native library is loaded
    // throws UnsatisfiedLinkError.
    protected external override fun initHybrid(): HybridData
  }
}
