// Stand-in for a class of the push vendor's SDK whose PermissionActivity this app ships; the SDK is
// not served by any Maven registry. h() records that the notification permission was asked for.
package com.ixvotor;

import android.content.Context;

public final class c_2 {
    static final String PREFS = "ixvotor";

    private c_2() {
    }

    public static void h(Context context, boolean asked) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("permission_asked", asked).apply();
    }
}
