// Stand-in for the Pangle ads SDK's configuration (see PAGSdk): holds what the app sets.
package com.bytedance.sdk.openadsdk.api.init;

/**
 * Immutable snapshot of the builder's three settings, copied once in build(); later builder calls
 * leave it unchanged.
 */
public final class PAGConfig {
    public final String appId;
    public final boolean debugLog;
    public final boolean supportMultiProcess;

    private PAGConfig(Builder b) {
        appId = b.appId;
        debugLog = b.debugLog;
        supportMultiProcess = b.supportMultiProcess;
    }

    public static final class Builder {
        private String appId;
        private boolean debugLog;
        private boolean supportMultiProcess;

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder debugLog(boolean debugLog) {
            this.debugLog = debugLog;
            return this;
        }

        public Builder supportMultiProcess(boolean supportMultiProcess) {
            this.supportMultiProcess = supportMultiProcess;
            return this;
        }

        public PAGConfig build() {
            return new PAGConfig(this);
        }
    }
}
