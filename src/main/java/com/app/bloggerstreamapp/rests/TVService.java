/*
 * Sends a GET to uc with export and id query parameters, parsing the reply into CallbackTV.
 */
package com.app.bloggerstreamapp.rests;

import com.app.bloggerstreamapp.callbacks.CallbackTV;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface TVService {
    @GET("uc")
    Call<CallbackTV> getTVJson(
            @Query("export") String export,
            @Query("id") String id
    );
}
