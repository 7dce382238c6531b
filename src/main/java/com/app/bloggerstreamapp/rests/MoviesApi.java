/*
 * Builds the MoviesService on the drive host, which the drive.url system property can override.
 */
package com.app.bloggerstreamapp.rests;

import androidx.annotation.NonNull;

public class MoviesApi {
    @NonNull
    public static MoviesService createService() {
        return RestAdapter.createRetrofit(System.getProperty("drive.url", "https://drive.google.com/")).create(MoviesService.class);
    }
}
