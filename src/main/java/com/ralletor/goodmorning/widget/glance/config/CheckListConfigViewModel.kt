/*
 * Backs the checklist widget's configuration screen. init loads all checklists and the widget's
 * saved settings from the "WidgetPrefs" preferences into one immutable UI state flow. The
 * selection callbacks replace that state with edited copies. save writes the state back under keys
 * suffixed with the widget id, then pushes freshly loaded checklist state into the Glance widget.
 * The file and key names read in init must match those written in save, or a reopened screen shows
 * defaults; save also needs init to have filled the checklist list, since it only writes when the
 * selected index resolves to a checklist.
 */
package com.ralletor.goodmorning.widget.glance.config

import android.app.Application
import android.content.Context
import android.graphics.Color

import androidx.core.content.edit
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.ralletor.goodmorning.model.widget.WidgetType
import com.ralletor.goodmorning.widget.glance.state.GlanceCheckList
import com.ralletor.goodmorning.widget.glance.state.WidgetColorType
import com.ralletor.goodmorning.widget.glance.state.WidgetFontSizeType
import com.ralletor.goodmorning.widget.glance.state.WidgetGlanceStateDefinition
import com.ralletor.goodmorning.widget.glance.state.WidgetStateRepository

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The application is held so init can reach preferences without a passed context, while save uses
 * the context its caller gives.
 */
