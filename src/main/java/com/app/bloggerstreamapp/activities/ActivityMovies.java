/*
 * Shows movies from a JSON list fetched through MoviesApi in a two-column grid, filters them by
 * category tabs built from that list, and fills in each movie's details from TMDB in the
 * background. onCreate and pull-to-refresh both call loadMoviesFromDrive. On success it rebuilds
 * the tabs, filters into filteredMovies and then starts one TMDB request per movie. A shared
 * counter hides the progress bar once every request has finished or been skipped. allMovies holds
 * the full list, while filteredMovies is the list the adapter was built with, so it is refilled in
 * place rather than replaced.
 */
package com.app.bloggerstreamapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityMovies extends AppCompatActivity {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout lytNoMovies;
    private TabLayout tabCategories;
    private ImageButton btnBack;

    private BottomNavigationView bottomNav;

    private AdapterMovies adapter;
    private AdsPref adsPref;
    private AdsManager adsManager;

    /**
     * Replaced as a whole by each successful load; it is the source for both the category tabs and
     * every filter pass.
     */
    private List<Movie> allMovies = new ArrayList<>();
    /**
     * The same list instance handed to AdapterMovies, so filterByCategory clears and refills it
     * instead of assigning a new list.
     */
    private List<Movie> filteredMovies = new ArrayList<>();
    /**
     * Holds the label of the selected tab; "Todas" is the all-movies tab that setupCategories
     * always adds first and that filterByCategory matches literally.
     */
    private String currentCategory = "Todas";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movies);

        adsPref = new AdsPref(this);
        adsManager = new AdsManager(this);

        initViews();
        setupRecyclerView();
        setupListeners();
        loadMoviesFromDrive();

        // Ads load 200 ms later, after the movie request has been queued; AdsPref supplies the
        // banner and interstitial flags and the interstitial interval.
        Tools.postDelayed(() -> {
            adsManager.loadBannerAd(adsPref.getIsBannerHome());
            adsManager.loadInterstitialAd(adsPref.getIsInterstitialChannelList(), adsPref.getInterstitialAdInterval());
        }, 200);
    }

    @Override
    protected void onResume() {
        super.onResume();
        adsManager.resumeBannerAd(adsPref.getIsBannerHome());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adsManager.destroyBannerAd();
    }

    private void initViews() {
        recyclerView = findViewById(R.id.recycler_movies);
        progressBar = findViewById(R.id.progress_movies);
        swipeRefresh = findViewById(R.id.swipe_movies);
        lytNoMovies = findViewById(R.id.lyt_no_movies);
        tabCategories = findViewById(R.id.tab_movies_category);
        btnBack = findViewById(R.id.btn_back_movies);
        swipeRefresh.setColorSchemeResources(R.color.color_light_primary);
        bottomNav = findViewById(R.id.bottom_navigation_movies);
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));

        // A card click goes through AdsManager's interstitial and then opens the detail screen
        // with the movie under the extra "movie", which requires Movie to be Parcelable or
        // Serializable.
        adapter = new AdapterMovies(this, filteredMovies, movie -> {
            adsManager.showInterstitialAd();
            Intent intent = new Intent(this, ActivityMovieDetail.class);
            intent.putExtra("movie", movie);
            startActivity(intent);
        });

        recyclerView.setAdapter(adapter);
    }

    private void setupListeners() {
        // Bottom navigation
        bottomNav.setOnItemSelectedListener(item -> {
            // Returning true marks the item as handled; an unknown id returns false and leaves the
            // selection unchanged. Home finishes this screen instead of starting a new one.
            int id = item.getItemId();
            // Si estamos Home, cerramos Movies y volvemos al Home existente
            if (id == R.id.nav_home) {
                finish();
                return true;
            }
            // En los demás, navegamos a sus actividades
            else if (id == R.id.nav_search) {
                startActivity(new Intent(this, ActivityMovieSearch.class));
                return true;
            }
            else if (id == R.id.nav_favorites) {
                startActivity(new Intent(this, ActivityFavorites.class));
                return true;
            }
            else if (id == R.id.nav_tv) {
                startActivity(new Intent(this, ActivityTV.class));
                return true;
            }
            return false;
        });

        btnBack.setOnClickListener(v -> finish());

        // Pull-to-refresh repeats the whole load, and currentCategory is kept for the re-filter
        // that follows.
        swipeRefresh.setOnRefreshListener(this::loadMoviesFromDrive);

        tabCategories.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tab label is the category name itself, so it serves directly as the filter
                // key.
                if (tab.getText() != null) {
                    currentCategory = tab.getText().toString();
                    filterByCategory(currentCategory);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private void loadMoviesFromDrive() {
        showLoading(true);

        // export and fileId are the query values that getMoviesJson sends with the request.
        String export = "download";
        String fileId = "YOUR_DRIVE_FILE_ID";

        Call<CallbackMovies> call = MoviesApi.createService().getMoviesJson(export, fileId);

        call.enqueue(new Callback<CallbackMovies>() {
            @Override
            public void onResponse(Call<CallbackMovies> call, Response<CallbackMovies> response) {
                // A successful response whose movies field is null is treated like an HTTP error.
                // Both error paths show the empty layout and hide the grid, even if an earlier
                // load had filled it.
                if (response.isSuccessful() && response.body() != null && response.body().movies != null) {
                    allMovies = response.body().movies;

                    // The tabs are rebuilt and the list shown before enrichment starts, so movies
                    // appear at once and the progress bar stays up until every TMDB call has
                    // settled.
                    setupCategories();
                    filterByCategory(currentCategory);

                    fetchAllMoviesFromTmdb();
                } else {
                    showLoading(false);
                    showNoMovies(true);
                    Toast.makeText(ActivityMovies.this, "Error al cargar películas", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<CallbackMovies> call, Throwable t) {
                showLoading(false);
                showNoMovies(true);
                Toast.makeText(ActivityMovies.this, "Error de conexión: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The "Todas" tab comes first, then each non-empty category in order of first appearance. The
     * LinkedHashSet removes duplicates case-sensitively; for example, categories Drama, Comedia,
     * Drama give the tabs Todas, Drama, Comedia.
     */
    private void setupCategories() {
        tabCategories.removeAllTabs();
        tabCategories.addTab(tabCategories.newTab().setText("Todas"));

        Set<String> uniqueCategories = new LinkedHashSet<>();
        for (Movie movie : allMovies) {
            if (movie.categoria != null && !movie.categoria.isEmpty()) {
                uniqueCategories.add(movie.categoria);
            }
        }

        for (String category : uniqueCategories) {
            tabCategories.addTab(tabCategories.newTab().setText(category));
        }
    }

    /**
     * Matching is case-insensitive, and a movie with a null categoria never matches a named tab
     * because equalsIgnoreCase(null) is false. An empty result switches to the no-movies layout.
     */
    private void filterByCategory(String category) {
        filteredMovies.clear();

        if (category.equals("Todas")) {
            filteredMovies.addAll(allMovies);
        } else {
            for (Movie movie : allMovies) {
                if (category.equalsIgnoreCase(movie.categoria)) {
                    filteredMovies.add(movie);
                }
            }
        }

        adapter.updateMovies(filteredMovies);
        showNoMovies(filteredMovies.isEmpty());
    }

    private void fetchAllMoviesFromTmdb() {
        // With no movies there is nothing to fetch, so loading ends here.
        if (allMovies.isEmpty()) {
            showLoading(false);
            return;
        }

        String apiKey = "YOUR_TMDB_API_KEY";
        String language = "es-ES";

        // A one-element array lets the anonymous callbacks increment a counter declared in this
        // method. Retrofit on Android runs the callbacks on the main thread, so the increments do
        // not race. For example, with 5 movies of which 2 lack a tmdbId, the loop counts to 2 and
        // the three responses bring the count to 5, which hides the progress bar.
        final int[] completedCalls = {0};
        final int totalCalls = allMovies.size();

        for (int i = 0; i < allMovies.size(); i++) {
            final Movie movie = allMovies.get(i);

            // Movies without a TMDB id count as finished at once; if none has an id, the loop
            // itself ends loading.
            if (movie.tmdbId == null || movie.tmdbId.isEmpty()) {
                completedCalls[0]++;
                if (completedCalls[0] >= totalCalls) {
                    showLoading(false);
                }
                continue;
            }

            // Each request uses a new service and asks for the details in Spanish (es-ES) with the
            // given key.
            Call<CallbackTmdb> call = TmdbApi.createService().getMovieDetails(movie.tmdbId, apiKey, language);

            call.enqueue(new Callback<CallbackTmdb>() {
                @Override
                public void onResponse(Call<CallbackTmdb> call, Response<CallbackTmdb> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        CallbackTmdb tmdbData = response.body();

                        // Values from TMDB overwrite the fields that came from the JSON list,
                        // including the title.
                        movie.title = tmdbData.title;
                        movie.posterPath = tmdbData.posterPath;
                        movie.backdropPath = tmdbData.backdropPath;
                        movie.overview = tmdbData.overview;
                        movie.voteAverage = tmdbData.voteAverage;
                        movie.releaseDate = tmdbData.releaseDate;
                        movie.runtime = tmdbData.runtime;
                        movie.genres = tmdbData.getGenresAsString();

                        // Only refreshes a row when the movie is in the current tab's list; -1
                        // means it is filtered out and will show the new data when it is next
                        // displayed.
                        int position = filteredMovies.indexOf(movie);
                        if (position != -1) {
                            adapter.notifyItemChanged(position);
                        }
                    }

                    // Counted whether or not the response succeeded, so an HTTP error still lets
                    // loading finish.
                    completedCalls[0]++;
                    if (completedCalls[0] >= totalCalls) {
                        showLoading(false);
                    }
                }

                @Override
                public void onFailure(Call<CallbackTmdb> call, Throwable t) {
                    // Network failures count toward completion too; otherwise a single failed call
                    // would leave the progress bar showing.
                    completedCalls[0]++;
                    if (completedCalls[0] >= totalCalls) {
                        showLoading(false);
                    }
                }
            });
        }
    }

    /**
     * Always stops the swipe spinner, so during any load the progress bar is the only loading
     * indicator.
     */
    private void showLoading(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        swipeRefresh.setRefreshing(false);
    }

    /**
     * The empty layout and the grid are shown one at a time, never together.
     */
    private void showNoMovies(boolean show) {
        lytNoMovies.setVisibility(show ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
    }
}
