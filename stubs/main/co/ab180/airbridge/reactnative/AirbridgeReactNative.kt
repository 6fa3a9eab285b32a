// Stand-in for the Airbridge React Native SDK (deep-link attribution), which no Maven registry serves.
// Only the member the app calls. Its service is an outside attribution server: nothing is sent; the
// tracked deep link is logged.
package co.ab180.airbridge.reactnative

import android.content.Intent
import android.util.Log

class AirbridgeReactNative private constructor() {
    companion object {
        fun trackDeeplink(intent: Intent) {
            intent.data?.let { Log.i("AirbridgeReactNative", "deep link tracked: $it") }
        }
    }
}
