/*
 * Sets up the base widget configuration activity in grid mode for the Widget provider. It renders
 * the configuration screen from the view model's state and routes each screen event to a view
 * model call or to the activity's own save and finish methods.
 */
package com.ralletor.goodmorning.widget.glance.config

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.ralletor.goodmorning.Widget
import com.ralletor.goodmorning.widget.glance.config.screen.GridWidgetConfigScreen

/**
 * Configuration Activity for Grid Widget
 * 
 * Allows users to configure:
 * - Widget transparency
 * - Color theme
 * - Displayed tags
 * - Completed item display
 */
class WidgetGridConfigActivity : WidgetBaseConfigActivity() {
    override val isGridMode: Boolean = true
    override val widgetProviderClass: Class<*> = Widget::class.java
    
    @Composable
    override fun ConfigContent() {
        // collectAsState recomposes the screen each time the view model emits a new configuration
        // state.
        val configState by viewModel.configState.collectAsState()
        
        GridWidgetConfigScreen(
            state = configState,
            onTransparencyChange = viewModel::onTransparencyChanged,
            onThemeClick = viewModel::showThemeModal,
            onColorSelected = { color ->
                viewModel.onColorSelected(color)
                viewModel.hideThemeModal()
            },
            onDismissThemeModal = viewModel::hideThemeModal,
            onTagClick = viewModel::showTagModal,
            onTagToggled = viewModel::onTagToggled,
            onDismissTagModal = viewModel::hideTagModal,
            onShowCompletedChange = viewModel::onShowCompletedChanged,
            onSaveClick = ::saveAndFinish,
            onCancelClick = ::finish
        )
    }
}
