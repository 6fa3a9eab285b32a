/*
 * Groups app-wide constants into nested holder classes: native module name strings, fixed
 * environment settings, location event names and an environment key. Each holder, like the outer
 * class, has a private constructor and one INSTANCE. Every field is a compile-time constant, so
 * its value is inlined into the code that uses it, and a changed value reaches that code only
 * after it is recompiled.
 */
package com.ralletor.goodmorning.utils;

public final class Constants {
    public static final Constants INSTANCE = new Constants();

    private Constants() {
    }

    /**
     * Field names and values can differ, e.g. GEOFENCE_MODULE holds GeofenceManager, so search by
     * value when matching a name.
     */
    public static final class NATIVE_MODULE_NAME {
        public static final NATIVE_MODULE_NAME INSTANCE = new NATIVE_MODULE_NAME();

        public static final String WATCH_MODULE = "WatchModule";

        public static final String CALENDAR_SYNC = "CalendarSync";

        public static final String WIDGET_PIN = "WidgetPin";

        public static final String GEOFENCE_MODULE = "GeofenceManager";

        public static final String RN_ALARM_MODULE = "RNAlarmModule";

        public static final String PENDING_PUSH_LINK = "PendingPushLink";

        public static final String GEOFENCE_HEADLESS_CHECK = "GeofenceHeadlessCheck";

        public static final String NATIVE_EVENT_BUFFER = "NativeEventBuffer";

        public static final String SHARED_STORAGE = "SharedStorage";

        public static final String STARTUP_TIMING = "StartupTiming";

        public static final String CALENDAR_BRIDGE = "CalendarBridge";

        private NATIVE_MODULE_NAME() {
        }
    }

    /**
     * ENV and IS_DEV are fixed here, not read at runtime, so code that branches on IS_DEV always
     * sees false in this build.
     */
    public static final class SYSTEM {
        public static final SYSTEM INSTANCE = new SYSTEM();

        public static final String ENV = "prod";

        public static final boolean IS_DEV = false;

        private SYSTEM() {
        }
    }

    /**
     * Each value is its field name in lowercase, e.g. DEV_LOCATION_DWELL holds dev_location_dwell.
     */
    public static final class EVENT {
        public static final EVENT INSTANCE = new EVENT();

        public static final String DEV_LOCATION_ENTER = "dev_location_enter";

        public static final String DEV_LOCATION_EXIT = "dev_location_exit";

        public static final String DEV_LOCATION_SUCCESS = "dev_location_success";

        public static final String DEV_LOCATION_ERROR = "dev_location_error";

        public static final String DEV_LOCATION_REBOOT = "dev_location_reboot";

        public static final String DEV_LOCATION_DWELL = "dev_location_dwell";

        public static final String DEV_LOCATION_RECEIVE = "dev_location_receive";

        public static final String DEV_LOCATION_FAIL = "dev_location_fail";

        private EVENT() {
        }
    }

    public static final class ENV {
        public static final ENV INSTANCE = new ENV();

        /**
         * Unlike SYSTEM.ENV, which holds the value prod, this field holds the key string ENV.
         */
        public static final String ENV = "ENV";

        private ENV() {
        }
    }
}
