package com.bytedance.sdk.openadsdk.core.video.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.bykv.vk.openvk.component.video.api.layout.VideoLayout;
import com.bykv.vk.openvk.component.video.api.model.VideoError;
import com.bykv.vk.openvk.component.video.api.model.VideoInfo;
import com.bytedance.sdk.openadsdk.core.model.MaterialMeta;
import com.bytedance.sdk.openadsdk.core.omsdk.VideoEventTracker;
import com.bytedance.sdk.openadsdk.core.video.nativevideo.NativeVideoLayout;
import com.bytedance.sdk.openadsdk.core.video.playback.PlaybackEngine;
import com.bytedance.sdk.openadsdk.media.VideoModel;
import com.bytedance.sdk.openadsdk.report.video.VideoStateReporter;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * What every video controller shares: the state of one play, the engine and layout it drives, and
 * the values its caller hands in (progressCallback, resumeOnShow, isMuted, savedModel and
 * playConfig.sceneType). Handler posts and the player's callbacks all run on the main thread.
 */
public abstract class BaseVideoController {
    protected final String TAG = getClass().getSimpleName();
    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected final MaterialMeta materialMeta;
    protected final ViewGroup container;
    public final PlayConfig playConfig = new PlayConfig();
    public ProgressCallback progressCallback;
    public boolean resumeOnShow;
    public boolean isMuted;
    public VideoModel savedModel;
    protected VideoEventTracker videoEvents;
    protected NativeVideoLayout videoPlayer;
    protected PlaybackEngine playbackEngine;
    /** Set while the bound model follows a playing video. */
    protected final AtomicBoolean isReady = new AtomicBoolean();
    protected boolean isVideoReady;
    protected boolean hasProgressed;
    protected long currentProgress;
    protected long totalDuration;
    protected long maxProgress;
    private VideoInfo videoInfo;

    protected BaseVideoController(Context context, MaterialMeta materialMeta, ViewGroup container) {
        this.materialMeta = materialMeta;
        this.container = container;
    }

    public abstract boolean playVideoUrl(VideoInfo videoInfo);

    public abstract void pause();

    public abstract void release();

    public boolean supportsInteraction() {
        return false;
    }

    /** The layout's play button was pressed. */
    public abstract void onVisibilityChanged(VideoLayout layout, View view);

    /** The layout's render view failed. */
    public abstract void onVideoError(boolean renderFailed, int code);

    /** The layout left its window. */
    public abstract void onVideoRelease();

    /** The model takes the play position and duration; while the engine plays it is ready. */
    protected void bindVideoModel(VideoModel model) {
        if (model != null) {
            model.position = getPlayPosition();
            model.duration = totalDuration;
        }
        if (playbackEngine != null && playbackEngine.isStarted()) {
            isReady.set(true);
        }
    }

    /** Keeps the progress in the model as the saved one, for a later play to resume from. */
    protected void prepareVideoModel(VideoModel model) {
        if (model != null) {
            model.position = currentProgress;
            model.duration = totalDuration;
            savedModel = model;
        }
    }

    /** Shows a pause of the engine on the layout. */
    protected void dispatchPause() {
        if (videoPlayer != null) {
            videoPlayer.pauseDisplay();
            videoPlayer.showPlayButton();
        }
    }

    protected long getPlayPosition() {
        return playbackEngine != null ? playbackEngine.getCurrentPosition() : currentProgress;
    }

    /** maxProgress never moves backward. */
    protected void notifyProgress(long position, long duration) {
        maxProgress = Math.max(maxProgress, position);
    }

    /** Hands the layout's surface to the engine once both are there. */
    protected void initVideoView() {
        if (playbackEngine != null && videoPlayer != null && videoPlayer.getSurface() != null) {
            playbackEngine.setSurface(videoPlayer.getSurface());
        }
    }

    protected void reportError(VideoError error) {
        VideoStateReporter.reportError(materialMeta, error);
    }

    protected void applyVideoInfo(VideoInfo videoInfo) {
        this.videoInfo = videoInfo;
    }

    protected VideoInfo getVideoInfo() {
        return videoInfo;
    }

    /** A new play counts its progress afresh. */
    protected void prepareProgressTimer() {
        hasProgressed = false;
        totalDuration = 0;
    }

    /** MediaPlayer calls back on the looper of the thread that makes it: the main one here. */
    protected void runOnPlayerThread(Runnable runnable) {
        handler.post(runnable);
    }

    protected void resumePlayback() {
        seekTo(currentProgress);
    }

    /** The bound video holds where it stands, ready to play on: the engine pauses. */
    protected void notifyPlaybackReady() {
        isReady.set(false);
        if (playbackEngine != null) {
            playbackEngine.pause();
        }
    }

    /** Stops the engine; the next play starts from the beginning. */
    protected void stopPlayback() {
        if (playbackEngine != null) {
            playbackEngine.stop();
        }
        currentProgress = 0;
    }

    /** Plays on from position. */
    protected void seekTo(long position) {
        if (playbackEngine != null) {
            playbackEngine.start(false, position, isMuted);
        }
    }

    public static class PlayConfig {
        /** The ad's scene: 1 and 2 time loading by the settings' seconds, 4 by its code id. */
        public int sceneType;
        public String playerInfo;
    }

    public interface ProgressCallback {
        void onProgressUpdate(long position, long duration);

        void onComplete(long playDuration, int percent);

        void onError(long playDuration, int percent);

        void onTimeout();
    }
}
