package com.bytedance.sdk.component.adexpress.util;

import android.content.Context;

public final class DeviceUtils {
    private DeviceUtils() {}

    /**
     * A tablet is a device whose smallest screen width is 600 dp or more.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
