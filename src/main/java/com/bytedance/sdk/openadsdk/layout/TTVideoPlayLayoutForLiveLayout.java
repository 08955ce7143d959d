/*
 * Builds every child in the constructor and exposes them as final fields for NativeVideoLayout to
 * wire up and toggle. Children are drawn in the order they are added, so the spinner and play
 * button sit over the render view, and the percent text is placed by a rule that points at the
 * progress bar's id.
 */
package com.bytedance.sdk.openadsdk.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bykv.vk.openvk.component.video.api.renderview.IRenderView;

/**
 * The video player's views, built in code: the render view, the loading spinner and the play
 * button in the middle, and the progress bar with its percent at the bottom.
 */
public class TTVideoPlayLayoutForLiveLayout extends RelativeLayout {
    public final RenderView renderView;
    public final ProgressBar loading;
    public final TextView playButton;
    public final ProgressBar progressBar;
    public final TextView percentText;

    public TTVideoPlayLayoutForLiveLayout(Context context) {
        super(context);
        // Black shows around a render view that setVideoSize has made smaller than the layout.
        setBackgroundColor(Color.BLACK);
        renderView = new RenderView(context);
        addView(renderView, centered(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        loading = new ProgressBar(context);
        // The spinner and the play button both start hidden until NativeVideoLayout shows them.
        loading.setVisibility(View.GONE);
        addView(loading, centered(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        playButton = new TextView(context);
        playButton.setText("Play");
        playButton.setTextColor(Color.WHITE);
        playButton.setBackgroundColor(Color.DKGRAY);
        // Padding values are pixels, not dp.
        playButton.setPadding(32, 16, 32, 16);
        playButton.setVisibility(View.GONE);
        addView(playButton, centered(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // A generated id is needed because the ABOVE rule below refers to the bar by its id.
        progressBar.setId(View.generateViewId());
        LayoutParams bottom = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        bottom.addRule(ALIGN_PARENT_BOTTOM);
        addView(progressBar, bottom);
        percentText = new TextView(context);
        percentText.setTextColor(Color.WHITE);
        // The percent text sits at the end edge, just over the bar.
        percentText.setGravity(Gravity.END);
        LayoutParams aboveBar = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        aboveBar.addRule(ABOVE, progressBar.getId());
        addView(percentText, aboveBar);
    }

    private static LayoutParams centered(int width, int height) {
        // Centres a child of the given size in this layout.
        LayoutParams params = new LayoutParams(width, height);
        params.addRule(CENTER_IN_PARENT);
        return params;
    }

    /** The render view: a TextureView. */
    public static class RenderView extends TextureView implements IRenderView {
        public RenderView(Context context) {
            super(context);
        }
    }
}
