package com.bytedance.sdk.openadsdk.core.model;

import com.bykv.vk.openvk.component.video.api.model.VideoInfo;

public final class MaterialMetaUtils {
    private MaterialMetaUtils() {}

    /**
     * A full-size video has the shape of the ad's orientation (portrait for a vertical ad,
     * landscape otherwise), so that it can fill the ad's screen.
     */
    public static boolean isFullSizeVideo(MaterialMeta materialMeta) {
        VideoInfo video = materialMeta.getVideo();
        return video != null && video.getWidth() > 0 && video.getHeight() > 0
            && (materialMeta.getOrientation() == 1) == (video.getHeight() > video.getWidth());
    }
}