class CheckListConfigViewModel(
    private val repository: WidgetStateRepository,
    application: Application
) : AndroidViewModel(application) {

    /**
     * These defaults are what the screen shows before init finishes or after it fails;
     * transparency is an alpha of 0..255, and an index of -1 means no checklist is chosen.
     */
    data class CheckListConfigUiState(
        val selectedColor: WidgetColorType = WidgetColorType.WHITE,
        val transparency: Int = 255,
        val isSystemMode: Boolean = true,
        val checkLists: List<GlanceCheckList> = emptyList(),
        val selectedCheckListIndex: Int = -1,
        val selectedFontSize: WidgetFontSizeType = WidgetFontSizeType.MEDIUM,
        val isCheckListSelectModalVisible: Boolean = false,
        val isThemeSelectModalVisible: Boolean = false,
        val isFontSizeSelectModalVisible: Boolean = false,
        val isSaveEnabled: Boolean = false
    )

    private val _uiState = MutableStateFlow(CheckListConfigUiState())
    val uiState: StateFlow<CheckListConfigUiState> = _uiState.asStateFlow()

    /**
     * Kept so that calling init again cancels a load still running, and an older load cannot
     * overwrite the state after a newer one.
     */
    private var initJob: Job? = null

    fun init(appWidgetId: Int) {
        initJob?.cancel()
        initJob = viewModelScope.launch {
            // Any failure while loading is swallowed, leaving the UI state as it was before init.
            try {
                withContext(Dispatchers.IO) {
                    val checkLists = repository.loadAllCheckLists()

                    val prefs = getApplication<Application>().getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
                    val colorInt = prefs.getInt("widget_color_$appWidgetId", Color.WHITE)
                    val transparency = prefs.getInt("widget_opacity_$appWidgetId", 255)
                    val isSystemMode = prefs.getBoolean("widget_system_mode_$appWidgetId", true)
                    val checkListId = prefs.getString("widget_checklist_id_$appWidgetId", null)
                    val fontSizeString = prefs.getString("widget_checklist_font_size_$appWidgetId", null)

                    // Only an exact stored Color.WHITE maps to WHITE; any other int maps to BLACK,
                    // and a missing key defaults to white.
                    val color = when (colorInt) {
                        Color.WHITE -> WidgetColorType.WHITE
                        else -> WidgetColorType.BLACK
                    }

                    // indexOfFirst gives -1 when the saved id matches no loaded checklist, the
                    // same as having no saved id, so saving stays disabled until the user picks
                    // one.
                    val selectedIndex = checkListId?.let { id ->
                        checkLists.indexOfFirst { it.id == id }
                    } ?: -1

                    // An unknown or missing stored name falls back to MEDIUM.
                    val fontSize = WidgetFontSizeType.entries.find { it.name == fontSizeString }
                        ?: WidgetFontSizeType.MEDIUM

                    _uiState.update { state ->
                        state.copy(
                            selectedColor = color,
                            transparency = transparency,
                            isSystemMode = isSystemMode,
                            checkLists = checkLists,
                            selectedCheckListIndex = selectedIndex,
                            selectedFontSize = fontSize,
                            isSaveEnabled = selectedIndex >= 0
                        )
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    fun showCheckListModal() {
        _uiState.update { it.copy(isCheckListSelectModalVisible = true) }
    }

    fun hideCheckListModal() {
        _uiState.update { it.copy(isCheckListSelectModalVisible = false) }
    }

    fun showThemeModal() {
        _uiState.update { it.copy(isThemeSelectModalVisible = true) }
    }

    fun hideThemeModal() {
        _uiState.update { it.copy(isThemeSelectModalVisible = false) }
    }

    fun showFontSizeModal() {
        _uiState.update { it.copy(isFontSizeSelectModalVisible = true) }
    }

    fun hideFontSizeModal() {
        _uiState.update { it.copy(isFontSizeSelectModalVisible = false) }
    }

    /**
     * The index is not range-checked here; save looks it up with getOrNull, so an out-of-range
     * index ends save without writing anything.
     */
    fun onCheckListSelected(index: Int) {
        _uiState.update {
            it.copy(
                selectedCheckListIndex = index,
                isSaveEnabled = true
            )
        }
    }

    fun onColorSelected(color: WidgetColorType) {
        // Picking a color explicitly leaves system mode
        _uiState.update { it.copy(selectedColor = color, isSystemMode = false) }
    }

    /**
     * For example, step 5 gives 127.5, which rounds to 128, while step 10 gives 255.
     */
    fun onTransparencyChanged(value: Int) {
        // Slider steps 0..10 are mapped onto an alpha of 0..255
        _uiState.update { it.copy(transparency = (value * 255f / 10).roundToInt()) }
    }

    fun onFontSizeSelected(size: WidgetFontSizeType) {
        _uiState.update { it.copy(selectedFontSize = size) }
    }

    /**
     * Reads one snapshot of the state, so changes made while this suspends cannot mix into a
     * single save.
     */
    suspend fun save(context: Context, appWidgetId: Int, isSystemDarkMode: Boolean) {
        val currentState = _uiState.value

        // In system mode the stored color follows dark mode at the moment of saving, so dark gives
        // BLACK and light gives WHITE; the system-mode flag itself is stored too.
        val actualColor = if (currentState.isSystemMode) {
            if (isSystemDarkMode) WidgetColorType.BLACK else WidgetColorType.WHITE
        } else {
            currentState.selectedColor
        }

        // With no resolvable checklist (index -1 or out of range), save returns without writing
        // preferences or updating the widget.
        val selectedCheckList = currentState.checkLists.getOrNull(currentState.selectedCheckListIndex) ?: return

        // Preferences are written before the widget state is rebuilt below; the default non-commit
        // edit makes the values visible in memory at once and writes them to disk later.
        withContext(Dispatchers.IO) {
            context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
                .edit {
                    putInt("widget_color_$appWidgetId",
                        if (actualColor == WidgetColorType.WHITE) Color.WHITE else Color.BLACK)
                    putInt("widget_opacity_$appWidgetId", currentState.transparency)
                    putBoolean("widget_system_mode_$appWidgetId", currentState.isSystemMode)

                    putString("widget_type_$appWidgetId", WidgetType.CHECKLIST.type)
                    putString("widget_checklist_id_$appWidgetId", selectedCheckList.id)
                    putString("widget_checklist_font_size_$appWidgetId", currentState.selectedFontSize.name)
                }
        }

        // Failures while refreshing the widget are swallowed, so the saved preferences remain even
        // if the widget is not updated.
        try {
            val glanceManager = GlanceAppWidgetManager(context)
            // A null Glance id skips the widget update.
            val glanceId = glanceManager.getGlanceIdBy(appWidgetId)

            glanceId?.let {
                val updatedState = withContext(Dispatchers.IO) {
                    repository.loadCheckListState(appWidgetId)
                }

                // The lambda ignores the current widget state and replaces it entirely with the
                // state just loaded.
                updateAppWidgetState(
                    context = context,
                    definition = WidgetGlanceStateDefinition,
                    glanceId = glanceId
                ) { updatedState }
            }
        } catch (_: Exception) {
        }
    }

    companion object {
        /**
         * Returns a CheckListConfigViewModel built from the given repository and application for
         * any requested modelClass.
         */
        fun Factory(repository: WidgetStateRepository, application: Application): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    CheckListConfigViewModel(repository, application) as T
            }
    }
}
