package com.bytedance.sdk.openadsdk.core.omsdk;

import com.bytedance.sdk.component.utils.Logger;

import java.util.List;

/**
 * The ad's measurement extension: the verification scripts for its measurement session and the
 * tracker of its own video events.
 */
public class AdExtension {
    private final List<String> verifications;
    private final Tracker tracker = new Tracker();

    public AdExtension(List<String> verifications) {
        this.verifications = verifications;
    }

    public List<String> getVerifications() {
        return verifications;
    }

    public Tracker getTracker() {
        return tracker;
    }

    /**
     * Logs each video event of the ad at its position (the ad server that receives them is not
     * here), and passes each quartile of the duration on to the measurement session once a play.
     */
    public static class Tracker {
        private static final String TAG = "AdExtensionTracker";
        /** Events 6, 7 and 8: first quartile, midpoint and third quartile. */
        private static final int FIRST_QUARTILE_EVENT = 6;
        private int quartilesPassed;

        public void trackStart(long position) {
            quartilesPassed = 0;
            Logger.log(TAG, "start at " + position);
        }

        public void trackProgress(long position, long duration, VideoEventTracker videoEvents) {
            while (quartilesPassed < 3 && duration > 0 && position * 4 >= duration * (quartilesPassed + 1)) {
                if (videoEvents != null) {
                    videoEvents.trackEvent(FIRST_QUARTILE_EVENT + quartilesPassed);
                }
                quartilesPassed++;
            }
        }

        public void trackPause(long position) {
            Logger.log(TAG, "pause at " + position);
        }

        public void trackComplete(long position) {
            Logger.log(TAG, "complete at " + position);
        }

        public void trackEnd(long position) {
            Logger.log(TAG, "end at " + position);
        }
    }
}
