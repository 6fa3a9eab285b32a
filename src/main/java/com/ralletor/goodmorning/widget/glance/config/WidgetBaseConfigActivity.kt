/*
 * Provides the shared flow for widget configuration screens. It reads the widget id from the
 * launching intent, passes it to WidgetConfigViewModel with the subclass's grid mode and optional
 * type override, and shows the subclass's Compose content. When a subclass calls saveAndFinish,
 * the view model saves with the current dark-mode flag, an explicit update broadcast goes to the
 * subclass's provider class, and the activity returns RESULT_OK with the id. Session replay is
 * stopped after each resume and started on each pause by reflecting over the Application's
 * lifecycle callback list.
 */
package com.ralletor.goodmorning.widget.glance.config

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration.UI_MODE_NIGHT_MASK
import android.content.res.Configuration.UI_MODE_NIGHT_YES
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import com.ralletor.goodmorning.model.widget.WidgetType
import com.ralletor.goodmorning.widget.glance.state.WidgetStateRepository
import kotlinx.coroutines.launch

abstract class WidgetBaseConfigActivity : ComponentActivity() {

    /**
     * Stays INVALID_APPWIDGET_ID until onCreate reads the intent, and onCreate finishes early if
     * it is still invalid, so the content that calls saveAndFinish is only set up with a real id.
     */
    protected var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * Null unless a subclass overrides it, and passed unchanged to viewModel.init.
     */
    protected open val widgetTypeOverride: WidgetType? = null
    abstract val widgetProviderClass: Class<*>
    abstract val isGridMode: Boolean

    /**
     * The factory builds a fresh WidgetStateRepository from the application context, and the view
     * model is created lazily on first access, which here is in onCreate.
     */
    protected val viewModel: WidgetConfigViewModel by viewModels(
        factoryProducer = {
            val repo = WidgetStateRepository(applicationContext)
            WidgetConfigViewModel.Factory(repo, application)
        }
    )

    // -- SessionReplay control via reflection --
    // Looks up the SessionReplay callback registered on the Application and
    // invokes its method by name. Replay is stopped while this activity is in
    // the foreground and started again when it is paused.

    private fun invokeSessionReplay(method: String): Boolean {
        try {
            // Reads the Application's private callback list; if getDeclaredField throws on a
            // runtime without this field, the catch logs it and the method returns false.
            val lifecycleCallbacksField = Application::class.java.getDeclaredField("mActivityLifecycleCallbacks")
            lifecycleCallbacksField.isAccessible = true
            val callbacks = lifecycleCallbacksField.get(application) as? List<*> ?: return false
            for (callback in callbacks) {
                // Only the first callback whose class name contains SessionReplay is invoked, and
                // later matches are ignored. getMethod is called with no parameter types, so the
                // target must be a public method that takes no arguments.
                if (callback != null && callback.javaClass.name.contains("SessionReplay")) {
                    val replayMethod = callback.javaClass.getMethod(method)
                    replayMethod.invoke(callback)
                    return true
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "SessionReplay $method via reflection failed: ${e.message}")
        }
        return false
    }

    private fun startSessionReplay() {
        invokeSessionReplay("start")
    }

    private fun stopSessionReplay() {
        // startSessionReplay ignores the result, while a failed stop is logged a second time here.
        if (!invokeSessionReplay("stop")) {
            Log.w(TAG, "SessionReplay stop: instance not found in lifecycle callbacks")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Default to RESULT_CANCELED so backing out cancels the widget placement.
        setResult(RESULT_CANCELED)

        appWidgetId = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID
        )

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        // Lock phones (smallest width below 600dp) to portrait.
        if (resources.configuration.smallestScreenWidthDp < 600) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Draw the Compose content edge to edge behind the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        viewModel.init(appWidgetId, isGridMode, widgetTypeOverride)

        setContent {
            ConfigContent()
        }
    }

    override fun onPause() {
        super.onPause()
        startSessionReplay()
    }

    override fun onResume() {
        super.onResume()
        // Stop session replay on the next frame.
        window.decorView.post {
            stopSessionReplay()
        }
    }

    @Composable
    protected abstract fun ConfigContent()

    protected fun saveAndFinish() {
        lifecycleScope.launch {
            try {
                // Masks uiMode to its night bits, so with night mode on the masked value equals
                // UI_MODE_NIGHT_YES and isDark is true.
                val isDark = (resources.configuration.uiMode and UI_MODE_NIGHT_MASK) == UI_MODE_NIGHT_YES
                viewModel.save(this@WidgetBaseConfigActivity, appWidgetId, isDark)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to save widget config", e)
                // On failure the result stays RESULT_CANCELED and the activity stays open.
                return@launch
            }

            // Broadcast an explicit update so the widget redraws.
            val updateIntent = Intent(this@WidgetBaseConfigActivity, widgetProviderClass).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
            }
            sendBroadcast(updateIntent)

            // Returning the id with RESULT_OK tells the host to keep the placed widget, and the
            // result has to be set before finish.
            setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))
            finish()
        }
    }

    companion object {
        private const val TAG = "WidgetBaseConfig"
    }
}
