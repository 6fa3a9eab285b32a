/*
 * Declares the abstract contract for a camera preview view that is shared with native code through
 * fbjni. Subclasses implement the properties and methods, and createCxxPart binds a CxxPart whose
 * native initHybrid creates the C++ side. The two event callbacks cross the bridge through private
 * _cxx accessors. On the way out they wrap a stored Kotlin lambda in Func_void_java. On the way in
 * they store an incoming Func_void directly as the lambda.
 */
package com.jalderix.nitro.camera

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.HybridObject
import com.jalderix.nitro.core.Promise
import com.jalderix.nitro.image.HybridImageSpec

@Suppress("KotlinJniMissingFunction") // we use fbjni.
abstract class HybridPreviewViewSpec() : Ec.a_2() {
  protected open class CxxPart(javaPart: HybridPreviewViewSpec): HybridObject.CxxPart(javaPart) {
    /**
     * Implemented in C++; returns the HybridData that ties this Kotlin object to its native
     * counterpart.
     */
    external override fun initHybrid(): HybridData
  }

  companion object {
    protected const val TAG = "HybridPreviewViewSpec"
  }

  // Properties
  @get:DoNotStrip
  @get:Keep
  @set:DoNotStrip
  @set:Keep
  abstract var previewOutput: HybridCameraPreviewOutputSpec

  @get:DoNotStrip
  @get:Keep
  @set:DoNotStrip
  @set:Keep
  abstract var resizeMode: PreviewResizeMode

  @get:DoNotStrip
  @get:Keep
  @set:DoNotStrip
  @set:Keep
  abstract var implementationMode: PreviewImplementationMode

  /**
   * As with the properties above, the setter is also kept and unstripped, so the whole array can be
   * assigned by name after shrinking.
   */
  @get:DoNotStrip
  @get:Keep
  @set:DoNotStrip
  @set:Keep
  abstract var gestureControllers: Array<HybridGestureControllerSpec>

  // Methods
  @Keep
  @DoNotStrip
  @Suppress("RedundantVisibilityModifier")
  public abstract fun takeSnapshot(): Promise<HybridImageSpec>

  /**
   * size is optional, and what a null size means is left to the subclass.
   */
  @Keep
  @DoNotStrip
  @Suppress("RedundantVisibilityModifier")
  public abstract fun createMeteringPoint(x: Double, y: Double, size: Double?): HybridMeteringPointSpec

  @Keep
  @DoNotStrip
  @Suppress("RedundantVisibilityModifier")
  public abstract fun convertCameraPointToViewPoint(point: Point): Point

  @Keep
  @DoNotStrip
  @Suppress("RedundantVisibilityModifier")
  public abstract fun convertViewPointToCameraPoint(point: Point): Point

  @Keep
  @DoNotStrip
  @Suppress("RedundantVisibilityModifier")
  public abstract fun convertScannedObjectCoordinatesToViewCoordinates(scannedObject: HybridScannedObjectSpec): HybridScannedObjectSpec

  // Events
  @get:DoNotStrip
  @get:Keep
  @set:DoNotStrip
  @set:Keep
  abstract var onPreviewStarted: (() -> Unit)?

  @get:DoNotStrip
  @get:Keep
  @set:DoNotStrip
  @set:Keep
  abstract var onPreviewStopped: (() -> Unit)?

  @DoNotStrip
  @Keep
  private fun getOnPreviewStarted_cxx(): Func_void? {
    val __result = onPreviewStarted
    // A new Func_void_java is allocated on every read, so native code gets a fresh wrapper each
    // time; a null event stays null.
    if (__result != null) { return Func_void_java(__result) } else { return null }
  }

  @DoNotStrip
  @Keep
  private fun getOnPreviewStopped_cxx(): Func_void? {
    val __result = onPreviewStopped
    if (__result != null) { return Func_void_java(__result) } else { return null }
  }

  @DoNotStrip
  @Keep
  private fun setOnPreviewStarted_cxx(onPreviewStarted: Func_void?) {
    val __result: (() -> Unit)?
    if (onPreviewStarted != null) { __result = onPreviewStarted } else { __result = null }
    // The native function object itself becomes the stored lambda, so a later
    // getOnPreviewStarted_cxx wraps it again in Func_void_java rather than handing back the same
    // object.
    this.onPreviewStarted = __result
  }

  @DoNotStrip
  @Keep
  private fun setOnPreviewStopped_cxx(onPreviewStopped: Func_void?) {
    val __result: (() -> Unit)?
    if (onPreviewStopped != null) { __result = onPreviewStopped } else { __result = null }
    this.onPreviewStopped = __result
  }

  // Default implementation of `HybridObject.toString()`
  override fun toString(): String {
    return "[HybridObject PreviewView]"
  }

  // Implementations of sub-classes of this HybridObject
  override fun createCxxPart(): CxxPart {
    // Each call returns a fresh CxxPart for this object; the return type is this class's own
    // nested CxxPart, not the base one.
    return CxxPart(this)
  }
}
