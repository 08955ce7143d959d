// Stand-in for the Open Measurement SDK that this SDK builds for itself and no registry serves.
package com.iab.omid.library.bytedance2.adsession;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A measurement session of one ad view: it takes events only between start and finish, while an
 * ad view is registered.
 */
public class AdSession {
    private final List<String> verifications;
    private final List<View> obstructions = new ArrayList<>();
    private View adView;
    private boolean started;
    private boolean finished;

    public AdSession(List<String> verifications) {
        this.verifications = verifications;
    }

    public void registerAdView(View adView) {
        this.adView = adView;
    }

    public void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose) {
        if (view == null || purpose == null) {
            throw new IllegalArgumentException("obstruction view and purpose are required");
        }
        obstructions.add(view);
    }

    public void start() {
        if (adView == null) {
            throw new IllegalStateException("no ad view registered");
        }
        started = true;
    }

    /** Takes one event for the session's verification scripts. */
    public void publish(String event) {
        if (!started || finished) {
            throw new IllegalStateException("session not active: " + event);
        }
    }

    public void finish() {
        finished = true;
    }
}
