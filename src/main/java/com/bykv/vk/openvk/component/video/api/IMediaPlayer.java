package com.bykv.vk.openvk.component.video.api;

/**
 * The player that plays a video and is handed to every PlayerCallback method.
 */
public interface IMediaPlayer {
}
