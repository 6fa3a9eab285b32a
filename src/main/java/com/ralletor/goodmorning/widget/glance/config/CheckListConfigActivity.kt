/*
 * Lets the user set up one checklist home-screen widget before the host places it. The widget id
 * comes from the launching intent, a Compose screen renders the view model's state and sends every
 * click back to it, and saving persists the settings, asks the widget provider to redraw and
 * returns the id. The result is set to cancelled before anything else, so any exit other than a
 * successful save cancels placement. While this screen is in front, a session replay object found
 * among the application's lifecycle callbacks is stopped, and it is started again when the screen
 * pauses.
 */
package com.ralletor.goodmorning.widget.glance.config

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope

import com.ralletor.goodmorning.widget.CheckListWidget
import com.ralletor.goodmorning.widget.glance.config.screen.CheckListWidgetConfigScreen
import com.ralletor.goodmorning.widget.glance.state.WidgetStateRepository

import kotlinx.coroutines.launch

class CheckListConfigActivity : ComponentActivity() {

    companion object {
        private const val TAG = "CheckListConfigActivity"
    }

    /**
     * The factory runs lazily on first access, which is the init call in onCreate, so
     * applicationContext and application are available by then.
     */
    private val viewModel: CheckListConfigViewModel by viewModels {
        CheckListConfigViewModel.Factory(
            WidgetStateRepository(applicationContext),
            application
        )
    }

    /**
     * Stays INVALID until onCreate reads the intent; saveAndFinish relies on the value read there.
     */
    private var appWidgetId: Int = AppWidgetManager.INVALID_APPWIDGET_ID

    @Suppress("LongMethod")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set first so that Back, the Cancel button or the early return below all leave
        // RESULT_CANCELED, which makes the host drop the new widget.
        setResult(RESULT_CANCELED)

        appWidgetId = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        )

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        // Phones: lock portrait. Tablets: allow rotation.
        val smallestWidthDp = resources.configuration.smallestScreenWidthDp
        // A smallest width under 600 dp counts as a phone: 411 locks portrait, while 800 keeps the
        // orientation from the manifest.
        if (smallestWidthDp < 600) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Content draws behind the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Runs before setContent, so the view model has the id before the screen first collects
        // uiState.
        viewModel.init(appWidgetId)

        setContent {
            // The screen recomposes on each new state.
            val uiState by viewModel.uiState.collectAsState()

            CheckListWidgetConfigScreen(
                state = uiState,
                onCheckListSelectClick = viewModel::showCheckListModal,
                onThemeClick = viewModel::showThemeModal,
                onFontSizeClick = viewModel::showFontSizeModal,
                onTransparencyChange = viewModel::onTransparencyChanged,
                onCheckListSelected = { index: Int ->
                    viewModel.onCheckListSelected(index)
                    viewModel.hideCheckListModal()
                },
                onColorSelected = { colorType ->
                    viewModel.onColorSelected(colorType)
                    viewModel.hideThemeModal()
                },
                onFontSizeSelected = { fontSizeType ->
                    viewModel.onFontSizeSelected(fontSizeType)
                    viewModel.hideFontSizeModal()
                },
                onDismissCheckListModal = viewModel::hideCheckListModal,
                onDismissThemeModal = viewModel::hideThemeModal,
                onDismissFontSizeModal = viewModel::hideFontSizeModal,
                onSaveClick = ::saveAndFinish,
                onCancelClick = ::finish
            )
        }
    }

    /**
     * Starts or stops the session replay instance registered among the
     * application's activity lifecycle callbacks. The instance is found via
     * reflection by matching its class name.
     */
    private fun startSessionReplay() {
        invokeSessionReplay("start")
    }

    private fun stopSessionReplay() {
        // Only stop warns when nothing is found; start returns quietly.
        if (!invokeSessionReplay("stop")) {
            Log.w(TAG, "SessionReplay stop: instance not found in lifecycle callbacks")
        }
    }

    /**
     * Returns true only if a callback whose class name contains "SessionReplay" exists and its
     * public no-argument method ran; a missing field, list or method, or any other reflection
     * error, is logged and yields false.
     */
    private fun invokeSessionReplay(methodName: String): Boolean = try {
        val lifecycleCallbacksField = Application::class.java.getDeclaredField("mActivityLifecycleCallbacks")
        lifecycleCallbacksField.isAccessible = true
        // Returns false if the field value is not a List.
        val callbacks = lifecycleCallbacksField.get(application) as? List<*> ?: return false
        val instance = callbacks.firstOrNull { cb ->
            cb != null && cb::class.java.name.contains("SessionReplay")
        } ?: return false
        val replayMethod = instance::class.java.getMethod(methodName)
        replayMethod.invoke(instance)
        true
    } catch (e: Exception) {
        Log.w(TAG, "SessionReplay $methodName via reflection failed: ${e.message}")
        false
    }

    /**
     * Recording restarts once this screen is no longer in front.
     */
    override fun onPause() {
        super.onPause()
        startSessionReplay()
    }

    override fun onResume() {
        super.onResume()
        // Stop only after the current resume pass has completed.
        window.decorView.post { stopSessionReplay() }
    }

    private fun saveAndFinish() {
        // Tied to the activity lifecycle: if the activity is destroyed mid-save, the coroutine is
        // cancelled and finish is never reached.
        lifecycleScope.launch {
            try {
                // Only the night bits of uiMode count: UI_MODE_NIGHT_YES gives true, while
                // NIGHT_NO or UNDEFINED gives false.
                val isDark = (resources.configuration.uiMode and
                    Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                viewModel.save(this@CheckListConfigActivity, appWidgetId, isDark)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to save widget config", e)
                // On failure the screen stays open with the cancelled result, so the user can
                // retry or cancel.
                return@launch
            }

            // An explicit update broadcast carrying only this id makes the provider redraw just
            // this widget with the saved settings.
            val intent = Intent(this@CheckListConfigActivity, CheckListWidget::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
            }
            sendBroadcast(intent)

            // RESULT_OK with the id tells the host to keep the widget.
            setResult(
                RESULT_OK,
                Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            )
            finish()
        }
    }
}
