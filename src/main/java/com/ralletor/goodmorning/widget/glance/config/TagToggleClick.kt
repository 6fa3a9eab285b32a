/*
 * Click handler that sends the id of its fixed GlanceTagItem to onTagToggled when invoked.
 */
package com.ralletor.goodmorning.widget.glance.config

import com.ralletor.goodmorning.widget.glance.state.GlanceTagItem

internal class TagToggleClick(private val onTagToggled: (String) -> Unit, private val tag: GlanceTagItem) : Function0<Unit> {
    override fun invoke() {
        onTagToggled(tag.id)
    }
}
