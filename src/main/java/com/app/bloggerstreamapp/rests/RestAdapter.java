package com.app.bloggerstreamapp.rests;

import androidx.annotation.NonNull;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestAdapter {
    /**
     * The base URL ends at the blog, so the service paths ("posts", "posts/search") apply to that
     * blog.
     */
    @NonNull
    public static BloggerService createApiPosts(String bloggerId) {
        return createRetrofit(System.getProperty("blogger.url", "https://www.googleapis.com/blogger/v3/") + "blogs/" + bloggerId + "/")
                .create(BloggerService.class);
    }

    /**
     * A Gson Retrofit on its own client; the base URL must end in a slash.
     */
    @NonNull
    public static Retrofit createRetrofit(String baseUrl) {
        OkHttpClient defaultHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build();

        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(defaultHttpClient)
                .build();
    }
}
