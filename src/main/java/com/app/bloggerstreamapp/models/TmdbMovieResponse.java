/*
 * Gson target for a movie details response: SerializedName maps snake_case keys such as
 * poster_path onto camelCase fields, and nested genre objects become Genre items.
 */
package com.app.bloggerstreamapp.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TmdbMovieResponse {
    @SerializedName("id")
    public int id;

    @SerializedName("title")
    public String title;

    @SerializedName("original_title")
    public String originalTitle;

    @SerializedName("overview")
    public String overview;

    @SerializedName("poster_path")
    public String posterPath;

    @SerializedName("backdrop_path")
    public String backdropPath;

    @SerializedName("release_date")
    public String releaseDate;

    @SerializedName("vote_average")
    public double voteAverage;

    @SerializedName("runtime")
    public int runtime;

    @SerializedName("genres")
    public List<Genre> genres;

    public static class Genre {
        @SerializedName("id")
        public int id;

        @SerializedName("name")
        public String name;
    }

    /**
     * Joins genre names with a comma and space, none after the last: Action and Drama give
     * "Action, Drama", and null or empty genres give an empty string.
     */
    public String getGenresAsString() {
        if (genres == null || genres.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < genres.size(); i++) {
            sb.append(genres.get(i).name);
            if (i < genres.size() - 1) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }
}
