/*
 * Sends a GET to the relative path uc with export and id query parameters, parsing the reply as
 * CallbackMovies.
 */
package com.app.bloggerstreamapp.rests;

import com.app.bloggerstreamapp.callbacks.CallbackMovies;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface MoviesService {

    @GET("uc")
    Call<CallbackMovies> getMoviesJson(
            @Query("export") String export,
            @Query("id") String id
    );
}
