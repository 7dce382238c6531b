/*
 * Gson-mapped fields for one title's details response, including nested Genre objects;
 * getGenresAsString joins the genre names into one display line.
 */
package com.app.bloggerstreamapp.callbacks;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CallbackTmdb {

    @SerializedName("id")
    public int id;

    @SerializedName("title")
    public String title;

    @SerializedName("overview")
    public String overview;

    @SerializedName("poster_path")
    public String posterPath;

    @SerializedName("backdrop_path")
    public String backdropPath;

    @SerializedName("release_date")
    public String releaseDate;

    /**
     * A primitive, so it stays 0 when the key is absent.
     */
    @SerializedName("vote_average")
    public double voteAverage;

    @SerializedName("genres")
    public List<Genre> genres;

    @SerializedName("runtime")
    public int runtime;

    public static class Genre {
        @SerializedName("id")
        public int id;
        @SerializedName("name")
        public String name;
    }

    public String getGenresAsString() {
        // Null or empty genres give an empty string, never null.
        if (genres == null || genres.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < genres.size(); i++) {
            sb.append(genres.get(i).name);
            // The separator goes only between names, so Action and Drama yield "Action, Drama"
            // with no trailing comma.
            if (i < genres.size() - 1) sb.append(", ");
        }
        return sb.toString();
    }
}
