/*
 * Builds a Retrofit client for DatafactoryService on an OkHttp client with 10-second connect and
 * write timeouts and a 15-second read timeout, parsing JSON with Gson.
 */
package com.app.bloggerstreamapp.rests;

import androidx.annotation.NonNull;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class DatafactoryAPI {
    @NonNull
    public static DatafactoryService createService() {
        OkHttpClient defaultHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("datafactory.url", "https://sportsdf.datafactory.la/"))
                .addConverterFactory(GsonConverterFactory.create())
                .client(defaultHttpClient)
                .build();

        return retrofit.create(DatafactoryService.class);
    }
}
