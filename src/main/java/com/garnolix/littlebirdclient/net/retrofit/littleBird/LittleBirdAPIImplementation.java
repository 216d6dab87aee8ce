/*
 * Lazily builds one Retrofit client, with the base URL from string resources and a Gson converter,
 * and hands out the LittleBirdAPI proxy created from it.
 */
package com.garnolix.littlebirdclient.net.retrofit.littleBird;

import com.garnolix.littlebirdclient.R;
import com.garnolix.littlebirdclient.application.ApplicationCore;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class LittleBirdAPIImplementation {
    private static LittleBirdAPIImplementation sInstance;

    private final LittleBirdAPI mApi;

    private LittleBirdAPIImplementation() {
        // The resource is read through ApplicationCore, so the first getInstance call must come
        // after the application's onCreate.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ApplicationCore.getInstance().getString(R.string.api_base_url))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        mApi = retrofit.create(LittleBirdAPI.class);
    }

    /**
     * Synchronized so concurrent first calls still build only one client.
     */
    public static synchronized LittleBirdAPIImplementation getInstance() {
        if (sInstance == null) {
            sInstance = new LittleBirdAPIImplementation();
        }
        return sInstance;
    }

    public LittleBirdAPI getApi() {
        return mApi;
    }
}
