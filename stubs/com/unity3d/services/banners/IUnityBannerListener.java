package com.unity3d.services.banners;

import android.view.View;

// Stand-in for Unity Ads' banner listener (see com/unity3d/ads/UnityAds.java).
public interface IUnityBannerListener {
    void onUnityBannerLoaded(String placementId, View view);

    void onUnityBannerUnloaded(String placementId);

    void onUnityBannerShow(String placementId);

    void onUnityBannerClick(String placementId);

    void onUnityBannerHide(String placementId);

    void onUnityBannerError(String message);
}
