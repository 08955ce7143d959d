/*
 * Carries one video's fixed URL, size and start position, all set once by the constructor; only
 * the source type can change later. PlaybackEngine opens the URL as its data source, and
 * isFullSizeVideo compares the width and height.
 */
package com.bykv.vk.openvk.component.video.api.model;

/**
 * One video to play: its URL, its size and the position to start from.
 */
public class VideoInfo {
    private final String url;
    private final int width;
    private final int height;
    private final long startPosition;
    private int sourceType;

    public VideoInfo(String url, int width, int height, long startPosition) {
        this.url = url;
        this.width = width;
        this.height = height;
        this.startPosition = startPosition;
    }

    public String getUrl() {
        return url;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public long getStartPosition() {
        return startPosition;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
