/*
 * Wraps a TTVideoPlayLayoutForLiveLayout. The constructor registers itself as the click, attach
 * and surface listener and sets which parts show, and the remaining methods switch the spinner,
 * play button, progress and screen-on flag as the controller asks. The surface field follows the
 * TextureView: it is built when the texture becomes available and cleared when it is destroyed,
 * and the controller's initVideoView reads it through getSurface. The controller can be swapped
 * with setController; each event goes to whichever is set at the time, so it must not be null when
 * a click, detach or texture loss arrives.
 */
package com.bytedance.sdk.openadsdk.core.video.nativevideo;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bykv.vk.openvk.component.video.api.layout.VideoLayout;
import com.bykv.vk.openvk.component.video.api.renderview.IRenderView;
import com.bytedance.sdk.openadsdk.core.model.MaterialMeta;
import com.bytedance.sdk.openadsdk.core.video.base.BaseVideoController;
import com.bytedance.sdk.openadsdk.layout.TTVideoPlayLayoutForLiveLayout;

/**
 * Shows one native video on the player's views and hands their events to its controller: the play
 * button to onVisibilityChanged, leaving the window to onVideoRelease, and the render view losing
 * its surface to onVideoError.
 */
public class NativeVideoLayout implements VideoLayout, View.OnClickListener,
    View.OnAttachStateChangeListener, TextureView.SurfaceTextureListener {
    private final TTVideoPlayLayoutForLiveLayout layout;
    private BaseVideoController controller;
    /**
     * Null before the texture is available and again after it is destroyed, so initVideoView only
     * hands the engine a live surface.
     */
    private Surface surface;

    /**
     * showProgress shows the progress bar and its percent; gravity places the player's views.
     */
    public NativeVideoLayout(Context context, TTVideoPlayLayoutForLiveLayout layout, boolean showProgress,
                             int gravity, MaterialMeta materialMeta, BaseVideoController controller) {
        this.layout = layout;
        this.controller = controller;
        layout.setGravity(gravity);
        // One flag governs both the bar and its percent text; GONE also frees the space they take.
        int progressVisibility = showProgress ? View.VISIBLE : View.GONE;
        layout.progressBar.setVisibility(progressVisibility);
        layout.percentText.setVisibility(progressVisibility);
        layout.playButton.setOnClickListener(this);
        layout.renderView.setSurfaceTextureListener(this);
        layout.addOnAttachStateChangeListener(this);
    }

    public void setController(BaseVideoController controller) {
        this.controller = controller;
    }

    /** Adds the player's views to container, where they aren't in one already. */
    public void attach(ViewGroup container) {
        // The parent check keeps a second attach from adding a view that already has a parent,
        // which addView rejects with an IllegalStateException.
        if (container != null && layout.getParent() == null) {
            container.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void reset() {
        layout.loading.setVisibility(View.GONE);
        layout.playButton.setVisibility(View.GONE);
    }

    public void showLoading() {
        layout.loading.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        layout.loading.setVisibility(View.GONE);
    }

    public void onRenderStart() {
        hideLoading();
        // The screen stays awake from the first rendered frame until pauseDisplay or release turns
        // this off.
        layout.setKeepScreenOn(true);
    }

    public void setVideoSize(int width, int height) {
        // A zero or negative size leaves the render view as it was; for example 640 by 360 gives a
        // 640x360 pixel view centred in the black layout.
        if (width > 0 && height > 0) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            layout.renderView.setLayoutParams(params);
        }
    }

    public void setLayoutVisibility(int visibility) {
        layout.setVisibility(visibility);
    }

    public void setInitialProgress(int progress) {
        layout.progressBar.setProgress(progress);
    }

    public void pauseDisplay() {
        layout.setKeepScreenOn(false);
    }

    public void showPlayButton() {
        layout.playButton.setVisibility(View.VISIBLE);
    }

    public void setPlayState(boolean ended, boolean playing) {
        layout.playButton.setText(ended ? "Replay" : "Play");
        layout.playButton.setSelected(playing);
    }

    /** Back at the start, with the play button shown. */
    public void onReplay() {
        // Keeps the bar's current maximum and only moves the progress back to 0.
        updateProgress(0, layout.progressBar.getMax());
        updateProgressPercent(0);
        showPlayButton();
    }

    public void updateProgress(long position, long duration) {
        // The maximum is set first because ProgressBar clamps progress to its maximum; for example
        // 15000 of 30000 shows half a bar. Both values are cast to int.
        layout.progressBar.setMax((int) duration);
        layout.progressBar.setProgress((int) position);
    }

    public void updateProgressPercent(int percent) {
        layout.percentText.setText(percent + "%");
    }

    public IRenderView getRenderView() {
        return layout.renderView;
    }

    public Surface getSurface() {
        return surface;
    }

    /** The player's views leave their container. */
    public void release() {
        layout.setKeepScreenOn(false);
        if (layout.getParent() != null) {
            ((ViewGroup) layout.getParent()).removeView(layout);
        }
    }

    @Override
    public void onClick(View view) {
        // The play button registers this listener in the constructor; its press goes to the
        // controller together with this layout.
        controller.onVisibilityChanged(this, view);
    }

    @Override
    public void onViewAttachedToWindow(View view) {
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        controller.onVideoRelease();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // The surface is dropped before the controller hears of the loss, so a getSurface made
        // inside onVideoError already returns null; returning true lets the TextureView release
        // the texture itself.
        surface = null;
        controller.onVideoError(true, 0);
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
