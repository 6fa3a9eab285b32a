// Stand-in for the vendor's billing SDK (purchase observation), which no Maven registry serves. There
// is no store here: observing starts, and no purchase ever arrives (unpaid).
package com.telsanex.monetaireactnative

import android.content.Context
import android.util.Log

class StoreObserver private constructor() {
    fun start() {
        Log.i("MonetaiSDK", "observing purchases: none (no store)")
    }

    companion object {
        fun get(context: Context): StoreObserver = StoreObserver()
    }
}
