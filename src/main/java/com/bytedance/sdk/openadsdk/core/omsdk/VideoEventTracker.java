package com.bytedance.sdk.openadsdk.core.omsdk;

import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.component.utils.Logger;
import com.iab.omid.library.bytedance2.adsession.AdSession;
import com.iab.omid.library.bytedance2.adsession.FriendlyObstructionPurpose;

import java.util.List;

/**
 * The video's measurement session: each event goes out through the session of the registered
 * view and is logged. After finish no session is left to take events; they are only logged.
 */
public class VideoEventTracker {
    private static final String TAG = "VideoEventTracker";
    private AdSession session;

    public static VideoEventTracker create() {
        return new VideoEventTracker();
    }

    /**
     * Starts a session on view; a tracker that has one already moves it to view.
     */
    public void register(ViewGroup view, List<String> verifications) {
        if (session == null) {
            session = new AdSession(verifications);
        }
        session.registerAdView(view);
        session.start();
        Logger.log(TAG, "register " + verifications);
    }

    public void trackEvent(int event) {
        publish("event " + event);
    }

    public void onPause() {
        publish("pause");
    }

    /** A missing view is left out. */
    public void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose) {
        if (view != null && session != null) {
            session.addFriendlyObstruction(view, purpose);
            Logger.log(TAG, "obstruction " + view.getId() + " " + purpose);
        }
    }

    public void trackLoaded(boolean skippable, float skipOffsetSeconds) {
        publish("loaded skippable=" + skippable + " skipOffset=" + skipOffsetSeconds);
    }

    public void finish() {
        if (session != null) {
            session.finish();
            session = null;
        }
        Logger.log(TAG, "finish");
    }

    private void publish(String event) {
        if (session != null) {
            session.publish(event);
        }
        Logger.log(TAG, event);
    }
}
