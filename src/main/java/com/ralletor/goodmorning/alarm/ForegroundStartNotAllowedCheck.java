package com.ralletor.goodmorning.alarm;

import android.app.ForegroundServiceStartNotAllowedException;

/**
 * Checks whether a throwable is a {@link ForegroundServiceStartNotAllowedException}.
 */
public abstract class ForegroundStartNotAllowedCheck {

    /**
     * Accepts any Object; null or a non-throwable value returns false.
     */
    public static boolean isForegroundServiceStartNotAllowed(Object throwable) {
        return throwable instanceof ForegroundServiceStartNotAllowedException;
    }
}
