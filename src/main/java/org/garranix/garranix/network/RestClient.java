/*
 * Holds one lazily built Retrofit implementation of ApiServices, decoding response bodies with
 * Gson; callers reach it through getInstance().getApiServices().
 */
package org.garranix.garranix.network;

import android.os.Handler;
import android.os.Looper;

import org.garranix.garranix.utils.Constants;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestClient {

    private static RestClient instance;
    private final ApiServices apiServices;

    private RestClient() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Constants.BASE_URL is read only here, on the first getInstance, so changing it
        // afterwards leaves this client on the old address.
        apiServices = new Retrofit.Builder()
                .baseUrl(Constants.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                // answers come on the main thread, as the callers touch views
                .callbackExecutor(mainHandler::post)
                .build()
                .create(ApiServices.class);
    }

    /**
     * Synchronized, so two threads making the first call at once can't build two clients.
     */
    public static synchronized RestClient getInstance() {
        if (instance == null) {
            instance = new RestClient();
        }
        return instance;
    }

    public ApiServices getApiServices() {
        return apiServices;
    }
}
