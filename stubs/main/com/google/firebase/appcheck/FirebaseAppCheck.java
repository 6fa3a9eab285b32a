// Stand-in for Firebase App Check, which no Maven registry here serves: the members the app calls.
// Attestation (Play Integrity) needs a device and Google's servers, so no token is ever issued and
// getAppCheckToken fails, as it does on a device where attestation is unavailable.
package com.google.firebase.appcheck;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FirebaseAppCheck {
    private static final FirebaseAppCheck INSTANCE = new FirebaseAppCheck();
    private AppCheckProviderFactory factory;

    public static FirebaseAppCheck getInstance() {
        return INSTANCE;
    }

    public void installAppCheckProviderFactory(AppCheckProviderFactory factory, boolean isTokenAutoRefreshEnabled) {
        this.factory = factory;
    }

    public Task<AppCheckToken> getAppCheckToken(boolean forceRefresh) {
        String reason = factory == null ? "no App Check provider installed" : "attestation is not available";
        return Tasks.forException(new IllegalStateException(reason));
    }
}
