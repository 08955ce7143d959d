package com.bytedance.sdk.openadsdk.core;

/**
 * The SDK's feature switches.
 */
public final class SdkFeatures {
    /** A paused video that is shown again restarts in place at the player's own position. */
    public static boolean inPlaceResumeEnabled;

    private SdkFeatures() {}

    public static boolean isInPlaceResumeEnabled() {
        return inPlaceResumeEnabled;
    }
}
