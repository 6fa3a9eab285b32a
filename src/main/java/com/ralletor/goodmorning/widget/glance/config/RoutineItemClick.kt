/*
 * Click handler that hands its fixed index to the routine selection callback.
 */
package com.ralletor.goodmorning.widget.glance.config

internal class RoutineItemClick(private val onRoutineSelected: (Int) -> Unit, private val index: Int) : Function0<Unit> {
    override fun invoke() {
        onRoutineSelected(index)
    }
}
