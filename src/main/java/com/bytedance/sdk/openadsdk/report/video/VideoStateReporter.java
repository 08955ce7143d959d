// Stand-in for the ad server's video reports: the server is not here, so each report is logged.
package com.bytedance.sdk.openadsdk.report.video;

import com.bykv.vk.openvk.component.video.api.model.VideoError;
import com.bytedance.sdk.component.utils.Logger;
import com.bytedance.sdk.openadsdk.core.model.MaterialMeta;

public final class VideoStateReporter {
    private static final String TAG = "VideoStateReporter";

    private VideoStateReporter() {}

    public static void report(MaterialMeta materialMeta, int state) {
        Logger.log(TAG, "state " + state + " of ad " + materialMeta.getCodeId());
    }

    public static void reportError(MaterialMeta materialMeta, VideoError error) {
        Logger.log(TAG, "error " + error.getCode() + "/" + error.getExtraCode() + " of ad " + materialMeta.getCodeId());
    }
}
