// Stand-in for the vendor's billing SDK (receipt upload), which no Maven registry serves. There is no
// store here: the user has bought nothing, so there is no receipt to upload (unpaid).
package com.telsanex.monetaireactnative

import android.content.Context
import android.util.Log

class ReceiptSender private constructor() {
    fun send() {
        Log.i("MonetaiSDK", "no purchase: no receipt to send (unpaid)")
    }

    companion object {
        fun get(context: Context): ReceiptSender = ReceiptSender()
    }
}
