package com.bytedance.sdk.openadsdk.utils;

/**
 * Ids of the ad views that lie over the video on purpose (close and skip buttons, for example), so
 * that measurement counts them as friendly obstructions.
 */
public final class ViewIds {
    public static final int OBSTRUCTION_VIEW_ID = 0x1F000001;
    public static final int SECONDARY_OBSTRUCTION_VIEW_ID = 0x1F000002;

    private ViewIds() {}
}
