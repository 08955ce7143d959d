package com.bykv.vk.openvk.component.video.api.layout;

/**
 * The player's layout, as the layout hands itself to its controller.
 */
public interface VideoLayout {
}
