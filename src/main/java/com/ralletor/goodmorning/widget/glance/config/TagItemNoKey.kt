/*
 * Returns null for any argument, including null, and never reads that argument.
 */
package com.ralletor.goodmorning.widget.glance.config

object TagItemNoKey : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? {
        return null
    }
}
