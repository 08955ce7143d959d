/*
 * Tests NativeVideoController on a Robolectric activity, with a ShadowMediaPlayer that plays
 * registered media in simulated time. Each test builds a controller over the container field, and
 * the controller's callbacks write short strings into seen. The test then advances the main looper
 * in 50 ms steps with run. It checks seen, the layout the controller adds as the container's first
 * child, and the log lines of the reporters and trackers. setUp must run first: it resets the
 * shared settings and captures each created MediaPlayer into player. Helpers that swap container
 * must do so before calling controller.
 */
package com.bytedance.sdk.openadsdk.core.video.base;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bykv.vk.openvk.component.video.api.model.VideoInfo;
import com.bytedance.sdk.openadsdk.core.SdkGlobals;
import com.bytedance.sdk.openadsdk.core.model.MaterialMeta;
import com.bytedance.sdk.openadsdk.core.omsdk.AdExtension;
import com.bytedance.sdk.openadsdk.core.video.playback.NativeVideoController;
import com.bytedance.sdk.openadsdk.layout.TTVideoPlayLayoutForLiveLayout;
import com.bytedance.sdk.openadsdk.media.VideoModel;
import com.bytedance.sdk.openadsdk.utils.ViewIds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class NativeVideoControllerTest {
    private static final String URL = "/tmp/ad.mp4";
    /**
     * Every callback and state appends here in arrival order; the seen(prefix) helper filters it,
     * and tests clear it between plays.
     */
    private final List<String> seen = new ArrayList<>();
    private final MaterialMeta meta = new MaterialMeta();
    private Activity activity;
    private FrameLayout container;
    /**
     * The most recently created MediaPlayer, set by the create listener in setUp, so it follows
     * the latest play.
     */
    private MediaPlayer player;
    /**
     * Set by onError to its play duration; -1 means onError has not run.
     */
    private long playedBeforeError = -1;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
        SdkGlobals.setContext(activity);
        // The settings come from SdkGlobals and outlive one test, so the skip and timeout maps are
        // emptied and the load timeout is set back to 10 s before each test.
        SdkGlobals.getSettings().primarySkipDurations.clear();
        SdkGlobals.getSettings().loadTimeouts.clear();
        SdkGlobals.getSettings().loadTimeoutSeconds = 10;
        // Each new MediaPlayer replaces player, so later shadow reads target the player of the
        // latest play.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
    }

    private ShadowMediaPlayer.MediaInfo register(int duration) {
        ShadowMediaPlayer.MediaInfo mediaInfo = new ShadowMediaPlayer.MediaInfo(duration, 0);
        // Schedules rendering start at 1 ms so the fake player reports it soon after playback
        // begins.
        mediaInfo.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), mediaInfo);
        return mediaInfo;
    }

    private NativeVideoController controller() {
        // Reads the container field at call time, so tests that need a fresh container assign it
        // first.
        NativeVideoController controller = new NativeVideoController(activity, container, meta, new VideoModel());
        controller.progressCallback = new BaseVideoController.ProgressCallback() {
            public void onProgressUpdate(long position, long duration) { seen.add("progress " + position + "/" + duration); }
            public void onComplete(long playDuration, int percent) { seen.add("complete " + percent); }
            public void onError(long playDuration, int percent) { seen.add("error " + percent); playedBeforeError = playDuration; }
            public void onTimeout() { seen.add("timeout"); }
        };
        controller.setProgressListener(state -> seen.add("state " + state));
        return controller;
    }

    private NativeVideoController play(int duration) {
        register(duration);
        NativeVideoController controller = controller();
        assertTrue(controller.playVideoUrl(new VideoInfo(URL, 0, 0, 0)));
        return controller;
    }

    private void run(long ms) {
        // Advances in 50 ms slices so posted progress ticks run at their times; a length that is
        // not a multiple of 50 is rounded up, so 1100 runs 1150 ms.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private List<String> seen(String prefix) {
        return seen.stream().filter(s -> s.startsWith(prefix)).collect(Collectors.toList());
    }

    private TTVideoPlayLayoutForLiveLayout layout() {
        return (TTVideoPlayLayoutForLiveLayout) container.getChildAt(0);
    }

    private void measure() {
        // Turns on measurement with one verification script, so the AdExtensionTracker and
        // VideoEventTracker logs have lines to check.
        meta.omSdkEnabled = true;
        meta.adExtension = new AdExtension(List.of("https://verify.test/omid.js"));
    }

    @Test
    public void playsUrlWithProgressOnLayout() {
        NativeVideoController controller = controller();
        controller.isMuted = true;
        // An empty URL is refused, a registered one accepted, and a second call while it plays
        // refused again.
        assertFalse(controller.playVideoUrl(new VideoInfo("", 0, 0, 0)));
        register(3000);
        assertTrue(controller.playVideoUrl(new VideoInfo(URL, 0, 0, 0)));
        assertFalse(controller.playVideoUrl(new VideoInfo(URL, 0, 0, 0)));
        assertEquals(View.VISIBLE, layout().loading.getVisibility());

        run(1000);
        assertEquals(View.GONE, layout().loading.getVisibility());
        // isMuted was set before playing, so the player's left volume is expected at 0.
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        // Progress arrives in 250 ms steps, so the first second of a 3000 ms video gives 250, 500
        // and 750.
        assertEquals(List.of("progress 250/3000", "progress 500/3000", "progress 750/3000"), seen("progress").subList(0, 3));
        run(3000);
        List<String> progress = seen("progress");
        assertEquals("progress 3000/3000", progress.get(progress.size() - 1));
        assertEquals(3000, layout().progressBar.getMax());
        assertEquals(3000, layout().progressBar.getProgress());
        // After the full 3000 ms the bar's max and progress both equal the duration, and 3000 *
        // 100 / 3000 shows as 100%.
        assertEquals("100%", layout().percentText.getText().toString());
    }

    @Test
    public void endOfPlaybackRunsOnceThenThePlayerEnds() {
        measure();
        play(3000);
        run(4000);
        // 4000 ms covers the 3000 ms video with room to spare, yet completion and the final state
        // must each be seen only once.
        assertEquals(List.of("state 2", "state 3", "state 1"), seen("state"));
        assertEquals(List.of("complete 100"), seen("complete"));
        // Measurement sees complete and end at 2750, the last 250 ms progress step before the 3000
        // ms end.
        assertEquals(List.of("start at 0", "complete at 2750", "end at 2750"), logs("AdExtensionTracker"));
        List<String> reports = logs("VideoStateReporter");
        assertEquals(1, Collections.frequency(reports, "state 5 of ad 0"));
        assertEquals("state 0 of ad 0", reports.get(reports.size() - 1));
        List<String> events = logs("VideoEventTracker");
        assertEquals(1, Collections.frequency(events, "event 9"));
        assertEquals("event 1", events.get(events.size() - 1));
    }

    @Test
    public void playerErrorsReachTheCallerAndReports() throws InterruptedException {
        measure();
        // MEDIA_ERROR_SERVER_DIED is 100 and MEDIA_ERROR_IO is -1004, the pair the logs below
        // expect; the error fires 1100 ms into playback.
        register(3000).scheduleErrorAtOffset(1100, MediaPlayer.MEDIA_ERROR_SERVER_DIED, MediaPlayer.MEDIA_ERROR_IO);
        NativeVideoController controller = controller();
        controller.playVideoUrl(new VideoInfo(URL, 0, 0, 0));
        run(500);
        // Real time, not looper time, passes here; the later check wants at least 20 ms played
        // before the error.
        Thread.sleep(20);
        run(1500);
        // 33 equals 1000 * 100 / 3000 in integer math, which is the 1000 ms progress step, the
        // last one before the error at 1100 ms.
        assertEquals(List.of("error 33"), seen("error"));
        assertTrue(playedBeforeError >= 20);
        assertEquals("state 4", seen("state").get(1));
        assertTrue(logs("NativeVideoController").contains("onError: 100,-1004,MediaPlayer error 100, extra -1004"));
        assertTrue(logs("VideoStateReporter").containsAll(List.of("error 100/-1004 of ad 0", "state 6 of ad 0")));
        assertTrue(logs("VideoEventTracker").contains("event 14"));

        seen.clear();
        container = new FrameLayout(activity);
        // No media info is registered for this path, yet playVideoUrl still accepts it; the
        // failure comes back through callbacks as state 4 and an error with 0 percent.
        assertTrue(controller().playVideoUrl(new VideoInfo("/tmp/not-there.mp4", 0, 0, 0)));
        run(100);
        assertEquals(List.of("state 4", "error 0"), seen);
    }

    /** Plays a 60 s video whose player stops moving at stallAt ms, if given, and times onTimeout. */
    private long timeoutAfter(int scene, int stallAt) {
        seen.clear();
        if (stallAt > 0) {
            // The shadow's doStop at stallAt ms halts the player, so its position stops moving
            // after that point.
            register(60000).scheduleEventAtOffset(stallAt, (mediaPlayer, shadow) -> shadow.doStop());
        } else {
            register(60000);
        }
        container = new FrameLayout(activity);
        NativeVideoController controller = controller();
        controller.playConfig.sceneType = scene;
        controller.playVideoUrl(new VideoInfo(URL, 0, 0, 0));
        // Checks for timeout before each 50 ms slice, so the returned t is the first tick after
        // onTimeout fired. A timeout between 2000 and 2050 ms reads as 2050; -1 means none within
        // 10 s.
        for (long t = 0; t < 10000; t += 50) {
            if (seen.contains("timeout")) {
                // Releasing stops this controller's timers before the next call builds another
                // over a new container.
                controller.release();
                return t;
            }
            run(50);
        }
        return -1;
    }

    @Test
    public void loadTimeoutIsTimedByScene() {
        SdkGlobals.getSettings().loadTimeoutSeconds = 2;
        SdkGlobals.getSettings().loadTimeouts.put("7", 3000);
        meta.codeId = 7;
        // With loadTimeoutSeconds 2 and a 3000 ms entry under code id 7, scene 1 times out at
        // 2050, scene 4 at 3050, and scene 0 at 5050. A player that never stalls gives none.
        assertEquals(2050, timeoutAfter(1, 2));
        assertEquals(3050, timeoutAfter(4, 2));
        assertEquals(5050, timeoutAfter(0, 2));
        assertEquals(-1, timeoutAfter(0, 0));
    }

    private NativeVideoController sizedPlayer(int width, int height) {
        container = new FrameLayout(activity);
        container.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        // Measures and lays the container out at exact pixel sizes before playing, so the
        // controller has real dimensions to fit the video into.
        container.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        container.layout(0, 0, width, height);
        // A 60 s video keeps playing through each size check, and 100 ms lets it start.
        NativeVideoController controller = play(60000);
        run(100);
        return controller;
    }

    /** The player reports its video size; the render view's and the container's sizes come back. */
    private String resize(int videoWidth, int videoHeight) {
        // Sets the shadow's private video size fields so the player reports the new size when
        // asked.
        ReflectionHelpers.setField(shadowOf(player), "videoWidth", videoWidth);
        ReflectionHelpers.setField(shadowOf(player), "videoHeight", videoHeight);
        // Calls the listener the controller registered on the player directly, as the player would
        // on a size change.
        MediaPlayer.OnVideoSizeChangedListener listener = ReflectionHelpers.getField(player, "mOnVideoSizeChangedListener");
        listener.onVideoSizeChanged(player, videoWidth, videoHeight);
        return sizes();
    }

    private String sizes() {
        // Runs the layout changes the controller posts, so the render view's size is read after
        // they apply.
        shadowOf(getMainLooper()).idle();
        ViewGroup.LayoutParams render = layout().renderView.getLayoutParams();
        return render.width + "x" + render.height + " in " + container.getLayoutParams().width + "x" + container.getLayoutParams().height;
    }

    @Test
    public void videoSizeFitsTheContainer() {
        meta.orientation = 2;
        meta.video = new VideoInfo(URL, 1600, 900, 0);
        NativeVideoController controller = sizedPlayer(1000, 450);
        // A 1600x900 video in a 1000x450 container is scaled by height: 450 / 900 = 0.5 gives
        // 800x450, and the container keeps its width.
        assertEquals("800x450 in 1000x450", resize(1600, 900));
        controller.playConfig.sceneType = 4;
        meta.video = null;
        // After the replay with scene 4 and no video in the meta, the container itself is expected
        // to shrink to the 800x450 video.
        controller.replay();
        assertEquals("800x450 in 800x450", sizes());

        meta.imageMode = 3;
        sizedPlayer(1000, 450);
        assertEquals("800x450 in 1000x450", resize(1600, 900));

        meta.videoAreaPercent = 50;
        sizedPlayer(1000, 500);
        // With videoAreaPercent 50 in a 1000x500 container the height is 500, and 1600 * 500 / 900
        // = 888.9 truncates to 888.
        assertEquals("888x500 in 1000x500", resize(1600, 900));
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp-xxhdpi")
    public void videoSizeFollowsTheScreen() {
        sizedPlayer(1000, 450);
        // The render width follows the 1080 px screen width: 1080 * 1080 / 1920 = 607.5 becomes
        // 607, while the container stays 1000x450.
        assertEquals("1080x607 in 1000x450", resize(1920, 1080));
        // 1080x2400 dp at mdpi is also 1080x2400 px, but here the container is expected to take
        // the render size too.
        RuntimeEnvironment.setQualifiers("w1080dp-h2400dp-mdpi");
        sizedPlayer(1000, 450);
        assertEquals("1080x607 in 1080x607", resize(1920, 1080));

        RuntimeEnvironment.setQualifiers("w360dp-h800dp-xxhdpi");
        meta.imageMode = 5;
        sizedPlayer(1000, 450);
        assertEquals("1080x2400 in 1080x2400", resize(720, 1600));
        // In image mode 5, 720x1600 fills the 1080x2400 screen exactly. For 720x1280 the height
        // wins instead: 2400 * 720 / 1280 = 1350.
        assertEquals("1350x2400 in 1350x2400", resize(720, 1280));
        meta.videoOverlay = "overlay";
        assertEquals("1350x2400 in 1350x2400", resize(1080, 1600));
    }

    @Test
    public void playButtonPausesPlaysOnAndReplays() {
        measure();
        NativeVideoController controller = play(3000);
        run(1000);
        layout().playButton.performClick();
        shadowOf(getMainLooper()).idle();
        // The position right after the pause; the paused player must still report it a second
        // later.
        long paused = controller.playbackEngine.getCurrentPosition();
        assertEquals(View.VISIBLE, layout().playButton.getVisibility());
        assertTrue(logs("AdExtensionTracker").contains("pause at " + paused));
        assertTrue(logs("VideoEventTracker").contains("pause"));
        run(1000);
        assertEquals(paused, controller.playbackEngine.getCurrentPosition());

        layout().playButton.performClick();
        run(500);
        // A second click resumes from the paused position, so 500 ms more play adds exactly 500.
        assertEquals(paused + 500, controller.playbackEngine.getCurrentPosition());
        run(3000);
        layout().playButton.performClick();
        // After 3000 ms more the video has ended; the expected label after this click is Replay,
        // with the button shown.
        assertEquals("Replay", layout().playButton.getText().toString());
        assertEquals(View.VISIBLE, layout().playButton.getVisibility());
        layout().playButton.performClick();
        run(500);
        // Clicking Replay starts over from 0, so 500 ms later the progress is 500.
        assertEquals(500, controller.currentProgress);
    }

    @Test
    public void releaseFreesThePlayerAndTheViews() {
        measure();
        NativeVideoController controller = play(3000);
        run(1000);
        controller.release();
        // release must empty the container, end the player, log finish to measurement, and stop
        // all callbacks; a second release is called too.
        assertEquals(0, container.getChildCount());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(logs("VideoEventTracker").contains("finish"));
        int seenBefore = seen.size();
        run(1000);
        assertEquals(seenBefore, seen.size());
        controller.release();

        // The last VideoInfo value starts playback at 2000 ms, so 500 ms of play puts the position
        // at 2500.
        assertTrue(controller.playVideoUrl(new VideoInfo(URL, 0, 0, 2000)));
        run(500);
        assertEquals(2500, controller.playbackEngine.getCurrentPosition());
        // Destroying the render view's surface is expected to drop the engine and end the player.
        layout().renderView.getSurfaceTextureListener().onSurfaceTextureDestroyed(null);
        assertNull(controller.playbackEngine);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        controller.playVideoUrl(new VideoInfo(URL, 0, 0, 0));
        run(500);
        // Replacing the activity's content detaches the container, and this too is expected to
        // drop the engine.
        activity.setContentView(new FrameLayout(activity));
        assertNull(controller.playbackEngine);
    }

    @Test
    public void measurementGetsEventsObstructionsAndSkipOffset() {
        measure();
        meta.codeId = 7;
        // A 5000 ms skip duration for code id 7 shows up as skipOffset=5.0 in seconds when the
        // scene is 1.
        SdkGlobals.getSettings().primarySkipDurations.put("7", 5000);
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        parent.addView(container);
        // A sibling of the container carrying OBSTRUCTION_VIEW_ID is expected to be registered as
        // an OTHER friendly obstruction.
        View obstruction = new View(activity);
        obstruction.setId(ViewIds.OBSTRUCTION_VIEW_ID);
        parent.addView(obstruction);
        register(3000);
        NativeVideoController controller = controller();
        controller.playConfig.sceneType = 1;
        controller.playVideoUrl(new VideoInfo(URL, 0, 0, 0));
        run(4000);
        // These calls come after the video has ended and before release, adding events between
        // completion and finish.
        controller.onVideoStart();
        controller.onVideoResume();
        controller.release();

        List<String> events = logs("VideoEventTracker");
        assertEquals(List.of("register [https://verify.test/omid.js]", "obstruction " + ViewIds.OBSTRUCTION_VIEW_ID + " OTHER",
            "loaded skippable=true skipOffset=5.0", "event 0"), events.subList(0, 4));
        assertTrue(events.contains("event 4"));
        // The filter keeps finish and each event whose number contains no 0, 4 or 5, so the order
        // of the others is checked alone.
        assertEquals(List.of("event 6", "event 7", "event 8", "event 9", "event 1", "event 2", "event 13", "finish"),
            events.stream().filter(e -> e.matches("event [^045]+|finish")).collect(Collectors.toList()));

        container = new FrameLayout(activity);
        controller().playVideoUrl(new VideoInfo(URL, 0, 0, 0));
        List<String> secondEvents = logs("VideoEventTracker");
        // The second controller keeps the default scene, so the same code id yields
        // skippable=false and a 0.0 offset as soon as playVideoUrl returns.
        assertEquals("loaded skippable=false skipOffset=0.0", secondEvents.get(secondEvents.size() - 1));
    }
}
