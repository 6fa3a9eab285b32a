package com.ralletor.goodmorning.delegates

import android.view.ViewTreeObserver
import com.ralletor.goodmorning.MainActivity

/**
 * Delegate for handling screen dimension changes and emitting updates.
 * 
 * Handles:
 * - Multi-window mode change detection and dimension recalculation
 * - Global layout listener for dimension updates
 * - Emitting dimension updates through the activity
 */
class DimensionDelegate(
    private val activity: MainActivity
) {
    companion object {
        private const val TAG = "DimensionDelegate"
    }
    
    private var dimensionLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    
    /**
     * Called when the activity resumes.
     * Adds global layout listener to detect dimension changes.
     */
    fun onResume() {
        // Add global layout listener to detect dimension changes
        if (dimensionLayoutListener == null) {
            // The null guard means repeated onResume calls register only one listener. The
            // listener fires on every layout pass, so the event can be emitted many times for one
            // change.
            dimensionLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
                // Only emit if activity is not finishing or destroyed
                if (!activity.isFinishing && !activity.isDestroyed) {
                    activity.emitUpdateDimensionsEvent()
                }
            }
            activity.window.decorView.viewTreeObserver.addOnGlobalLayoutListener(dimensionLayoutListener)
        }
    }
    
    /**
     * Called when window focus changes.
     * Re-runs configuration handling when window gains focus.
     */
    fun onWindowFocusChanged(hasFocus: Boolean) {
        // Re-run configuration handling on focus
        if (hasFocus) {
            // Posting runs the handling after the focus callback returns, not inside it.
            activity.window.decorView.post {
                activity.onConfigurationChanged(activity.resources.configuration)
            }
        }
    }
    
    /**
     * Called when multi-window mode changes.
     * Recalculates layout dimensions after leaving multi-window mode.
     * 
     * @param isInMultiWindowMode True if the activity is in multi-window mode
     */
    fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean) {
        if (!isInMultiWindowMode) {
            // Exiting multi-window mode - recalculate layout after a short delay
            activity.window.decorView.postDelayed({
                activity.onConfigurationChanged(activity.resources.configuration)
            }, 200)
        }
    }
    
    /**
     * Called when the activity is destroyed.
     * Removes the global layout listener.
     */
    fun onDestroy() {
        dimensionLayoutListener?.let { listener ->
            // Remove global layout listener on UI thread
            activity.runOnUiThread {
                try {
                    // While finishing, removal is skipped. The field is still cleared below, so a
                    // later onResume registers a new listener.
                    if (!activity.isFinishing) {
                        activity.window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(listener)
                    }
                } catch (e: Exception) {
                    // Ignore removal errors
                }
            }
            // Cleared at once, before the queued removal runs. The removal uses the captured
            // listener, not this field.
            dimensionLayoutListener = null
        }
    }
}
