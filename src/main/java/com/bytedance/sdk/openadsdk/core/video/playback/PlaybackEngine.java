/*
 * start either opens a new MediaPlayer through open, which prepares asynchronously and lets
 * onPrepared play from the saved start position, or resumes the open player through play. While
 * the state is PLAYING, the engine, as its own Runnable, posts itself on the main-thread handler
 * every tick and reports position and duration to onProgress; pause, completion, failure and
 * release remove the pending tick. The state field drives pause, isStarted, isCompleted,
 * getCurrentPosition and the tick, and stop reports the state the play ended in.
 */
package com.bytedance.sdk.openadsdk.core.video.playback;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.bykv.vk.openvk.component.video.api.IMediaPlayer;
import com.bykv.vk.openvk.component.video.api.model.VideoError;
import com.bykv.vk.openvk.component.video.api.model.VideoInfo;
import com.bytedance.sdk.openadsdk.core.video.base.BaseVideoController;

/**
 * Plays one video on android.media.MediaPlayer and tells its PlayerCallback each moment of the
 * play, with a progress tick every PROGRESS_INTERVAL ms while it plays. It works on the main
 * thread, where the player calls back.
 */
public class PlaybackEngine implements IMediaPlayer, Runnable, MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
    MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnBufferingUpdateListener {
    /**
     * The order matters: getCurrentPosition asks the player only from PREPARED through COMPLETED,
     * so idle, preparing and error states read as 0.
     */
    static final int STATE_IDLE = 0;
    static final int STATE_PREPARING = 1;
    static final int STATE_PREPARED = 2;
    static final int STATE_PLAYING = 3;
    static final int STATE_PAUSED = 4;
    static final int STATE_COMPLETED = 5;
    static final int STATE_ERROR = 6;
    /**
     * Milliseconds between progress ticks, so onProgress comes about four times a second.
     */
    static final long PROGRESS_INTERVAL = 250;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private PlayerCallback callback;
    private VideoInfo videoInfo;
    private BaseVideoController.PlayConfig playConfig;
    private MediaPlayer player;
    private Surface surface;
    private int state = STATE_IDLE;
    /**
     * Saved by open for onPrepared, which cannot take the position from start directly.
     */
    private long startPosition;
    private boolean muted;

    public void setCallback(PlayerCallback callback) {
        this.callback = callback;
    }

    public void setVideoInfo(VideoInfo videoInfo) {
        this.videoInfo = videoInfo;
    }

    public void setPlayConfig(BaseVideoController.PlayConfig playConfig) {
        this.playConfig = playConfig;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
        if (player != null) {
            player.setSurface(surface);
        }
        // The callback is called without a null check, so setCallback must come first; the same
        // holds for pause, stop and every player event.
        callback.onSurfaceChanged(this);
    }

    /**
     * Opens the video afresh when first is set or no player is open; else plays the open one on.
     * Either way it plays from position.
     */
    public void start(boolean first, long position, boolean muted) {
        this.muted = muted;
        // A call before any open, or after stop or release, opens afresh even when first is false.
        if (first || player == null) {
            open(position);
        } else {
            play(position);
        }
    }

    private void open(long position) {
        // Releasing first drops any earlier player and its pending tick before a new one is made.
        release();
        startPosition = position;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnInfoListener(this);
        player.setOnVideoSizeChangedListener(this);
        player.setOnBufferingUpdateListener(this);
        // PREPARING is set before the data source, so a failure below moves straight to ERROR
        // through fail.
        state = STATE_PREPARING;
        try {
            player.setDataSource(videoInfo.getUrl());
            if (surface != null) {
                player.setSurface(surface);
            }
            // Preparation runs in the background; onPrepared continues the play on the main
            // thread.
            player.prepareAsync();
        } catch (Exception e) {
            fail(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO, "cannot open " + videoInfo.getUrl() + ": " + e);
        }
    }

    private void play(long position) {
        // A position of 0 or less plays on from where the player stands; seekTo takes int
        // milliseconds.
        if (position > 0) {
            player.seekTo((int) position);
        }
        float volume = muted ? 0f : 1f;
        player.setVolume(volume, volume);
        player.start();
        state = STATE_PLAYING;
        // Removing any pending tick first keeps a repeated play from running two tick chains.
        handler.removeCallbacks(this);
        handler.postDelayed(this, PROGRESS_INTERVAL);
    }

    public void pause() {
        // In any state but PLAYING, pause does nothing and sends no onPaused.
        if (state != STATE_PLAYING) {
            return;
        }
        player.pause();
        state = STATE_PAUSED;
        handler.removeCallbacks(this);
        callback.onPaused(this, getCurrentPosition());
    }

    /** Closes the player; onStop gets the state it stopped in. */
    public void stop() {
        if (player == null) {
            return;
        }
        // Read before release, which resets the state to IDLE; for example a paused play reports
        // 4.
        int stoppedState = state;
        release();
        callback.onStop(this, stoppedState);
    }

    public void release() {
        handler.removeCallbacks(this);
        if (player != null) {
            player.release();
            player = null;
        }
        state = STATE_IDLE;
    }

    public boolean isStarted() {
        return state == STATE_PLAYING;
    }

    public boolean isCompleted() {
        return state == STATE_COMPLETED;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getCurrentPosition() {
        return state >= STATE_PREPARED && state <= STATE_COMPLETED ? player.getCurrentPosition() : 0;
    }

    public int getVideoWidth() {
        return player != null ? player.getVideoWidth() : 0;
    }

    public int getVideoHeight() {
        return player != null ? player.getVideoHeight() : 0;
    }

    public String getPlayerInfo() {
        return "MediaPlayer, scene " + (playConfig != null ? playConfig.sceneType : 0)
            + ", " + (player != null ? player.getDuration() : 0) + " ms";
    }

    /** The progress tick. */
    @Override
    public void run() {
        if (state != STATE_PLAYING) {
            return;
        }
        // Reposting before the callback lets a pause, stop or release called inside onProgress
        // remove the next tick.
        handler.postDelayed(this, PROGRESS_INTERVAL);
        callback.onProgress(this, player.getCurrentPosition(), player.getDuration());
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        state = STATE_PREPARED;
        callback.onPrepared(this);
        callback.onVideoLoaded(STATE_PREPARED, mp.getDuration());
        // The two callbacks may move the state on, for example by stop or setState; playback from
        // startPosition begins only if the state is still PREPARED.
        if (state == STATE_PREPARED) {
            play(startPosition);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        state = STATE_COMPLETED;
        handler.removeCallbacks(this);
        callback.onCompletion(this);
        callback.onVideoEnded(this);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(what, extra, "MediaPlayer error " + what + ", extra " + extra);
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    private void fail(int what, int extra, String description) {
        state = STATE_ERROR;
        handler.removeCallbacks(this);
        callback.onError(this, new VideoError(what, extra, description));
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            // The position at the first rendered frame travels in the last argument.
            callback.onInfo(this, what, extra, (int) getCurrentPosition());
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START || what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            callback.onBuffering(this, what == MediaPlayer.MEDIA_INFO_BUFFERING_START);
        } else {
            // Other info codes are left unhandled.
            return false;
        }
        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        callback.onVideoSizeChanged(this, width, height);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        callback.onBufferingUpdate(this, percent);
    }

    /**
     * Each moment of a play. onPlayComplete is the end of playback, where the controller's
     * near-end progress lands; the player's own end gives onCompletion, then onVideoEnded.
     */
    public interface PlayerCallback {
        void onPlayComplete(IMediaPlayer player);

        void onPaused(IMediaPlayer player, long position);

        void onCompletion(IMediaPlayer player);

        void onError(IMediaPlayer player, VideoError error);

        void onBuffering(IMediaPlayer player, boolean buffering);

        void onSurfaceChanged(IMediaPlayer player);

        void onVideoSizeChanged(IMediaPlayer player, int width, int height);

        void onInfo(IMediaPlayer player, int what, int extra, int extraInfo);

        /**
         * code is the engine state the play stopped in.
         */
        void onStop(IMediaPlayer player, int code);

        void onProgress(IMediaPlayer player, long position, long duration);

        void onPrepared(IMediaPlayer player);

        void onVideoEnded(IMediaPlayer player);

        /**
         * The engine passes STATE_PREPARED and the duration in milliseconds.
         */
        void onVideoLoaded(int what, int extra);

        void onBufferingUpdate(IMediaPlayer player, int percent);
    }
}
