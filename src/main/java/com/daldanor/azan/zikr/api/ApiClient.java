/*
 * Lazily creates one shared client that holds a single OkHttpClient with 30-second read, write and
 * connect timeouts, and a Retrofit implementation of RetrofitCalls. The base URL comes from the
 * Firebase Remote Config key "domain" at the moment the service is built. createService is public,
 * so calling it again rebuilds the service with the current domain while reusing the same HTTP
 * client.
 */
package com.daldanor.azan.zikr.api;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Manages the internet connection to the server.
 */
public class ApiClient {

    private static ApiClient instance = null;

    public static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    //Local api objects
    private RetrofitCalls service;
    private OkHttpClient httpClient;

    /**
     * Constructor initializes the http client and the api service
     */
    private ApiClient() {
        init();
    }

    private void init() {
        httpClient = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .build();

        createService();
    }

    public void createService() {
        // Retrofit requires the base URL to end in '/', otherwise the builder throws. The scalars
        // converter comes first so Call<String> is read as plain text, and Gson handles the list
        // responses.
        Retrofit retrofit = new Retrofit.Builder()
                .client(httpClient)
                .baseUrl(FirebaseRemoteConfig.getInstance().getString("domain"))
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .build();
        service = retrofit.create(RetrofitCalls.class);
    }

    //Getters

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    public RetrofitCalls getService() {
        return service;
    }
}
