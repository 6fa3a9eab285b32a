// Stand-in for a class of the push vendor's SDK (see c_2). u() is where the vendor's flow goes on
// once notifications are allowed: here it records that they are, for the callback's owner.
package com.ixvotor;

import android.content.Context;

public final class i_2 {
    /** The vendor's callback type, handed through PermissionActivity. */
    public interface l_2 {
    }

    private i_2() {
    }

    public static void u(Context context, l_2 callback) {
        context.getSharedPreferences(c_2.PREFS, Context.MODE_PRIVATE).edit().putBoolean("notifications_allowed", true).apply();
    }
}
