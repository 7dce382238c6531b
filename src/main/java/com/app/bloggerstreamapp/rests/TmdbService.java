/*
 * Fetches one movie: movieId fills the path after 3/movie/, api_key and language go as queries,
 * and the reply becomes CallbackTmdb.
 */
package com.app.bloggerstreamapp.rests;

import com.app.bloggerstreamapp.callbacks.CallbackTmdb;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface TmdbService {

    @GET("3/movie/{id}")
    Call<CallbackTmdb> getMovieDetails(
            @Path("id") String movieId,
            @Query("api_key") String apiKey,
            @Query("language") String language
    );
}
