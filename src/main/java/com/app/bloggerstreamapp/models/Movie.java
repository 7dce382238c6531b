/*
 * Movie entry whose url, tmdb_id, categoria, user_agent and tipo keys are mapped by Gson, with the
 * remaining metadata fields held alongside and formatted by the helper methods.
 */
package com.app.bloggerstreamapp.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Movie implements Serializable {
    @SerializedName("url")
    public String url;

    @SerializedName("tmdb_id")
    public String tmdbId;

    @SerializedName("categoria")
    public String categoria;

    @SerializedName("user_agent")
    public String userAgent;

    @SerializedName("tipo")
    public String tipo;

    public String title;
    public String posterPath;
    public String backdropPath;
    public String releaseDate;
    public String overview;
    public String genres;
    public double voteAverage;
    public int runtime;

    public String getPosterUrl() {
        if (posterPath != null && !posterPath.isEmpty()) {
            // Builds a full image URL from the path; a null or empty path returns null, not an
            // empty string.
            return "https://image.tmdb.org/t/p/w500" + posterPath;
        }
        return null;
    }

    public String getBackdropUrl() {
        if (backdropPath != null && !backdropPath.isEmpty()) {
            return "https://image.tmdb.org/t/p/original" + backdropPath;
        }
        return null;
    }

    public String getYear() {
        // Takes the first four characters, so a null date or one shorter than four characters
        // gives an empty string.
        if (releaseDate != null && releaseDate.length() >= 4) {
            return releaseDate.substring(0, 4);
        }
        return "";
    }

    public String getFormattedRuntime() {
        if (runtime <= 0) return "";
        // For example 135 minutes gives 2h 15m, while 45 gives 45m with no hours part.
        int hours = runtime / 60;
        int minutes = runtime % 60;
        if (hours > 0) {
            return hours + "h " + minutes + "m";
        }
        return minutes + "m";
    }
}
