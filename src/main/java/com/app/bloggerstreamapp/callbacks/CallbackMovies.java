/*
 * Gson target for a response whose "movies" array fills a Movie list.
 */
package com.app.bloggerstreamapp.callbacks;

import com.app.bloggerstreamapp.models.Movie;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CallbackMovies {

    @SerializedName("movies")
    public List<Movie> movies;
}
