package com.bykv.vk.openvk.component.video.api.renderview;

/**
 * The view that the video is rendered on: a TextureView or a SurfaceView.
 */
public interface IRenderView {
}
