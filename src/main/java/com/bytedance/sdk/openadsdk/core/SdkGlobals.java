package com.bytedance.sdk.openadsdk.core;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * What the whole SDK shares: the application's context and the settings from the ad server.
 */
public final class SdkGlobals {
    private static Context context;
    private static final Settings settings = new Settings();

    private SdkGlobals() {}

    public static void setContext(Context context) {
        SdkGlobals.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static Settings getSettings() {
        return settings;
    }

    /**
     * The settings that the ad server sends, by ad code id where it sends them per code id.
     * Durations are in milliseconds unless a name says seconds.
     */
    public static class Settings {
        public final Map<String, Integer> primarySkipDurations = new HashMap<>();
        public final Map<String, Integer> skipDurations = new HashMap<>();
        public final Map<String, Integer> loadTimeouts = new HashMap<>();
        public int loadTimeoutSeconds = 10;

        public int getPrimarySkipDuration(String codeId) {
            return primarySkipDurations.getOrDefault(codeId, 0);
        }

        public int getSkipDuration(String codeId) {
            return skipDurations.getOrDefault(codeId, 0);
        }

        public int getLoadTimeoutSeconds() {
            return loadTimeoutSeconds;
        }

        /**
         * A code id that the server gave no timeout for waits as long as the load timeout in seconds.
         */
        public int getLoadTimeout(String codeId) {
            return loadTimeouts.getOrDefault(codeId, loadTimeoutSeconds * 1000);
        }
    }
}
