// Stand-in for the Open Measurement SDK that this SDK builds for itself and no registry serves.
package com.iab.omid.library.bytedance2.adsession;

/**
 * Why a view lies over the ad on purpose.
 */
public enum FriendlyObstructionPurpose {
    OTHER
}
