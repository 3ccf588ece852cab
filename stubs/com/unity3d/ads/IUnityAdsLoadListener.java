package com.unity3d.ads;

// Stand-in for Unity Ads (an ad service that can't run here): see UnityAds.java.
public interface IUnityAdsLoadListener {
    void onUnityAdsAdLoaded(String placementId);

    void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message);
}
