/*
 * Drives one native ad video from URL to release. playVideoUrl checks the URL, registers
 * viewability tracking, attaches the NativeVideoLayout to the container, creates a PlaybackEngine
 * and starts it on the player thread. The engine reports back through playerCallback, which
 * forwards each event to the tracker, VideoStateReporter, the optional ProgressListener and the
 * progress callback, and posts its loading and progress view updates through handler.
 * progressRunnable acts as a load timeout that the callbacks arm and cancel. A video size change
 * picks one of several sizing routines, which set layout params on the render view and sometimes
 * on the container. release tears down the engine, the view and pending handler work, and it also
 * serves as the error and release hook.
 */
package com.bytedance.sdk.openadsdk.core.video.playback;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bykv.vk.openvk.component.video.api.IMediaPlayer;
import com.bykv.vk.openvk.component.video.api.layout.VideoLayout;
import com.bykv.vk.openvk.component.video.api.model.VideoError;
import com.bykv.vk.openvk.component.video.api.model.VideoInfo;
import com.bykv.vk.openvk.component.video.api.renderview.IRenderView;
import com.bykv.vk.openvk.component.video.core.util.ProgressUtils;
import com.bytedance.sdk.component.adexpress.util.DeviceUtils;
import com.bytedance.sdk.component.utils.Logger;
import com.bytedance.sdk.openadsdk.core.SdkFeatures;
import com.bytedance.sdk.openadsdk.core.SdkGlobals;
import com.bytedance.sdk.openadsdk.core.model.MaterialMeta;
import com.bytedance.sdk.openadsdk.core.model.MaterialMetaUtils;
import com.bytedance.sdk.openadsdk.core.omsdk.AdExtension;
import com.bytedance.sdk.openadsdk.core.omsdk.VideoEventTracker;
import com.bytedance.sdk.openadsdk.core.video.base.BaseVideoController;
import com.bytedance.sdk.openadsdk.core.video.nativevideo.NativeVideoLayout;
import com.bytedance.sdk.openadsdk.layout.TTVideoPlayLayoutForLiveLayout;
import com.bytedance.sdk.openadsdk.media.VideoModel;
import com.bytedance.sdk.openadsdk.report.video.VideoStateReporter;
import com.bytedance.sdk.openadsdk.utils.ScreenUtils;
import com.bytedance.sdk.openadsdk.utils.ViewIds;
import com.iab.omid.library.bytedance2.adsession.FriendlyObstructionPurpose;

/**
 * One controller holds at most one engine: playVideoUrl refuses to run while playbackEngine is
 * set, and release clears it so that playVideoUrl can pass again.
 */
public class NativeVideoController extends BaseVideoController {
    /**
     * Wall-clock start of the current playback. startPlayback sets it, and onError and
     * updateProgress subtract it from the current time to get playDuration.
     */
    private long startTime = 0;
    private long playDuration = 0;
    /**
     * Set by the first completion and not cleared anywhere in this class. Once set, it also stops
     * pause and resumeWhenReady from reporting readiness and pause tracking.
     */
    private boolean hasCompleted = false;
    private final VideoModel videoModel;
    /**
     * Read once from the material. Its string form is the key for the skip-duration and
     * load-timeout settings.
     */
    private final int codeId;
    protected long currentPosition = 0L;
    /**
     * Set by playVideoUrl from the URL scheme.
     */
    protected boolean isLocalFile = false;
    /**
     * Optional single receiver of the numeric states documented on ProgressListener.
     */
    private ProgressListener progressListener;

