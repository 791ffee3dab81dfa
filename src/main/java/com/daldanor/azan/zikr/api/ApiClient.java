package com.daldanor.azan.zikr.api;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.a.b.c;

/**
 * Manages the internet connection to the server.
 */
public class ApiClient {

    /**
     * Created on the first getInstance call. Later calls return the same object.
     */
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
                .b(30, TimeUnit.SECONDS)
                .c(30, TimeUnit.SECONDS)
                .a(30, TimeUnit.SECONDS)
                .a();

        createService();
    }

    /**
     * Reads the base URL from the Remote Config key "domain" on every call, so calling again picks
     * up a newer value. Retrofit needs that URL to end in '/'.
     */
    public void createService() {
        Retrofit retrofit = new Retrofit.Builder()
                .a(httpClient)
                .baseUrl(FirebaseRemoteConfig.getInstance().getString("domain"))
                .a(c.a())
                .a(retrofit2.a.a.a_2.a())
                .a();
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
