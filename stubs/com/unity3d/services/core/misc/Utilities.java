package com.unity3d.services.core.misc;

import android.os.Handler;
import android.os.Looper;

// Stand-in for Unity Ads' helper (see com/unity3d/ads/UnityAds.java): runs the work on the main thread.
public class Utilities {
    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
