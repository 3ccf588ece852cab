package com.unity3d.services.banners;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.unity3d.services.banners.view.BannerPosition;

// Plain stand-in for Unity Ads' banners (an ad service that can't run here): the banner is a solid
// placeholder with the word "Ad", laid out at the chosen position.
public class UnityBanners {
    private static BannerPosition position = BannerPosition.TOP_CENTER;
    private static IUnityBannerListener listener;
    private static View banner;

    public static void setBannerPosition(BannerPosition bannerPosition) {
        position = bannerPosition;
    }

    public static void setBannerListener(IUnityBannerListener bannerListener) {
        listener = bannerListener;
    }

    public static void loadBanner(Activity activity, String placementId) {
        TextView view = new TextView(activity);
        view.setText("Ad");
        view.setTextColor(Color.BLACK);
        view.setBackgroundColor(Color.YELLOW);
        view.setLayoutParams(new FrameLayout.LayoutParams(320, 50, position.gravity));
        banner = view;
        // Called synchronously inside loadBanner, while Unity Ads reports a loaded banner later,
        // after a network fetch.
        listener.onUnityBannerLoaded(placementId, view);
    }

    public static void destroy() {
        if (banner != null && banner.getParent() != null) {
            ((ViewGroup) banner.getParent()).removeView(banner);
        }
        banner = null;
    }
}
