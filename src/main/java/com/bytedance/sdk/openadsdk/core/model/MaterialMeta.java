/*
 * Holds the ad's material as public fields, each read one with a getter, so the parsing code can
 * set them directly. A fresh instance is a vertical ad that uses 100 percent of its video area and
 * has no video.
 */
package com.bytedance.sdk.openadsdk.core.model;

import com.bykv.vk.openvk.component.video.api.model.VideoInfo;
import com.bytedance.sdk.openadsdk.core.omsdk.AdExtension;

/**
 * The ad's material as the ad server sends it: the parts that its video player reads.
 */
public class MaterialMeta {
    public int codeId;
    public boolean omSdkEnabled;
    /**
     * Supplies the measurement session's verification scripts and the tracker of the video's own
     * events.
     */
    public AdExtension adExtension;
    public int imageMode;
    public float videoAreaPercent = 100;
    public String videoOverlay;
    public int renderMode;
    /** 1 is a vertical (portrait) ad. */
    public int orientation = 1;
    /**
     * A null video, or one with a zero width or height, makes isFullSizeVideo return false.
     */
    public VideoInfo video;
    private long currentPosition;

    public int getCodeId() {
        return codeId;
    }

    public boolean isOmSdkEnabled() {
        return omSdkEnabled;
    }

    public AdExtension getAdExtension() {
        return adExtension;
    }

    public int getImageMode() {
        return imageMode;
    }

    public float getVideoAreaPercent() {
        return videoAreaPercent;
    }

    public String getVideoOverlay() {
        return videoOverlay;
    }

    public int getRenderMode() {
        return renderMode;
    }

    public int getOrientation() {
        return orientation;
    }

    public VideoInfo getVideo() {
        return video;
    }

    public void setCurrentPosition(long currentPosition) {
        this.currentPosition = currentPosition;
    }
}
