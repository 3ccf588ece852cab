/*
 * Gson fills each field from the JSON key named in its annotation, and the class has only getters.
 * A key missing from the answer leaves its field at the Java default, so a numeric setting that
 * wasn't sent reads as 0.
 */
package org.garranix.garranix.utils;

import com.google.gson.annotations.SerializedName;

// one entry of the ad settings list that the web service returns
public class AdsControlResponse {

    /**
     * Integer rather than int, so an absent or null admob_status stays null instead of 0, and a
     * caller must check for null before unboxing.
     */
    @SerializedName("admob_status")
    private Integer admobStatus;
    @SerializedName("admob_initialdelay")
    private int admobInitialdelay;
    @SerializedName("admob_interstitial_id")
    private String admobInterstitialId;
    @SerializedName("refreshrate_admob")
    private int refreshrateAdmob;
    @SerializedName("admob_frequency")
    private int admobFrequency;
    /**
     * Same for unityads_status: it is null when the service leaves it out.
     */
    @SerializedName("unityads_status")
    private Integer unityadsStatus;
    @SerializedName("unity_gameid")
    private String unityGameid;
    @SerializedName("refreshrate_unityads")
    private int refreshrateUnityads;
    @SerializedName("unityads_frequency")
    private int unityadsFrequency;

    public Integer getAdmobStatus() {
        return admobStatus;
    }

    public int getAdmobInitialdelay() {
        return admobInitialdelay;
    }

    public String getAdmobInterstitialId() {
        return admobInterstitialId;
    }

    public int getRefreshrateAdmob() {
        return refreshrateAdmob;
    }

    public int getAdmobFrequency() {
        return admobFrequency;
    }

    public Integer getUnityadsStatus() {
        return unityadsStatus;
    }

    public String getUnityGameid() {
        return unityGameid;
    }

    public int getRefreshrateUnityads() {
        return refreshrateUnityads;
    }

    public int getUnityadsFrequency() {
        return unityadsFrequency;
    }
}
