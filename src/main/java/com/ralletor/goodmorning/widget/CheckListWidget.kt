/*
 * Widget receiver for the check-list widget. It keeps the base receiver's refresh flow and
 * supplies only its Glance widget and its state loader.
 */
package com.ralletor.goodmorning.widget

import com.ralletor.goodmorning.widget.glance.state.WidgetGlanceState
import com.ralletor.goodmorning.widget.glance.state.WidgetStateRepository
import com.ralletor.goodmorning.widget.glance.widget.CheckListGlanceWidget

class CheckListWidget : DateAwareGlanceReceiver() {
    override val glanceAppWidget: CheckListGlanceWidget = CheckListGlanceWidget()

    /**
     * Called once per placed widget id inside the base refresh loop.
     */
    override suspend fun loadStateForId(repository: WidgetStateRepository, widgetId: Int): WidgetGlanceState =
        repository.loadCheckListState(widgetId)
}