    /**
     * Receives the engine's events. Reporting, tracking and listener calls run on whatever thread
     * invokes a callback, while view work is posted to handler.
     */
    final PlaybackEngine.PlayerCallback playerCallback = new PlaybackEngine.PlayerCallback() {
        // Belongs to the single callback instance, so onProgress can trigger the near-end
        // completion at most once per controller.
        private boolean isNearEndPending = true;

        @Override
        public void onPlayComplete(IMediaPlayer player) {
            // trackEvent(9) and updateProgress are posted rather than run here, so they execute on
            // the handler's thread, where updateProgress touches the view. This method runs both
            // when the engine calls it and from onProgress near the end. hasCompleted keeps the
            // jump to the end single, but the tracker calls, report 5 and listener state 3 repeat
            // on each call.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (videoEvents != null) {
                        try {
                            videoEvents.trackEvent(9);
                        } catch (Exception ignored) {}
                    }

                    updateProgress();
                }
            });

            AdExtension adExtension = materialMeta.getAdExtension();
            if (adExtension != null && adExtension.getTracker() != null) {
                // The position is read once so that the complete and end tracking carry the same
                // value.
                final long playPosition = getPlayPosition();
                adExtension.getTracker().trackComplete(playPosition);
                adExtension.getTracker().trackEnd(playPosition);
            }
            VideoStateReporter.report(materialMeta, 5);
            if (progressListener != null) {
                progressListener.onStateChanged(3);
            }
        }

        @Override
        public void onPaused(IMediaPlayer player, long position) {
            isVideoReady = false;
            // Cancels the pending load timeout. Every stop, pause, error, buffering end and
            // completion callback does the same, and onInfo, buffering start and progress re-arm it.
            handler.removeCallbacks(progressRunnable);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (videoPlayer != null) {
                        videoPlayer.hideLoading();
                    }
                }
            });
            // Before readiness, the paused position is kept as currentProgress, so later starts
            // that read currentProgress continue from it. The model is then rebound and the pause
            // is dispatched.
            if (!isReady.get()) {
                currentProgress = position;
                bindVideoModel(videoModel);
                dispatchPause();
            }
            if (videoEvents != null) {
                videoEvents.onPause();
            }
            VideoStateReporter.report(materialMeta, 0);
        }

        @Override
        public void onCompletion(IMediaPlayer player) {
            handler.removeCallbacks(progressRunnable);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (videoPlayer != null) {
                        videoPlayer.hideLoading();
                    }
                }
            });
        }

        @Override
        public void onError(IMediaPlayer player, VideoError error) {
            // Code, extra code and description are logged before any handling.
            Logger.log(TAG, "onError: " + error.getCode() + "," + error.getExtraCode() + "," + error.getDescription());
            handler.removeCallbacks(progressRunnable);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (videoPlayer != null) {
                        videoPlayer.hideLoading();
                    }
                    if (progressCallback != null) {
                        // Reports the playDuration measured, and the currentProgress and
                        // totalDuration held, when the posted runnable runs, not when the error
                        // arrived.
                        playDuration = System.currentTimeMillis() - startTime;
                        progressCallback.onError(playDuration, ProgressUtils.getPercent(currentProgress, totalDuration));
                    }
                }
            });
            reportError(error);
            VideoStateReporter.report(materialMeta, 6);
            if (videoEvents != null) {
                videoEvents.trackEvent(14);
            }
            if (progressListener != null) {
                progressListener.onStateChanged(4);
            }
        }

        @Override
        public void onBuffering(IMediaPlayer player, final boolean buffering) {
            // Buffering start shows loading and arms the timeout; its end hides loading and
            // cancels the timeout.
            if (buffering) {
                scheduleProgressCheck();
            } else {
                handler.removeCallbacks(progressRunnable);
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (videoPlayer != null && buffering) {
                        videoPlayer.showLoading();
                    } else if (videoPlayer != null) {
                        videoPlayer.hideLoading();
                    }
                }
            });
        }

        @Override
        public void onSurfaceChanged(IMediaPlayer player) {
        }

        @Override
        public void onVideoSizeChanged(IMediaPlayer player, int width, int height) {
            // The width and height arguments are ignored because every sizing routine reads the
            // size from playbackEngine. That is why replay can pass null and zeros.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // isFullVideoArea needs the area percent to be exactly 100. The branch order
                    // decides the sizing: full-size or scene 4 first, then image mode 3, then
                    // image mode 0, then changeSize. applyVideoSize(true) bypasses the
                    // shouldSkipResize early return.
                    if (isFullVideoArea()) {
                        if (MaterialMetaUtils.isFullSizeVideo(materialMeta) || playConfig.sceneType == 4) {
                            applyVideoSize(true);
                        } else if (materialMeta.getImageMode() == 3) {
                            applyVideoSize(true);
                        } else if (materialMeta.getImageMode() == 0) {
                            resizeToScreen();
                        } else {
                            changeSize();
                        }
                    } else {
                        adjustVideoSizeForInteraction();
                    }
                }
            });
        }

        @Override
        public void onInfo(IMediaPlayer player, int what, int extra, int extraInfo) {
            // Any info event marks the video ready and re-arms the timeout. what, extra and
            // extraInfo aren't inspected.
            isVideoReady = true;
            scheduleProgressCheck();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (videoPlayer != null) {
                        videoPlayer.onRenderStart();
                    }
                }
            });
            VideoStateReporter.report(materialMeta, 3);
            if (videoEvents != null) {
                videoEvents.trackEvent(4);
            }
        }

        @Override
        public void onStop(IMediaPlayer player, int code) {
            // A stop clears readiness like a pause, but it leaves currentProgress as it is and
            // reports event 5 instead of onPause.
            isVideoReady = false;
            handler.removeCallbacks(progressRunnable);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (videoPlayer != null) {
                        videoPlayer.hideLoading();
                    }
                }
            });
            VideoStateReporter.report(materialMeta, 0);
            if (videoEvents != null) {
                videoEvents.trackEvent(5);
            }
        }

        @Override
        public void onProgress(IMediaPlayer player, long position, long duration) {
            // Updates closer than 50 ms to the last dispatched position are dropped, and
            // dispatchProgress moves currentProgress. With currentProgress at 1000, a position of
            // 1030 is ignored and 1050 goes through. A backward jump of 50 ms or more also passes.
            if (Math.abs(position - currentProgress) < 50) return;
            // Playback moves, so the load timeout starts over: it fires only when no progress
            // comes for its whole length.
            scheduleProgressCheck();
            bindVideoModel(videoModel);
            notifyProgress(position, duration);
            dispatchProgress(position, duration);

            final AdExtension adExtension = materialMeta.getAdExtension();
            if (adExtension != null && adExtension.getTracker() != null) {
                adExtension.getTracker().trackProgress(position, duration, videoEvents);
            }

            // Less than 500 ms left counts as the end of playback
            if (isNearEndPending && (duration - position) < 500) {
                // Example: duration 30000 and position 29600 leave 400 ms, so onPlayComplete runs
                // here. Clearing the flag first keeps later progress ticks from running it again,
                // and the flag is never set back.
                isNearEndPending = false;
                onPlayComplete(player);
            }
        }

        @Override
        public void onPrepared(IMediaPlayer player) {
            // trackStart gets currentProgress, which can be the start position stored by
            // playVideoUrl, so a playback that starts partway through reports that point rather
            // than zero.
            final AdExtension adExtension = materialMeta.getAdExtension();
            if (adExtension != null && adExtension.getTracker() != null) {
                adExtension.getTracker().trackStart(currentProgress);
            }
            VideoStateReporter.report(materialMeta, 3);
            if (videoEvents != null) {
                videoEvents.trackEvent(0);
            }
            if (progressListener != null) {
                progressListener.onStateChanged(2);
            }
        }

        @Override
        public void onVideoEnded(IMediaPlayer player) {
            VideoStateReporter.report(materialMeta, 0);
            if (videoEvents != null) {
                videoEvents.trackEvent(1);
            }
            if (progressListener != null) {
                progressListener.onStateChanged(1);
            }
        }

        @Override
        public void onVideoLoaded(int what, int extra) {
            // After loading, the model is prepared, the engine's player info is copied into
            // playConfig and the view is rebuilt. Clearing isReady makes onPaused store the pause
            // position and keeps pause and resumeWhenReady from reporting until it is set again.
            prepareVideoModel(videoModel);
            playConfig.playerInfo = playbackEngine.getPlayerInfo();
            initVideoView();

            isReady.set(false);
            bindVideoModel(videoModel);
        }

        @Override
        public void onBufferingUpdate(IMediaPlayer player, int percent) {
        }
    };

    /**
     * Viewability tracking is registered only when OM SDK is enabled, the material has an ad
     * extension and the container exists, and a videoEvents that is already set is reused. The
     * layout gets the application context while its inner TTVideoPlayLayoutForLiveLayout gets the
     * passed context.
     */
    public NativeVideoController(
        final Context context,
        final ViewGroup container,
        final MaterialMeta materialMeta,
        final VideoModel videoModel
    ) {
        super(context, materialMeta, container);
        this.videoModel = videoModel;
        this.codeId = materialMeta.getCodeId();

        if (materialMeta.isOmSdkEnabled() && materialMeta.getAdExtension() != null && this.container != null) {
            if (videoEvents == null){
                videoEvents = VideoEventTracker.create();
            }
            videoEvents.register(this.container, materialMeta.getAdExtension().getVerifications());
        }

        videoPlayer = new NativeVideoLayout(
            context.getApplicationContext(),
            new TTVideoPlayLayoutForLiveLayout(context),
            true,
            Gravity.CENTER,
            this.materialMeta,
            this
        );
        videoPlayer.setController(this);
    }

    /**
     * Re-runs the size choice of onVideoSizeChanged with the engine's current size. It doesn't
     * restart playback.
     */
    public void replay() {
        playerCallback.onVideoSizeChanged(null, 0, 0);
    }

    /**
     * With force true, the shouldSkipResize early return is ignored. Any exception is logged, not
     * thrown.
     */
    protected void applyVideoSize(final boolean force) {
        try {
            if (shouldSkipResize() && !force) {
                return;
            }

            float videoWidth = playbackEngine.getVideoWidth();
            float videoHeight = playbackEngine.getVideoHeight();

            // The render view first gets the raw video size, centered. That size stays when the
            // container has no height yet or no layout params.
            RelativeLayout.LayoutParams renderViewLayout = new RelativeLayout.LayoutParams((int) videoWidth, (int) videoHeight);
            renderViewLayout.addRule(RelativeLayout.CENTER_IN_PARENT);

            if (getRenderView() != null) {
                if (getRenderView() instanceof TextureView) {
                    ((TextureView) getRenderView()).setLayoutParams(renderViewLayout);
                } else if (getRenderView() instanceof SurfaceView) {
                    ((SurfaceView) getRenderView()).setLayoutParams(renderViewLayout);
                }

                ViewGroup.LayoutParams containerParams = container.getLayoutParams();
                if (container.getHeight() > 0) {
                    // Fit-inside scale. A 1080x600 container and a 1920x1080 video give
                    // min(0.5625, 0.5556) = 0.5556, so the view becomes about 1066x600.
                    float scalingFactor = Math.min(container.getWidth() / videoWidth, container.getHeight() / videoHeight);
                    if (containerParams != null) {
                        renderViewLayout.width = (int) (videoWidth * scalingFactor);
                        renderViewLayout.height = (int) (videoHeight * scalingFactor);

                        if (getRenderView() instanceof TextureView) {
                            ((TextureView) getRenderView()).setLayoutParams(renderViewLayout);
                        } else if (getRenderView() instanceof SurfaceView) {
                            ((SurfaceView) getRenderView()).setLayoutParams(renderViewLayout);
                        }

                        // Only scene 4 shrinks the container to the scaled size, so that container
                        // and view match.
                        if (playConfig.sceneType == 4) {
                            containerParams.width = renderViewLayout.width;
                            containerParams.height = renderViewLayout.height;
                            container.setLayoutParams(containerParams);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Logger.log(TAG, "changeSize error", e);
        }
    }

    @Override
    public boolean playVideoUrl(final VideoInfo videoInfo) {
        // A second call before release returns false without touching any state.
        if (playbackEngine != null) {
            Logger.log(TAG, "playVideoUrl: already invoked");
            return false;
        }

        // TextUtils.isEmpty treats a null and an empty URL alike. videoInfo itself must not be
        // null.
        if (TextUtils.isEmpty(videoInfo.getUrl())) {
            Logger.log(TAG, "No video info");
            return false;
        }

        applyVideoInfo(videoInfo);
        videoInfo.setSourceType(1);

        // Any URL not starting with "http" counts as local, so a file path is local while both
        // http and https URLs are remote.
        isLocalFile = !videoInfo.getUrl().startsWith("http");

        if (videoEvents != null) {
            final int videoSkipOffset;
            // Scene 1 reads the primary skip setting and other scenes read the general one, both
            // keyed by codeId as a string.
            if (playConfig.sceneType == 1) {
                videoSkipOffset = SdkGlobals.getSettings().getPrimarySkipDuration(String.valueOf(codeId));
            } else {
                videoSkipOffset = SdkGlobals.getSettings().getSkipDuration(String.valueOf(codeId));
            }

            if (container != null) {
                View parent = (View) container.getParent();
                if (parent != null) {
                    // Failures in finding or registering the obstruction views are swallowed, so
                    // obstruction setup can't abort playVideoUrl.
                    try {
                        View obstructionView = parent.findViewById(ViewIds.OBSTRUCTION_VIEW_ID);
                        View secondaryObstructionView = parent.findViewById(ViewIds.SECONDARY_OBSTRUCTION_VIEW_ID);
                        videoEvents.addFriendlyObstruction(secondaryObstructionView, FriendlyObstructionPurpose.OTHER);
                        videoEvents.addFriendlyObstruction(obstructionView, FriendlyObstructionPurpose.OTHER);
                    } catch (Throwable ignored) {
                    }
                }
            }
            // A skip offset of 5000 reports skippable with 5.0. An offset of zero or less reports
            // not skippable.
            videoEvents.trackLoaded(videoSkipOffset > 0, videoSkipOffset / 1000F);
        }

        initVideoView();

        // A positive start position seeds currentProgress, and maxProgress never drops below it.
        // startPlayback and onPrepared later read this value.
        if (videoInfo.getStartPosition() > 0) {
            currentProgress = videoInfo.getStartPosition();

            maxProgress = Math.max(maxProgress, currentProgress);
        }

        // The view is reset, shows loading and gets the expected size from videoInfo before it is
        // attached to the container, all ahead of the engine's creation.
        if (videoPlayer != null) {
            videoPlayer.reset();
            videoPlayer.showLoading();
            videoPlayer.setVideoSize(videoInfo.getWidth(), videoInfo.getHeight());
            videoPlayer.attach(container);
        }

        // The callback is attached before startPlayback, so events produced by the start reach
        // playerCallback.
        playbackEngine = new PlaybackEngine();
        playbackEngine.setCallback(playerCallback);

        prepareProgressTimer();

        // Resetting playDuration means a new playback doesn't report the previous playback's
        // duration.
        playDuration = 0;
        startPlayback();

        return true;
    }

    /**
     * Hands the current video info and config to the engine, then starts it on the player thread
     * from currentProgress with the current mute state.
     */
    private void startPlayback() {
        playbackEngine.setVideoInfo(this.getVideoInfo());
        playbackEngine.setPlayConfig(this.playConfig);

        startTime = System.currentTimeMillis();
        // Setting GONE and then VISIBLE puts the layout through a visibility change even when it
        // was already visible.
        videoPlayer.setLayoutVisibility(View.GONE);
        videoPlayer.setLayoutVisibility(View.VISIBLE);

        runOnPlayerThread(new Runnable() {
            @Override
            public void run() {
                // release may null playbackEngine before this runs, so the check stops a start on
                // a released controller.
                if (playbackEngine == null) return;

                // startTime is taken again here so that playDuration counts from the start on the
                // player thread, not from the post.
                startTime = System.currentTimeMillis();
                videoPlayer.setInitialProgress(0);
                playbackEngine.start(true, currentProgress, isMuted);
            }
        });
    }

    /**
     * Chooses the load timeout by scene. Scenes 1 and 2 use a setting in seconds, so 10 gives
     * 10000 ms. Scene 4 passes its per-codeId setting straight to postDelayed as milliseconds.
     * Other scenes wait 5000 ms.
     */
    private void scheduleProgressCheck() {
        int timeout;
        if (playConfig.sceneType == 2 || playConfig.sceneType == 1) {
            timeout = SdkGlobals.getSettings().getLoadTimeoutSeconds() * 1000;
        } else if (playConfig.sceneType == 4) {
            timeout = SdkGlobals.getSettings().getLoadTimeout(String.valueOf(codeId));
        } else {
            timeout = 5000;
        }

        // Removing first keeps a single pending timeout, so each call restarts the countdown.
        handler.removeCallbacks(progressRunnable);
        handler.postDelayed(progressRunnable, timeout);
    }

    /**
     * Fires only when no cancel or re-arm came in time. With no progressCallback it does nothing;
     * otherwise the onVideoReady hook runs before the timeout is reported.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (progressCallback != null) {
                onVideoReady();
                progressCallback.onTimeout();
            }
        }
    };

    /**
     * Completion bookkeeping. hasCompleted makes the jump to totalDuration and the
     * prepareVideoModel call happen once. onComplete fires on every call, with playDuration
     * measured as wall-clock time since startTime.
     */
    private void updateProgress() {
        // Without a view nothing is recorded, not even hasProgressed.
        if (videoPlayer == null) return;

        handler.removeCallbacks(progressRunnable);
        videoPlayer.hideLoading();

        playDuration = System.currentTimeMillis() - startTime;

        // The first completion jumps progress to the end. With a totalDuration of 15000,
        // currentProgress and maxProgress become 15000 and the view receives 15000 of 15000.
        if (!hasCompleted) {
            hasCompleted = true;

            dispatchProgress(totalDuration, totalDuration);
            currentProgress = totalDuration;
            maxProgress = currentProgress;

            prepareVideoModel(videoModel);
        }

        // The percent uses currentProgress, which equals totalDuration after the first completion.
        if (progressCallback != null) {
            progressCallback.onComplete(playDuration, ProgressUtils.getPercent(currentProgress, totalDuration));
        }

        hasProgressed = true;
    }

    /**
     * Resets the view to its paused look with the play button, then acts on the engine. A started
     * engine is resumed when resumeOnShow is set, or prepares savedModel otherwise. An engine that
     * hasn't started is started from currentProgress.
     */
    @Override
    public void pause() {
        if (videoPlayer != null) {
            videoPlayer.reset();
            videoPlayer.pauseDisplay();
            videoPlayer.showPlayButton();
        }

        if (playbackEngine != null) {
            if (playbackEngine.isStarted()) {
                if (resumeOnShow) {
                    // In-place resume forces the playing state and restarts from the engine's own
                    // position. Otherwise resumePlayback handles the resume.
                    if (SdkFeatures.isInPlaceResumeEnabled()) {
                        playbackEngine.setState(PlaybackEngine.STATE_PLAYING);
                        playbackEngine.start(false, playbackEngine.getCurrentPosition(), isMuted);
                    } else {
                        resumePlayback();
                    }
                } else {
                    prepareVideoModel(savedModel);
                }
            } else {
                playbackEngine.start(false, currentProgress, isMuted);
            }
        }

        // Once ready and before completion, readiness is notified and a pause is tracked at the
        // current play position.
        if (!hasCompleted && isReady.get()) {
            notifyPlaybackReady();

            AdExtension adExtension = materialMeta.getAdExtension();
            if (adExtension != null && adExtension.getTracker() != null) {
                adExtension.getTracker().trackPause(getPlayPosition());
            }
        }
    }

    /**
     * Runs only the readiness and pause-tracking step of pause, under the same hasCompleted and
     * isReady gate, and leaves the view and the engine untouched.
     */
    public void resumeWhenReady() {
        if (!hasCompleted && isReady.get()) {
            notifyPlaybackReady();

            AdExtension adExtension = materialMeta.getAdExtension();
            if (adExtension != null && adExtension.getTracker() != null) {
                adExtension.getTracker().trackPause(getPlayPosition());
            }
        }
    }

    @Override
    public void release() {
        // With no engine this returns at once, so a repeated call or a call before playVideoUrl
        // does nothing, and the view and tracker are left as they are.
        if (playbackEngine == null) {
            return;
        }

        playbackEngine.release();
        // Nulling the engine lets the start queued by startPlayback bail out, and it lets
        // playVideoUrl run again.
        playbackEngine = null;

        if (videoPlayer != null) {
            videoPlayer.release();
        }

        handler.removeCallbacks(progressRunnable);
        // Besides the timeout, every other queued runnable and message on handler is dropped,
        // including pending progress and loading updates.
        handler.removeCallbacksAndMessages(null);

        if (videoEvents != null) {
            videoEvents.finish();
        }
    }

    /**
     * Exact float comparison, so 99.9 counts as not full and sends sizing to
     * adjustVideoSizeForInteraction.
     */
    private boolean isFullVideoArea() {
        return materialMeta.getVideoAreaPercent() == 100.0f;
    }

    @Override
    public boolean supportsInteraction() {
        return true;
    }

    /**
     * Fits the video inside the container while keeping its aspect. A 1000x500 container and a
     * 1920x1080 video compare 1.92 with 2.16, so the height stays 500 and the width becomes about
     * 888.
     */
    private void adjustVideoSizeForInteraction() {
        try {
            if (getRenderView() != null && playbackEngine != null && container != null) {
                float videoWidth = playbackEngine.getVideoWidth();
                float videoHeight = playbackEngine.getVideoHeight();
                float targetWidth = container.getWidth();
                float targetHeight = container.getHeight();
                if (videoWidth / targetWidth <= videoHeight / targetHeight) {
                    targetWidth = targetHeight / videoHeight * videoWidth;
                } else {
                    targetHeight = targetWidth / videoWidth * videoHeight;
                }
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) targetWidth, (int) targetHeight);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                if (getRenderView() instanceof TextureView) {
                    ((TextureView) getRenderView()).setLayoutParams(params);
                } else if (getRenderView() instanceof SurfaceView) {
                    ((SurfaceView) getRenderView()).setLayoutParams(params);
                }
            }
        } catch (Throwable e) {
            Logger.log(TAG, "changeVideoSizeSupportInteraction error", e);
        }
    }

    /**
     * Empty hook that the timeout runs just before progressCallback.onTimeout. Subclasses can
     * override it.
     */
    protected void onVideoReady() {}

    /**
     * True when there is nothing to resize, or when the material opts out through an overlay or
     * render mode 1. applyVideoSize(true) and resizeToScreen don't consult it.
     */
    private boolean shouldSkipResize() {
        return getRenderView() == null || playbackEngine == null || materialMeta.getVideoOverlay() != null || materialMeta.getRenderMode() == 1;
    }

    /**
     * Sizes the render view and the container to the screen, where orientation 1 means a vertical
     * layout. A video whose shape opposes the orientation (landscape on vertical, portrait on
     * horizontal) goes to applyAspectSize. Otherwise the view fills the screen, except for the
     * exact 9:16 and 16:9 cases below.
     */
    private void changeSize() {
        try {
            if (shouldSkipResize()) {
                return;
            }

            int[] screenSize = ScreenUtils.getScreenSize(SdkGlobals.getContext());
            boolean isVerticalScreen = materialMeta.getOrientation() == 1;
            float screenWidth = screenSize[0];
            float screenHeight = screenSize[1];
            float videoWidth = playbackEngine.getVideoWidth();
            float videoHeight = playbackEngine.getVideoHeight();

            if (isVerticalScreen) {
                if (videoWidth > videoHeight) {
                    applyAspectSize(screenWidth, screenHeight, videoWidth, videoHeight, true);
                    return;
                }
            } else if (videoWidth < videoHeight) {
                applyAspectSize(screenWidth, screenHeight, videoWidth, videoHeight, false);
                return;
            }

            float videoAspect = videoWidth / videoHeight;
            float screenAspect = screenWidth / screenHeight;
            float adjustedWidth = 0.0f;
            float adjustedHeight = 0.0f;
            boolean adjusted = false;

            if (isVerticalScreen) {
                // A screen narrower than 9:16 with an exact 9:16 video: a 1080x2400 screen (aspect
                // 0.45) gets a 1350x2400 view, which is full height and wider than the screen.
                if (screenAspect < 0.5625f && videoAspect == 0.5625f) {
                    adjustedHeight = screenHeight;
                    adjustedWidth = (9.0f * screenHeight) / 16.0f;
                    adjusted = true;
                }
            } else if (screenAspect > 1.7777778f && videoAspect == 1.7777778f) {
                adjustedHeight = (9.0f * screenWidth) / 16.0f;
                adjustedWidth = screenWidth;
                adjusted = true;
            }

            if (adjusted) {
                screenWidth = adjustedWidth;
                screenHeight = adjustedHeight;
            }

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) screenWidth, (int) screenHeight);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);

            if (getRenderView() != null) {
                if (getRenderView() instanceof TextureView) {
                    ((TextureView) getRenderView()).setLayoutParams(params);
                } else if (getRenderView() instanceof SurfaceView) {
                    ((SurfaceView) getRenderView()).setLayoutParams(params);
                }

                // Unlike applyAspectSize, this resizes the container whenever it has layout
                // params, not only on tablets.
                ViewGroup.LayoutParams containerParams = container.getLayoutParams();
                if (containerParams != null) {
                    containerParams.height = (int) screenHeight;
                    containerParams.width = (int) screenWidth;
                    container.setLayoutParams(containerParams);
                }
            }
        } catch (Throwable e) {
            Logger.log(TAG, "changeSize error", e);
        }
    }

    /**
     * Sizes against the screen. Any error is swallowed.
     */
    private void resizeToScreen() {
        try {
            if (getRenderView() != null && playbackEngine != null) {
                boolean isVertical = materialMeta.getOrientation() == 1;

                // Orientation 1 selects the vertical rule of applyAspectSize, which leaves videos
                // whose shape doesn't match unchanged.
                int[] screenSize = ScreenUtils.getScreenSize(SdkGlobals.getContext());

                float videoWidth = playbackEngine.getVideoWidth();
                float videoHeight = playbackEngine.getVideoHeight();

                applyAspectSize(screenSize[0], screenSize[1], videoWidth, videoHeight, isVertical);
            }
        } catch (Throwable e) {}
    }

    /**
     * Stretches one side to the screen and derives the other side from the video's aspect. Engine
     * sizes of zero or less fall back to the material's video size, and if those are unusable too,
     * nothing changes. Any exception, including one from a missing video, is swallowed.
     */
    private void applyAspectSize(float screenWidth, float screenHeight, float videoWidth, float videoHeight, boolean isVertical) {
        try {
            if (videoWidth <= 0.0f || videoHeight <= 0.0f) {
                videoWidth = materialMeta.getVideo().getWidth();
                videoHeight = materialMeta.getVideo().getHeight();
            }

            if (videoHeight <= 0.0f || videoWidth <= 0.0f) {
                // No usable video size
            } else {
                RelativeLayout.LayoutParams layoutParams = null;
                // Vertical sizes only landscape or square video. A screen width of 1080 and a
                // 1920x1080 video give 1080x607. Portrait video returns with nothing changed.
                if (isVertical) {
                    // Vertical screen
                    if (videoWidth < videoHeight) {
                        return;
                    }

                    int newWidth = (int) screenWidth;
                    int newHeight = (int) (videoHeight * screenWidth / videoWidth);
                    layoutParams = new RelativeLayout.LayoutParams(newWidth, newHeight);
                } else if (videoWidth <= videoHeight) {
                    // Horizontal screen
                    int newWidth = (int) (videoWidth * screenHeight / videoHeight);
                    // Horizontal sizes only portrait or square video. A screen height of 1080 and
                    // a 720x1280 video give 607x1080. Landscape video returns with nothing
                    // changed.
                    int newHeight = (int) screenHeight;
                    layoutParams = new RelativeLayout.LayoutParams(newWidth, newHeight);
                } else {
                    return;
                }

                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                if (getRenderView() != null) {
                    if (getRenderView() instanceof TextureView) {
                        ((TextureView) getRenderView()).setLayoutParams(layoutParams);
                    } else if (getRenderView() instanceof SurfaceView) {
                        ((SurfaceView) getRenderView()).setLayoutParams(layoutParams);
                    }

                    ViewGroup.LayoutParams containerParams = container.getLayoutParams();
                    // The container follows the view's size only on tablets, and only once it has
                    // a height.
                    if (DeviceUtils.isTablet(SdkGlobals.getContext())) {
                        if (container.getHeight() > 0 && containerParams != null) {
                            containerParams.width = layoutParams.width;
                            containerParams.height = layoutParams.height;
                            container.setLayoutParams(containerParams);
                        }
                    }
                }
            }
        } catch (Throwable e) {}
    }

    /**
     * Acts on the engine state. A completed video is stopped and shown in its replay state. An
     * unstarted one is attached and seeked to currentProgress. A started one goes through pause.
     * Nothing happens before playVideoUrl or after release.
     */
    @Override
    public void onVisibilityChanged(
        VideoLayout layout,
        View view
    ) {
        if (playbackEngine == null) return;

        if (playbackEngine.isCompleted()) {
            stopPlayback();
            videoPlayer.setPlayState(true, false);
            videoPlayer.onReplay();
        } else if (!playbackEngine.isStarted()) {
            if (videoPlayer != null) {
                videoPlayer.attach(container);
            }
            seekTo(currentProgress);
            if (videoPlayer != null) {
                videoPlayer.setPlayState(false, false);
            }
        } else {
            pause();
            if (videoPlayer != null) {
                videoPlayer.setPlayState(false, false);
            }
        }
    }

    /**
     * Stores the position and duration on materialMeta and on the controller at once, on the
     * calling thread, so the 50 ms filter in onProgress sees them right away. The percent is
     * computed here, while the view and progressCallback are updated later on handler.
     */
    private void dispatchProgress(long position, final long duration) {
        materialMeta.setCurrentPosition(position);

        currentProgress = position;
        totalDuration = duration;
        final int percent = ProgressUtils.getPercent(position, duration);
        handler.post(new Runnable() {
            @Override
            public void run() {
                videoPlayer.updateProgress(position, duration);
                videoPlayer.updateProgressPercent(percent);

                // A throwing progress callback is logged, so it can't break the rest of the posted
                // update.
                try {
                    if (progressCallback != null) {
                        progressCallback.onProgressUpdate(position, duration);
                    }
                } catch (Throwable e) {
                    Logger.log(TAG, "onProgressUpdate error: ", e);
                }
            }
        });
    }

    /**
     * Any video error tears everything down through release, whatever renderFailed and code are.
     */
    @Override
    public void onVideoError(boolean renderFailed, int code) {
        release();
    }

    @Override
    public void onVideoRelease() {
        release();
    }

    /**
     * Delegates to the layout and returns null when there is no videoPlayer, a case the sizing
     * routines check.
     */
    public IRenderView getRenderView() {
        if (videoPlayer != null) {
            return videoPlayer.getRenderView();
        }
        return null;
    }

    /**
     * Events 2 here and 13 in onVideoResume reach the viewability tracker only if it was created.
     */
    public void onVideoStart() {
        if (videoEvents != null) {
            videoEvents.trackEvent(2);
        }
    }

    public void onVideoResume() {
        if (videoEvents != null) {
            videoEvents.trackEvent(13);
        }
    }

    /**
     * Only one listener is kept, so a new one replaces the old and null stops state reports.
     */
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Receives state 1 on video ended, 2 on prepared, 3 from onPlayComplete and 4 on error.
     */
    public interface ProgressListener {
        void onStateChanged(int state);
    }
}
