/*
 * Declares one GET call that puts liga and idPartido into the relative JSON path and parses the
 * reply as MatchLive.
 */
package com.app.bloggerstreamapp.rests;

import com.app.bloggerstreamapp.models.MatchLive;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface DatafactoryService {

   @GET("html/v3/htmlCenter/data/deportes/futbol/{liga}/events/{idPartido}.json")
    Call<MatchLive> getMatchLive(
            @Path("liga") String liga,
            @Path("idPartido") String idPartido
    );

}
