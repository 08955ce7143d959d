package com.bykv.vk.openvk.component.video.api.model;

/**
 * A player error: the player's code, its extra code and a description.
 */
public class VideoError {
    private final int code;
    private final int extraCode;
    private final String description;

    public VideoError(int code, int extraCode, String description) {
        this.code = code;
        this.extraCode = extraCode;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public int getExtraCode() {
        return extraCode;
    }

    public String getDescription() {
        return description;
    }
}
