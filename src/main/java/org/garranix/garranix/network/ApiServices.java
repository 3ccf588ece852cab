/*
 * GET adscontrol with the app id as app_id, answered by a list of ad settings entries.
 */
package org.garranix.garranix.network;

import org.garranix.garranix.utils.AdsControlResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ApiServices {

    @GET("adscontrol")
    Call<List<AdsControlResponse>> requestForAdsControl(@Query("app_id") String appId);
}
