/*
 * Glance receiver for the Lumi widget that keeps the broadcast alive while rendering, and fills
 * each widget's state with the cached Lumi message. launchWork renders once from the cache, then
 * asks LumiMessageResolver to refresh and renders again only when that call reports new content.
 * loadStateForId supplies the message that each render shows.
 */
package com.ralletor.goodmorning.widget

import android.content.Context
import com.ralletor.goodmorning.widget.glance.state.WidgetGlanceState
import com.ralletor.goodmorning.widget.glance.state.WidgetStateRepository
import com.ralletor.goodmorning.widget.glance.widget.LumiGlanceWidget
import com.ralletor.goodmorning.widget.lumi.LumiMessageResolver
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class LumiWidget : DateAwareGlanceReceiver() {

    private companion object {
        const val RENDER_TIMEOUT_MS = 8_000L

        const val REFRESH_TIMEOUT_MS = 15_000L
    }

    override val glanceAppWidget: LumiGlanceWidget = LumiGlanceWidget()

    override fun launchWork(
        context:   Context,
        block:     suspend () -> Unit
    ) {
        // If goAsync throws, the work still runs, just with no pending result to finish.
        val pendingResult = try { goAsync() } catch (_: Throwable) { null }
        val appContext = context.applicationContext

        scope.launch {
            try {
                // Render the cached message first, then re-render only if a refresh brought new content.
                withTimeout(RENDER_TIMEOUT_MS) { block() }

                // If the first render times out, withTimeout throws and this refresh step is
                // skipped.
                withTimeout(REFRESH_TIMEOUT_MS) {
                    if (LumiMessageResolver.refreshIfNeeded(appContext)) {
                        block()
                    }
                }
            } finally {
                // Running in finally releases the broadcast even when a timeout or error ends the
                // coroutine.
                pendingResult?.finish()
            }
        }
    }

    override suspend fun loadStateForId(
        repository: WidgetStateRepository,
        widgetId:   Int
    ): WidgetGlanceState {
        val base   = repository.loadStateForWidget(widgetId)
        val render = LumiMessageResolver.resolveCached(repository.context)
        // Keeps the stored per-widget state and overlays only the cached message and the source's
        // enum name.
        return base.copy(
            lumiMessage = render.message,
            lumiSource  = render.source.name
        )
    }
}
