package com.bykv.vk.openvk.component.video.core.util;

public final class ProgressUtils {
    private ProgressUtils() {}

    /**
     * The percent of duration that position has reached, 0 to 100; 0 while the duration is unknown.
     */
    public static int getPercent(long position, long duration) {
        if (duration <= 0) {
            return 0;
        }
        return (int) Math.min(100, position * 100 / duration);
    }
}
