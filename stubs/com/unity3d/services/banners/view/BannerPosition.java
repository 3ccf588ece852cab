package com.unity3d.services.banners.view;

import android.view.Gravity;

// Stand-in for Unity Ads' banner positions (see com/unity3d/ads/UnityAds.java).
public enum BannerPosition {
    /**
     * Only TOP_CENTER here; Unity Ads has more.
     */
    TOP_CENTER(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

    public final int gravity;

    BannerPosition(int gravity) {
        this.gravity = gravity;
    }
}
