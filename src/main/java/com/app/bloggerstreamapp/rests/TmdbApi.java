/*
 * Builds the TmdbService on the TMDB host, which the tmdb.url system property can override.
 */
package com.app.bloggerstreamapp.rests;

import androidx.annotation.NonNull;

public class TmdbApi {
    @NonNull
    public static TmdbService createService() {
        return RestAdapter.createRetrofit(System.getProperty("tmdb.url", "https://api.themoviedb.org/")).create(TmdbService.class);
    }
}
