/*
 * Click handler that passes its fixed index to the check-list selection callback when invoked.
 */
package com.ralletor.goodmorning.widget.glance.config

internal class CheckListItemClick(private val onCheckListSelected: (Int) -> Unit, private val index: Int) : Function0<Unit> {
    override fun invoke() {
        onCheckListSelected(index)
    }
}
