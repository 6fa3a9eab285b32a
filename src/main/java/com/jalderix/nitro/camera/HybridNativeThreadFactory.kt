/*
 * Each call creates a new NamedThread with the requested name and returns it wrapped in a
 * HybridNativeThread.
 */
package com.jalderix.nitro.camera

import nativethread.HybridNativeThread
import threads.NamedThread

class HybridNativeThreadFactory: HybridNativeThreadFactorySpec() {
  override fun createNativeThread(name: String): HybridNativeThreadSpec {
    val threadImpl = NamedThread(name)
    return HybridNativeThread(threadImpl)
  }
}
