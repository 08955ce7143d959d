/*
 * Plays one ad video through NativeVideoController on a Robolectric activity and prints what it
 * reports. The URL and duration come from system properties, and ShadowMediaPlayer is given that
 * URL's duration so its fake player can play it. The main looper is then advanced in 50 ms steps
 * of simulated time until the progress listener reports state 1 or 4, or the time runs out.
 * Progress, completion, error and timeout callbacks and each state are printed as they arrive; the
 * layout's progress bar and percent text are printed at the end.
 */
package com.bytedance.sdk.openadsdk;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.widget.FrameLayout;

import com.bykv.vk.openvk.component.video.api.model.VideoInfo;
import com.bytedance.sdk.openadsdk.core.SdkGlobals;
import com.bytedance.sdk.openadsdk.core.model.MaterialMeta;
import com.bytedance.sdk.openadsdk.core.video.base.BaseVideoController;
import com.bytedance.sdk.openadsdk.core.video.playback.NativeVideoController;
import com.bytedance.sdk.openadsdk.layout.TTVideoPlayLayoutForLiveLayout;
import com.bytedance.sdk.openadsdk.media.VideoModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * Plays one ad video as the SDK's ad view does, with Robolectric as the host:
 * mvn -q test -Dtest=NativeVideoExample -Dvideo.url=URL -Dvideo.duration=MS
 */
@RunWith(RobolectricTestRunner.class)
public class NativeVideoExample {
    /**
     * Written by the progress listener and read by the loop condition, so the loop can stop as
     * soon as state 1 or 4 arrives.
     */
    private int lastState;

    @Test
    public void play() {
        // Without the properties, this falls back to /tmp/ad.mp4 and 3000 ms; the duration must
        // parse as an int.
        String url = System.getProperty("video.url", "/tmp/ad.mp4");
        int duration = Integer.parseInt(System.getProperty("video.duration", "3000"));
        // Sends Android log output, including the SDK's Logger lines, to standard output beside
        // the printed callbacks.
        ShadowLog.stream = System.out;

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        SdkGlobals.setContext(activity);
        // The fake player only plays a data source that has registered media info; rendering start
        // is scheduled 1 ms in.
        ShadowMediaPlayer.MediaInfo mediaInfo = new ShadowMediaPlayer.MediaInfo(duration, 0);
        mediaInfo.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), mediaInfo);

        NativeVideoController controller = new NativeVideoController(activity, container, new MaterialMeta(), new VideoModel());
        controller.progressCallback = new BaseVideoController.ProgressCallback() {
            @Override
            public void onProgressUpdate(long position, long total) {
                System.out.println("progress " + position + " of " + total + " (" + position * 100 / total + "%)");
            }

            @Override
            public void onComplete(long playDuration, int percent) {
                System.out.println("onComplete " + playDuration + " ms, " + percent + "%");
            }

            @Override
            public void onError(long playDuration, int percent) {
                System.out.println("onError " + playDuration + " ms, " + percent + "%");
            }

            @Override
            public void onTimeout() {
                System.out.println("onTimeout");
            }
        };
        controller.setProgressListener(state -> {
            lastState = state;
            System.out.println("state " + state);
        });

        System.out.println("playVideoUrl: " + controller.playVideoUrl(new VideoInfo(url, 0, 0, 0)));
        // Caps simulated time at duration + 1000 ms: for 3000 ms that is played values 0 through
        // 4000, 81 steps of 50 ms, unless state 1 or 4 ends the loop earlier.
        for (long played = 0; played <= duration + 1000 && lastState != 1 && lastState != 4; played += 50) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Runs whatever is still queued on the main looper before the layout is read.
        shadowOf(getMainLooper()).idle();

        // The controller puts its layout in as the container's first child; the cast fails if
        // anything else is there.
        TTVideoPlayLayoutForLiveLayout layout = (TTVideoPlayLayoutForLiveLayout) container.getChildAt(0);
        System.out.println("layout shows: progress " + layout.progressBar.getProgress() + " of "
            + layout.progressBar.getMax() + ", " + layout.percentText.getText());
    }
}
