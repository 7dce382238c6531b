/*
 * Searches the downloaded movie catalog by title. onCreate builds the grid around filteredMovies,
 * starts loadMovies, and re-filters on every text change. loadMovies fills allMovies and then
 * sends one TMDB request per movie that has a tmdbId. Each reply replaces that movie's title and
 * images and reruns filterMovies with the current text. allMovies holds everything downloaded,
 * while filteredMovies holds only what the adapter shows.
 */
package com.app.bloggerstreamapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.bloggerstreamapp.R;
import com.app.bloggerstreamapp.adapters.AdapterMovies;
import com.app.bloggerstreamapp.callbacks.CallbackMovies;
import com.app.bloggerstreamapp.callbacks.CallbackTmdb;
import com.app.bloggerstreamapp.database.prefs.AdsPref;
import com.app.bloggerstreamapp.models.Movie;
import com.app.bloggerstreamapp.rests.MoviesApi;
import com.app.bloggerstreamapp.rests.TmdbApi;
import com.app.bloggerstreamapp.utils.AdsManager;
import com.app.bloggerstreamapp.utils.Tools;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityMovieSearch extends AppCompatActivity {

    private AdsPref adsPref;
    private AdsManager adsManager;
    private RecyclerView recyclerView;
    private EditText etSearch;
    private ImageButton btnBack;
    private ProgressBar progressBar;
    private LinearLayout lytNoMovies;
    private AdapterMovies adapter;

    /**
     * Both lists are final and mutated in place; filteredMovies is the list given to the adapter.
     */
    private final List<Movie> allMovies = new ArrayList<>();
    private final List<Movie> filteredMovies = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_search);

        adsPref = new AdsPref(this);
        adsManager = new AdsManager(this);
        Tools.postDelayed(() -> {
            adsManager.loadBannerAd(adsPref.getIsBannerHome());
            adsManager.loadInterstitialAd(adsPref.getIsInterstitialChannelList(), adsPref.getInterstitialAdInterval());
        }, 200);

        recyclerView = findViewById(R.id.recycler_search_movies);
        etSearch = findViewById(R.id.et_search_movie);
        btnBack = findViewById(R.id.btn_back);
        progressBar = findViewById(R.id.progress_movies_search);
        lytNoMovies = findViewById(R.id.lyt_no_movies_search);

        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        adapter = new AdapterMovies(this, filteredMovies, movie -> {
            adsManager.showInterstitialAd();
            Intent intent = new Intent(ActivityMovieSearch.this, ActivityMovieDetail.class);
            intent.putExtra("movie", movie);
            startActivity(intent);
        });
        recyclerView.setAdapter(adapter);

        btnBack.setOnClickListener(v -> finish());

        // A query typed before the download finishes is matched again as the list and its TMDB
        // titles arrive.
        loadMovies();

        // The watcher is added after loadMovies starts, so every keystroke reruns filterMovies
        // over whatever allMovies holds at that moment.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterMovies(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * An unsuccessful or failed download only hides the spinner with no message, so allMovies
     * keeps its earlier contents, which are empty on the first load.
     */
    private void loadMovies() {
        progressBar.setVisibility(View.VISIBLE);

        Call<CallbackMovies> call = MoviesApi.createService().getMoviesJson("download", "YOUR_DRIVE_FILE_ID");

        call.enqueue(new Callback<CallbackMovies>() {
            @Override
            public void onResponse(Call<CallbackMovies> call, Response<CallbackMovies> response) {
                if (response.isSuccessful() && response.body() != null && response.body().movies != null) {
                    allMovies.clear();
                    allMovies.addAll(response.body().movies);
                    // The TMDB requests are only enqueued here, so the filter below first matches
                    // the downloaded titles; each TMDB reply filters again later.
                    fetchMoviesFromTmdb();
                    filterMovies(etSearch.getText().toString());
                }
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<CallbackMovies> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * An empty or blank query shows an empty grid while hiding the no-results layout. Otherwise
     * the query is trimmed and lower-cased and matched as a substring. For example, " Star "
     * becomes "star", which matches "Star Wars" and "Lone Star". Movies with a null title are
     * skipped.
     */
    private void filterMovies(String query) {
        filteredMovies.clear();
        if (query.trim().isEmpty()) {
            adapter.updateMovies(filteredMovies);
            lytNoMovies.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            return;
        }

        String lowerCaseQuery = query.toLowerCase().trim();
        for (Movie movie : allMovies) {
            if (movie.title != null && movie.title.toLowerCase().contains(lowerCaseQuery)) {
                filteredMovies.add(movie);
            }
        }
        adapter.updateMovies(filteredMovies);
        if (filteredMovies.isEmpty()) {
            lytNoMovies.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            lytNoMovies.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adsManager != null) adsManager.resumeBannerAd(adsPref.getIsBannerHome());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adsManager != null) adsManager.destroyBannerAd();
    }

    /**
     * Sends one request per movie with a non-empty tmdbId. Unlike the favorites screen, only
     * title, posterPath and backdropPath are copied. Each successful reply refilters the whole
     * list, so a changed title can move a movie into or out of the results. Failures are ignored
     * and keep the downloaded values.
     */
    private void fetchMoviesFromTmdb() {
        for (Movie movie : allMovies) {
            if (movie.tmdbId != null && !movie.tmdbId.isEmpty()) {
                String apiKey = "YOUR_TMDB_API_KEY";
                String lang = "es-ES";
                TmdbApi.createService().getMovieDetails(movie.tmdbId, apiKey, lang).enqueue(new Callback<CallbackTmdb>() {
                    @Override
                    public void onResponse(Call<CallbackTmdb> call, Response<CallbackTmdb> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            movie.title = response.body().title;
                            movie.posterPath = response.body().posterPath;
                            movie.backdropPath = response.body().backdropPath;
                            filterMovies(etSearch.getText().toString());
                        }
                    }

                    @Override
                    public void onFailure(Call<CallbackTmdb> call, Throwable t) {
                    }
                });
            }
        }
    }
}
