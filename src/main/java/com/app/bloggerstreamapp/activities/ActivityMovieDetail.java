/*
 * Shows the single movie passed in the "movie" intent extra, lets the user toggle it as a
 * favorite, and starts a player chosen by its tipo field. onCreate finishes at once when the extra
 * is missing; otherwise initViews binds the views and listeners, loadData fills them from the
 * Movie, and ads load 200 ms later. Favorites are stored through SharedPref keyed by tmdbId, which
 * is the set that ActivityFavorites reads. playMovie maps tipo to one of four activities, each
 * with the extra keys it reads.
 */
package com.app.bloggerstreamapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.app.bloggerstreamapp.R;
import com.app.bloggerstreamapp.database.prefs.AdsPref;
import com.app.bloggerstreamapp.database.prefs.SharedPref;
import com.app.bloggerstreamapp.models.Movie;
import com.app.bloggerstreamapp.utils.AdsManager;
import com.app.bloggerstreamapp.utils.Tools;
import com.bumptech.glide.Glide;

import java.util.Locale;

public class ActivityMovieDetail extends AppCompatActivity {

    /**
     * Assigned once in onCreate. It is non-null past the early return, so initViews, loadData and
     * playMovie use it without checks.
     */
    private Movie movie;
    private SharedPref sharedPref;
    private AdsPref adsPref;
    private AdsManager adsManager;

    // Views
    private ImageView imgBackdrop;
    private ImageView imgPoster;
    private TextView txtTitle;
    private TextView txtYear;
    private TextView txtRating;
    private TextView txtGenres;
    private TextView txtOverview;
    private LinearLayout btnPlay;
    private ImageButton btnBack;
    private ImageButton btnFavorite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_detail);

        sharedPref = new SharedPref(this);
        adsPref = new AdsPref(this);
        adsManager = new AdsManager(this);

        // Get movie from intent
        movie = (Movie) getIntent().getSerializableExtra("movie");
        
        // adsManager is created before this check, so onDestroy, which still runs after finish(),
        // can call it without a null test.
        if (movie == null) {
            finish();
            return;
        }

        initViews();
        loadData();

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
        imgBackdrop = findViewById(R.id.img_backdrop);
        imgPoster = findViewById(R.id.img_poster_detail);
        txtTitle = findViewById(R.id.txt_title_detail);
        txtYear = findViewById(R.id.txt_year_detail);
        txtRating = findViewById(R.id.txt_rating_detail);
        txtGenres = findViewById(R.id.txt_genres_detail);
        txtOverview = findViewById(R.id.txt_overview);
        btnPlay = findViewById(R.id.btn_play_movie);
        btnBack = findViewById(R.id.btn_back_detail);
        btnFavorite = findViewById(R.id.btn_favorite_detail);

        btnBack.setOnClickListener(v -> finish());
        btnPlay.setOnClickListener(v -> {
            adsManager.showInterstitialAd();
            playMovie();
        });
        
        // The icon is set from the stored state before the listener exists; every toggle then
        // re-reads SharedPref rather than flipping a local flag.
        updateFavoriteIcon();
        btnFavorite.setOnClickListener(v -> {
            if (sharedPref.isMovieFavorite(movie.tmdbId)) {
                sharedPref.removeMovieFavorite(movie.tmdbId);
            } else {
                sharedPref.addMovieFavorite(movie.tmdbId);
            }
            updateFavoriteIcon();
        });
    }

    private void updateFavoriteIcon() {
        boolean isFav = sharedPref.isMovieFavorite(movie.tmdbId);
        btnFavorite.setImageResource(isFav ? R.drawable.ic_star_filled : R.drawable.ic_star_border);
    }

    /**
     * Fills the views with fallbacks: "Sin título" for a null title, an empty genre line, and a
     * placeholder when the overview is null or empty. The rating is formatted with one decimal in
     * the device locale, so 8.0 becomes "8.0" or "8,0".
     */
    private void loadData() {
        // Title
        txtTitle.setText(movie.title != null ? movie.title : "Sin título");

        // Year + Runtime
        String yearRuntime = movie.getYear();
        // A runtime of 0 or below shows only the year; otherwise the text is the year, " • ", then
        // getFormattedRuntime().
        if (movie.runtime > 0) {
            yearRuntime += " • " + movie.getFormattedRuntime();
        }
        txtYear.setText(yearRuntime);

        // Rating
        txtRating.setText(String.format(Locale.getDefault(), "%.1f", movie.voteAverage));

        // Genres
        txtGenres.setText(movie.genres != null ? movie.genres : "");

        // Overview
        txtOverview.setText(movie.overview != null && !movie.overview.isEmpty() 
            ? movie.overview : "Sin descripción disponible.");

        // Images
        String backdropUrl = movie.getBackdropUrl();
        // A null URL skips Glide and leaves whatever the layout puts in the image view.
        if (backdropUrl != null) {
            Glide.with(this)
                .load(backdropUrl)
                .into(imgBackdrop);
        }

        String posterUrl = movie.getPosterUrl();
        if (posterUrl != null) {
            Glide.with(this)
                .load(posterUrl)
                .into(imgPoster);
        }
    }

    /**
     * A null or blank url stops playback with a toast. A null or blank tipo is treated as "mp4",
     * and tipo is matched case-insensitively. For example, "YouTube" opens ActivityPlayerYouTube
     * with the url as "key.VIDEO_ID". Any unrecognized tipo falls through to ActivityPlayerVideo.
     */
    private void playMovie() {
        if (movie.url == null || movie.url.trim().isEmpty()) {
            Toast.makeText(this, "URL no disponible", Toast.LENGTH_SHORT).show();
            return;
        }

        String tipo = movie.tipo;
        if (tipo == null || tipo.trim().isEmpty()) {
            tipo = "mp4";
        }

        Intent intent;

        switch (tipo.toLowerCase()) {
            case "youtube":
                intent = new Intent(this, ActivityPlayerYouTube.class);
                intent.putExtra("key.VIDEO_ID", movie.url);
                startActivity(intent);
                break;

            case "embed":
                intent = new Intent(this, ActivityPlayerWebView.class);
                intent.putExtra("key.VIDEO_ID", movie.url);
                startActivity(intent);
                break;

            case "weblink":
                intent = new Intent(this, ActivityWebView.class);
                intent.putExtra("title", movie.title != null ? movie.title : "Película");
                intent.putExtra("url", movie.url);
                startActivity(intent);
                break;

            case "m3u8":
            case "mp4":
            default:
                intent = new Intent(this, ActivityPlayerVideo.class);
                intent.putExtra("key.TITLE", movie.title != null ? movie.title : "Película");
                intent.putExtra("key.VIDEO_URL", movie.url);
                // The user_agent extra is sent only when non-blank, so the player can tell "not
                // set" apart from an empty value.
                if (movie.userAgent != null && !movie.userAgent.trim().isEmpty()) {
                    intent.putExtra("user_agent", movie.userAgent);
                }
                startActivity(intent);
                break;
        }
    }
}
