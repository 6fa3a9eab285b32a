/*
 * Lets JavaScript read the events held by NativeEventBuffer and then drop a given number of them.
 * Every call settles its promise, and any exception becomes a PEEK_FAILED or REMOVE_FAILED
 * rejection.
 */
package com.ralletor.goodmorning.module

import com.ralletor.goodmorning.NativeEventBufferSpec
import com.ralletor.goodmorning.utils.NativeEventBuffer
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext

class NativeEventBufferModule(private val context: ReactApplicationContext) : NativeEventBufferSpec(context) {
  override fun getName() = "NativeEventBuffer"

  override fun peekEvents(promise: Promise) {
    try {
      promise.resolve(NativeEventBuffer.peek(context))
    } catch (e: Exception) {
      promise.reject("PEEK_FAILED", e)
    }
  }

  /**
   * The count arrives as a JS number, and toInt truncates it toward zero, so 2.9 removes 2 and NaN
   * becomes 0.
   */
  override fun removeEvents(count: Double, promise: Promise) {
    try {
      NativeEventBuffer.remove(context, count.toInt())
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("REMOVE_FAILED", e)
    }
  }
}
