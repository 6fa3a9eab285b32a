/*
 * Declares the Kotlin side of a factory that returns HybridImageLoaderSpec objects rather than
 * images. It has one abstract creator per source: file path, resource name, symbol, encoded data
 * or raw pixels. Every creator is synchronous, and none returns a Promise. createCxxPart binds the
 * instance to a native CxxPart.
 */
package com.jalderix.nitro.image

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.HybridObject

/**
 * A Kotlin class representing the ImageLoaderFactory HybridObject.
 * Implement this abstract class to create instances of JS objects in Kotlin.
 */
@Keep
@DoNotStrip
abstract class HybridImageLoaderFactorySpec: HybridObject() {
  companion object {
    protected const val TAG = "HybridImageLoaderFactorySpec"
  }

  @DoNotStrip
  override fun createCxxPart(): CxxPart = CxxPart(this)

  override fun toString(): String {
    return "[HybridObject ImageLoaderFactory]"
  }

  // Methods
  @DoNotStrip
  @Keep
  abstract fun createFileImageLoader(path: String): HybridImageLoaderSpec
  @DoNotStrip
  @Keep
  abstract fun createResourceImageLoader(resource: String): HybridImageLoaderSpec
  @DoNotStrip
  @Keep
  abstract fun createSymbolImageLoader(symbol: String): HybridImageLoaderSpec
  @DoNotStrip
  @Keep
  abstract fun createEncodedImageDataImageLoader(data: EncodedImageData): HybridImageLoaderSpec
  @DoNotStrip
  @Keep
  abstract fun createRawPixelDataImageLoader(data: RawPixelData): HybridImageLoaderSpec

  // Child
  protected open class CxxPart(javaPart: HybridImageLoaderFactorySpec): HybridObject.CxxPart(javaPart) {
    /**
     * The body is native, so the call fails with UnsatisfiedLinkError unless the library is
     * loaded.
     */
    protected external override fun initHybrid(): HybridData
  }
}
