/*
 * Shows the user's favorite movies in a two-column grid. loadFavorites downloads the whole movie
 * list through MoviesApi. filterFavorites keeps only the entries whose tmdbId is in the
 * favorite-id set stored by SharedPref. fetchFavoritesFromTmdb then requests TMDB details for each
 * kept movie and redraws each card as its reply arrives. The favoriteMovies list is shared by the
 * adapter, the filter and the TMDB callbacks, and it is refilled in place rather than replaced.
 * Tapping a card shows an interstitial ad and opens ActivityMovieDetail with the Movie as its
 * "movie" extra.
 */
package com.app.bloggerstreamapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.bloggerstreamapp.R;
import com.app.bloggerstreamapp.adapters.AdapterMovies;
import com.app.bloggerstreamapp.callbacks.CallbackMovies;
import com.app.bloggerstreamapp.callbacks.CallbackTmdb;
import com.app.bloggerstreamapp.database.prefs.AdsPref;
import com.app.bloggerstreamapp.database.prefs.SharedPref;
import com.app.bloggerstreamapp.models.Movie;
import com.app.bloggerstreamapp.rests.MoviesApi;
import com.app.bloggerstreamapp.rests.TmdbApi;
import com.app.bloggerstreamapp.utils.AdsManager;
import com.app.bloggerstreamapp.utils.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityFavorites extends AppCompatActivity {

    private SharedPref sharedPref;
    private AdsPref adsPref;
    private AdsManager adsManager;
    private RecyclerView recyclerFavorites;
    private ProgressBar progressFavorites;
    private LinearLayout lytNoFavorites;
    private AdapterMovies adapter;

    /**
     * Handed to AdapterMovies in setupRecycler, then cleared and refilled by filterFavorites; the
     * TMDB callbacks look up each movie's row position in this same list.
     */
    private List<Movie> favoriteMovies = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);

        sharedPref = new SharedPref(this);
        adsPref = new AdsPref(this);
        adsManager = new AdsManager(this);

        // Ad loading is deferred by 200 ms; the interstitial uses the channel-list flag and the
        // display interval from AdsPref.
        Tools.postDelayed(() -> {
            adsManager.loadBannerAd(adsPref.getIsBannerHome());
            adsManager.loadInterstitialAd(adsPref.getIsInterstitialChannelList(), adsPref.getInterstitialAdInterval());
        }, 200);

        recyclerFavorites = findViewById(R.id.recycler_favorites);
        progressFavorites = findViewById(R.id.progress_favorites);
        lytNoFavorites = findViewById(R.id.lyt_no_favorites);

        // setupRecycler must run before loadFavorites, because the network callback calls
        // adapter.updateMovies and would find adapter still null otherwise.
        setupRecycler();
        loadFavorites();
    }

    private void setupRecycler() {
        recyclerFavorites.setLayoutManager(new GridLayoutManager(this, 2));
        // Each click first asks AdsManager for an interstitial, then opens the detail screen with
        // the tapped Movie passed as a Serializable extra.
        adapter = new AdapterMovies(this, favoriteMovies, movie -> {
            // AdsManager is already initialized in onCreate
            adsManager.showInterstitialAd();

            Intent intent = new Intent(ActivityFavorites.this, ActivityMovieDetail.class);
            intent.putExtra("movie", movie);
            startActivity(intent);
        });
        recyclerFavorites.setAdapter(adapter);
    }

    private void loadFavorites() {
        progressFavorites.setVisibility(View.VISIBLE);

        // The full catalog is fetched, not just favorites; the narrowing to favorites happens
        // locally in filterFavorites.
        Call<CallbackMovies> call = MoviesApi.createService().getMoviesJson("download", "YOUR_DRIVE_FILE_ID");

        call.enqueue(new Callback<CallbackMovies>() {
            @Override
            public void onResponse(Call<CallbackMovies> call, Response<CallbackMovies> response) {
                // An HTTP error, an empty body or a body without a movies list all show the same
                // toast, and the spinner is hidden in every case.
                if (response.isSuccessful() && response.body() != null && response.body().movies != null) {
                    filterFavorites(response.body().movies);
                } else {
                    Toast.makeText(ActivityFavorites.this, "No se pudieron cargar favoritos", Toast.LENGTH_SHORT).show();
                }
                progressFavorites.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<CallbackMovies> call, Throwable t) {
                progressFavorites.setVisibility(View.GONE);
                Toast.makeText(ActivityFavorites.this, "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Example: with stored ids {"550", "13"} and downloaded tmdbIds "550", "603" and null, only
     * the "550" movie is kept. Entries without a tmdbId can never match. An empty result shows
     * lytNoFavorites and skips the TMDB step.
     */
    private void filterFavorites(List<Movie> allMovies) {
        favoriteMovies.clear();
        Set<String> favoriteIds = sharedPref.getMovieFavorites();

        for (Movie movie : allMovies) {
            if (movie.tmdbId != null && favoriteIds.contains(movie.tmdbId)) {
                favoriteMovies.add(movie);
            }
        }

        adapter.updateMovies(favoriteMovies);
        
        if (favoriteMovies.isEmpty()) {
            lytNoFavorites.setVisibility(View.VISIBLE);
            recyclerFavorites.setVisibility(View.GONE);
        } else {
            lytNoFavorites.setVisibility(View.GONE);
            recyclerFavorites.setVisibility(View.VISIBLE);
            fetchFavoritesFromTmdb();
        }
    }

    /**
     * Sends one TMDB request per favorite with a non-empty tmdbId, all enqueued at once, so
     * replies can arrive in any order. Each successful reply overwrites six fields on the shared
     * Movie object, even when TMDB returns null for some of them. It then refreshes only that
     * movie's row. If indexOf returns -1, for example because a later filter cleared the list, no
     * row is redrawn. Failed requests are ignored and keep the downloaded values.
     */
    private void fetchFavoritesFromTmdb() {
        for (Movie movie : favoriteMovies) {
            if (movie.tmdbId != null && !movie.tmdbId.isEmpty()) {
                String apiKey = "YOUR_TMDB_API_KEY";
                String lang = "es-ES";
                TmdbApi.createService().getMovieDetails(movie.tmdbId, apiKey, lang).enqueue(new Callback<CallbackTmdb>() {
                    @Override
                    public void onResponse(Call<CallbackTmdb> call, Response<CallbackTmdb> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            CallbackTmdb details = response.body();
                            movie.title = details.title;
                            movie.posterPath = details.posterPath;
                            movie.backdropPath = details.backdropPath;
                            movie.voteAverage = details.voteAverage;
                            movie.releaseDate = details.releaseDate;
                            movie.overview = details.overview;
                            int pos = favoriteMovies.indexOf(movie);
                            if (pos != -1) adapter.notifyItemChanged(pos);
                        }
                    }

                    @Override
                    public void onFailure(Call<CallbackTmdb> call, Throwable t) {
                    }
                });
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The null check guards the lifecycle callbacks against an adsManager that was never
        // assigned.
        if (adsManager != null) adsManager.resumeBannerAd(adsPref.getIsBannerHome());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adsManager != null) adsManager.destroyBannerAd();
    }
}
