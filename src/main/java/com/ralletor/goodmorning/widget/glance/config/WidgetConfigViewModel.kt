/*
 * Holds the editable settings of a home-screen widget's configuration screen as one immutable UI
 * state exposed through a StateFlow. The flow is filled by init, which loads the widget's saved
 * state from the repository on the IO dispatcher. User actions then change it through copy-based
 * updates. Selecting a routine starts a background load of that routine's calendar or weekly data
 * and merges it into the matching list item. save reads the final state, writes it to
 * SharedPreferences and then to the widget's Glance state.
 */
package com.ralletor.goodmorning.widget.glance.config

import android.app.Application

import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.ralletor.goodmorning.model.widget.WidgetType
import com.ralletor.goodmorning.widget.getDaysOfWeek
import com.ralletor.goodmorning.widget.getSundayFirstDayOfWeek
import com.ralletor.goodmorning.widget.glance.state.GlanceRoutineItem
import com.ralletor.goodmorning.widget.glance.state.GlanceTagItem
import com.ralletor.goodmorning.widget.glance.state.WidgetColorType
import com.ralletor.goodmorning.widget.glance.state.WidgetGlanceState
import com.ralletor.goodmorning.widget.glance.state.WidgetGlanceStateDefinition
import com.ralletor.goodmorning.widget.glance.state.WidgetStateRepository

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WidgetConfigViewModel(
    private val repository: WidgetStateRepository,
    application: Application,
) : AndroidViewModel(application) {

    /**
     * transparency holds an alpha value on the 0..255 scale that onTransparencyChanged produces;
     * the default 255 is the top of that scale. The week-label and today-index defaults come from
     * the shared day helpers until init replaces them with loaded values.
     */
    data class WidgetConfigUiState(
        val selectedColor: WidgetColorType = WidgetColorType.WHITE,
        val transparency: Int = 255,
        val selectedRoutineIndex: Int = 0,
        val routines: List<GlanceRoutineItem> = emptyList(),
        val widgetType: WidgetType = WidgetType.CALENDAR,
        val isSystemMode: Boolean = true,
        val weekDayLabels: List<String> = getDaysOfWeek(),
        val todayDayIndex: Int = getSundayFirstDayOfWeek(),
        val isRoutineSelectModalVisible: Boolean = false,
        val isThemeSelectModalVisible: Boolean = false,
        val isSaveEnabled: Boolean = false,
        val availableTags: List<GlanceTagItem> = emptyList(),
        val selectedTagIds: Set<String> = emptySet(),
        val isTagSelectModalVisible: Boolean = false,
        val showCompleted: Boolean = true
    )

    /**
     * Every change goes through update, which applies the copy to the latest value, so the
     * coroutines started by init and onRoutineSelected do not overwrite each other's fields.
     */
    private val _configState = MutableStateFlow(WidgetConfigUiState())
    val configState: StateFlow<WidgetConfigUiState> = _configState.asStateFlow()

    /**
     * init keeps the running load here so a second init call cancels it; a late result from an
     * earlier widget id therefore cannot land on top of the newer one.
     */
    private var initJob: Job? = null

    fun init(appWidgetId: Int, isGridMode: Boolean = false, widgetTypeOverride: WidgetType? = null) {
        initJob?.cancel()
        initJob = viewModelScope.launch {
            try {
                val state = withContext(Dispatchers.IO) {
                    val loaded = repository.loadStateForWidget(appWidgetId)
                    // An explicit override wins over the stored type and decides which loader
                    // runs. CALENDAR and WEEK load a second, richer state that replaces the base
                    // one, and every other type keeps the base state as loaded.
                    val type = widgetTypeOverride ?: WidgetType.fromString(loaded.widgetType)

                    when (type) {
                        WidgetType.CALENDAR -> repository.loadCalendarState(appWidgetId)
                        WidgetType.WEEK -> repository.loadWeeklyState(appWidgetId)
                        else -> loaded
                    }
                }
                _configState.update {
                    // The type is read again from the returned state because that state may come
                    // from a different loader; the override still takes precedence.
                    val type = widgetTypeOverride ?: WidgetType.fromString(state.widgetType)
                    
                    // When the saved routineId matches no item, the index falls back to 0 but
                    // isSaveEnabled stays false unless isGridMode is set. The user must then pick
                    // a routine before saving.
                    it.copy(
                        selectedColor = state.color,
                        transparency = state.opacity,
                        // Position of the saved routine, or 0 if it is not in the list
                        selectedRoutineIndex = state.routines.indexOfFirst { r -> r.id == state.routineId }.coerceAtLeast(0),
                        routines = state.routines,
                        widgetType = type,
                        isSystemMode = state.isSystemMode,
                        weekDayLabels = state.weekDayLabels,
                        todayDayIndex = state.todayDayIndex,
                        isSaveEnabled = isGridMode || state.routines.any { r -> r.id == state.routineId },
                        // Tag filter config — load available tags and current filter selection
                        availableTags = state.availableTags,
                        selectedTagIds = state.selectedTagIds.toSet(),
                        // Load the show-completed toggle
                        showCompleted = state.showCompleted
                    )
                }
            } catch (e: Exception) { }
        }
    }

    /**
     * Picking a colour leaves system mode, so save stores this colour instead of deriving black or
     * white from the theme.
     */
    fun onColorSelected(color: WidgetColorType) {
        _configState.update { it.copy(selectedColor = color, isSystemMode = false) }
    }

    /**
     * Example: level 5 gives 127.5, rounded to 128, and level 10 gives 255. The input is not
     * clamped, so level 11 would give 281.
     */
    fun onTransparencyChanged(level: Int) {
        // level is 0..10; map to an alpha of 0..255
        val alpha = (level * 255f / 10).roundToInt()
        _configState.update { it.copy(transparency = alpha) }
    }

    /**
     * Save is enabled before the index is checked; an index outside the list returns early and
     * loads no routine data.
     */
    fun onRoutineSelected(index: Int) {
        _configState.update { it.copy(selectedRoutineIndex = index, isSaveEnabled = true) }

        // Load routine-specific data for the selected routine
        val current = _configState.value
        val item = current.routines.getOrNull(index) ?: return
        // Each selection launches its own untracked coroutine. Results are merged by routine id,
        // not by index, so each load patches only its own item, even when selections happen
        // quickly one after another.
        when (current.widgetType) {
            WidgetType.CALENDAR -> {
                viewModelScope.launch {
                    val data = withContext(Dispatchers.IO) {
                        repository.buildCalendarDataForRoutine(item.id)
                    }
                    // The lambda works on the latest state, not on the captured current value, so
                    // changes made while the data was loading are kept.
                    _configState.update {
                        it.copy(routines = it.routines.map { r ->
                            if (r.id == item.id) r.copy(calendarStatus = data) else r
                        })
                    }
                }
            }
            WidgetType.WEEK -> {
                viewModelScope.launch {
                    val data = withContext(Dispatchers.IO) {
                        repository.buildWeeklyDataForRoutine(item.id)
                    }
                    _configState.update {
                        it.copy(routines = it.routines.map { r ->
                            if (r.id == item.id) r.copy(weeklyStatus = data) else r
                        })
                    }
                }
            }
            else -> { }
        }
    }

    /**
     * The modal flags only control visibility; they leave selection and save state unchanged.
     */
    fun showRoutineModal() {
        _configState.update { it.copy(isRoutineSelectModalVisible = true) }
    }

    fun hideRoutineModal() {
        _configState.update { it.copy(isRoutineSelectModalVisible = false) }
    }

    fun showThemeModal() {
        _configState.update { it.copy(isThemeSelectModalVisible = true) }
    }

    fun hideThemeModal() {
        _configState.update { it.copy(isThemeSelectModalVisible = false) }
    }

    // ── Tag filter config ──────────────────────────────────────────────────────
    fun showTagModal() {
        _configState.update { it.copy(isTagSelectModalVisible = true) }
    }

    fun hideTagModal() {
        _configState.update { it.copy(isTagSelectModalVisible = false) }
    }

    /**
     * remove returns false when the id is absent, and the id is then added, so each call flips its
     * membership. Working on a copy leaves the previous state's set unchanged.
     */
    fun onTagToggled(tagId: String) {
        _configState.update {
            val newIds = it.selectedTagIds.toMutableSet().apply {
                if (!remove(tagId)) add(tagId)
            }
            it.copy(selectedTagIds = newIds)
        }
    }

    fun onShowCompletedChanged(show: Boolean) {
        _configState.update { it.copy(showCompleted = show) }
    }

    /**
     * In system mode the colour is fixed at save time from isDarkTheme, BLACK for dark and WHITE
     * otherwise.
     */
    suspend fun save(context: android.content.Context, appWidgetId: Int, isDarkTheme: Boolean) {
        val state = _configState.value
        val colorToSave: WidgetColorType = if (state.isSystemMode) {
            if (isDarkTheme) WidgetColorType.BLACK else WidgetColorType.WHITE
        } else {
            state.selectedColor
        }

        // Save to SharedPreferences
        val prefs = context.getSharedPreferences(
            "WidgetPrefs",
            android.content.Context.MODE_PRIVATE
        )
        // WHITE is stored as Color.WHITE and every other colour as Color.BLACK. The routine id is
        // written only when the index points to an item, so an invalid index leaves any earlier
        // value. apply() writes asynchronously.
        prefs.edit().apply {
            putInt("widget_color_$appWidgetId", if (colorToSave == WidgetColorType.WHITE) android.graphics.Color.WHITE else android.graphics.Color.BLACK)
            putInt("widget_opacity_$appWidgetId", state.transparency)
            putBoolean("widget_system_mode_$appWidgetId", state.isSystemMode)
            putString("widget_type_$appWidgetId", state.widgetType.type)
            val selectedRoutine = state.routines.getOrNull(state.selectedRoutineIndex)
            selectedRoutine?.let { putString("widget_routine_id_$appWidgetId", it.id) }
            putStringSet("widget_tag_ids_$appWidgetId", state.selectedTagIds)
            putBoolean("widget_show_completed_$appWidgetId", state.showCompleted)
            apply()
        }

        // Update Glance state
        try {
            // If no Glance id exists for this widget, the method returns with only the preferences
            // written.
            val glanceId = androidx.glance.appwidget.GlanceAppWidgetManager(context)
                .getGlanceIdBy(appWidgetId) ?: return

            // The transform receives the widget's current Glance state and keeps its routineId
            // when no routine is selected. Tag ids are stored as a list in that state.
            updateAppWidgetState(
                context,
                WidgetGlanceStateDefinition,
                glanceId,
            ) { current: WidgetGlanceState ->
                val selectedRoutine = state.routines.getOrNull(state.selectedRoutineIndex)
                current.copy(
                    color = colorToSave,
                    opacity = state.transparency,
                    routineId = selectedRoutine?.id ?: current.routineId,
                    isSystemMode = state.isSystemMode,
                    widgetType = state.widgetType.type,
                    selectedTagIds = state.selectedTagIds.toList(),
                    showCompleted = state.showCompleted
                )
            }
        } catch (e: Exception) { }
    }

    companion object {
        fun Factory(
            repository: WidgetStateRepository,
            application: Application,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : androidx.lifecycle.ViewModel> create(modelClass: Class<T>): T {
                // modelClass is ignored and the result is cast, so this factory is meant only for
                // requests for WidgetConfigViewModel.
                return WidgetConfigViewModel(repository, application) as T
            }
        }
    }
}
