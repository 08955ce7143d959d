package com.bytedance.sdk.openadsdk.media;

/**
 * Where one ad video stands: the position played to and the duration, kept so that a later play
 * of it can resume there.
 */
public class VideoModel {
    public long position;
    public long duration;
}
