package com.unity3d.ads;

// Stand-in for Unity Ads (an ad service that can't run here): see UnityAds.java.
public interface IUnityAdsInitializationListener {
    void onInitializationComplete();

    void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message);
}
