/*
 * Exercises the movie screens (catalog, category tabs, search, favorites, detail and the player
 * each movie opens) against a StubServer on a temporary data copy shared by the whole class.
 * Screens are either built directly with Robolectric or followed from a click: follow takes the
 * next started intent and builds that activity from it. catalog builds the movie list and waits
 * until its progress view is gone, and row finds a list child whose joined text contains a string.
 * Favorites persist in SharedPref across screens, so a movie starred on one screen shows on any
 * favorites screen built later.
 */
package com.app.bloggerstreamapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.bloggerstreamapp.activities.*;
import com.app.bloggerstreamapp.database.prefs.SharedPref;
import com.app.bloggerstreamapp.models.Movie;
import com.app.bloggerstreamapp.stubs.AppStart;
import com.app.bloggerstreamapp.stubs.StubServer;
import com.google.android.material.tabs.TabLayout;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;

/** Movie catalog from the Drive JSON with TMDB details, search, favorites, detail and play. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class MoviesTest {
    /**
     * Shared by all tests; one test moves a file out of it and restores it before anything else
     * reads it.
     */
    static Path data;
    static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        data = Fixtures.copyOfSampleData();
        server = StubServer.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Takes the next intent started by from and checks its target class. It then builds that
     * activity from the same intent so the extras arrive. If nothing was started, the null intent
     * makes it fail.
     */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Returns the class name of the next started activity, or null. Each call consumes that
     * intent, so successive calls see successive starts.
     */
    static String next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Matches text contained anywhere in the row's joined text, not an exact TextView. On a miss,
     * the error message carries the whole list text.
     */
    static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppStart.texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError(text + " not in " + AppStart.texts(list));
    }

    static ActivityMovies catalog() throws Exception {
        // setup runs create, start, resume and visible. The progress view going away means the
        // download ended, whether it succeeded or failed, which is why the failure test can use
        // this too.
        ActivityMovies movies = Robolectric.buildActivity(ActivityMovies.class).setup().get();
        View progress = movies.findViewById(R.id.progress_movies);
        assertTrue(AppStart.settle(() -> progress.getVisibility() == View.GONE));
        return movies;
    }

    @Test
    public void catalogFromMainNavigationListsMoviesByCategoryWithTmdbDetails() throws Exception {
        Activity main = AppStart.launch();
        main.findViewById(R.id.nav_movies).performClick();
        ActivityMovies movies = follow(main, ActivityMovies.class);
        RecyclerView list = movies.findViewById(R.id.recycler_movies);
        assertTrue(AppStart.settle(() -> AppStart.texts(list).contains("Forrest Gump")
                && AppStart.texts(list).contains("The Matrix")));
        // The exact text fixes the row order and each row's title, year and rating. The third row
        // has no year and a 0.0 rating.
        assertEquals("The Matrix  1999  8.2  \nForrest Gump  1994  8.5  \nCargando...  0.0  \n", AppStart.texts(list));

        TabLayout tabs = movies.findViewById(R.id.tab_movies_category);
        // The first tab holds every movie, and the category tabs follow.
        assertEquals("Todas", tabs.getTabAt(0).getText());
        assertEquals("Accion", tabs.getTabAt(1).getText());
        assertEquals("Drama", tabs.getTabAt(2).getText());
        tabs.getTabAt(2).select();
        // The result of settle is not asserted here. The exact text check after it catches a list
        // that did not filter.
        AppStart.settle(() -> !AppStart.texts(list).contains("The Matrix"));
        assertEquals("Forrest Gump  1994  8.5  \nCargando...  0.0  \n", AppStart.texts(list));

        // Each item starts its screen without finishing the catalog, and next consumes each intent
        // so the three checks do not mix.
        int[] items = {R.id.nav_search, R.id.nav_favorites, R.id.nav_tv};
        Class<?>[] screens = {ActivityMovieSearch.class, ActivityFavorites.class, ActivityTV.class};
        for (int i = 0; i < 3; i++) {
            movies.findViewById(items[i]).performClick();
            assertEquals(screens[i].getName(), next(movies));
        }
        movies.findViewById(R.id.nav_home).performClick();
        // Home starts nothing of its own; it finishes the catalog.
        assertTrue(movies.isFinishing());
    }

    @Test
    public void failedDownloadShowsEmptyViewAndToastThenPullToRefreshReloads() throws Exception {
        // Moving the file away makes the catalog download fail. The finally block restores it even
        // if catalog throws, so the refresh below and later tests find it.
        Path file = data.resolve("drive/YOUR_DRIVE_FILE_ID.json");
        Path away = data.resolve("drive/away.json");
        Files.move(file, away);
        ActivityMovies movies;
        try {
            movies = catalog();
        } finally {
            Files.move(away, file);
        }
        View empty = movies.findViewById(R.id.lyt_no_movies);
        RecyclerView list = movies.findViewById(R.id.recycler_movies);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        // The failed download also shows a toast.
        assertEquals("Error al cargar películas", ShadowToast.getTextOfLatestToast());

        // Robolectric does not run the spinner animation whose end calls the refresh listener; call it as that end does.
        SwipeRefreshLayout swipe = movies.findViewById(R.id.swipe_movies);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        // The file is back in place, so the refresh loads the list and the empty view goes away.
        assertTrue(AppStart.settle(() -> AppStart.texts(list).contains("The Matrix")));
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void searchFiltersTheDownloadedListByTitle() throws Exception {
        // Only create has run, so the query is typed before start loads the list. This checks that
        // a query set early still filters once titles arrive.
        ActivityController<ActivityMovieSearch> screen = Robolectric.buildActivity(ActivityMovieSearch.class).create();
        EditText query = screen.get().findViewById(R.id.et_search_movie);
        query.setText(" MATRIX "); // typed before the list and its TMDB titles are in
        ActivityMovieSearch search = screen.start().resume().visible().get();
        RecyclerView list = search.findViewById(R.id.recycler_search_movies);
        View empty = search.findViewById(R.id.lyt_no_movies_search);
        // Case and surrounding spaces are ignored, so " MATRIX " finds The Matrix and nothing
        // else.
        assertTrue(AppStart.settle(() -> AppStart.texts(list).startsWith("The Matrix")));
        assertEquals(1, list.getAdapter().getItemCount());

        // A blank query shows no results and no empty view. Only a non-blank query with no match
        // shows the empty view and hides the list.
        query.setText("   ");
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.GONE, empty.getVisibility());

        query.setText("zzz");
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void starTogglesFavoriteByTmdbIdAndFavoritesScreenListsThem() throws Exception {
        SharedPref pref = new SharedPref(org.robolectric.RuntimeEnvironment.getApplication());
        ActivityMovies movies = catalog();
        RecyclerView list = movies.findViewById(R.id.recycler_movies);
        ImageButton star = row(list, "The Matrix").findViewById(R.id.btn_movie_favorite);
        star.performClick();
        // Favorites are stored as a set of id strings; one click adds this movie's id.
        assertEquals(java.util.Set.of("603"), pref.getMovieFavorites());
        // getCreatedFromResId tells which drawable resource the star now shows.
        assertEquals(R.drawable.ic_star_filled, shadowOf(star.getDrawable()).getCreatedFromResId());

        // A new favorites screen reads the stored set, so the star from the catalog shows up here.
        ActivityFavorites favorites = Robolectric.buildActivity(ActivityFavorites.class).setup().get();
        RecyclerView favList = favorites.findViewById(R.id.recycler_favorites);
        assertTrue(AppStart.settle(() -> AppStart.texts(favList).contains("The Matrix")));
        assertEquals(1, favList.getAdapter().getItemCount());

        row(favList, "The Matrix").findViewById(R.id.layout_movie_click).performClick();
        ActivityMovieDetail detail = follow(favorites, ActivityMovieDetail.class);
        ImageButton detailStar = detail.findViewById(R.id.btn_favorite_detail);
        assertEquals(R.drawable.ic_star_filled, shadowOf(detailStar.getDrawable()).getCreatedFromResId());
        detailStar.performClick();
        // Clicking the filled star on the detail screen removes the id, leaving the set empty.
        assertTrue(pref.getMovieFavorites().isEmpty());
        assertEquals(R.drawable.ic_star_border, shadowOf(detailStar.getDrawable()).getCreatedFromResId());

        // Another new favorites screen, now reading an empty set, shows the no-favorites view.
        ActivityFavorites none = Robolectric.buildActivity(ActivityFavorites.class).setup().get();
        View empty = none.findViewById(R.id.lyt_no_favorites);
        assertTrue(AppStart.settle(() -> empty.getVisibility() == View.VISIBLE));
    }

    /**
     * Clicks play and returns the intent it started, or null when nothing was started.
     */
    static Intent play(Activity detail) {
        detail.findViewById(R.id.btn_play_movie).performClick();
        return shadowOf(detail).getNextStartedActivity();
    }

    @Test
    public void detailShowsTheMovieAndPlayOpensThePlayerOfItsTipo() throws Exception {
        ActivityMovies movies = catalog();
        RecyclerView list = movies.findViewById(R.id.recycler_movies);
        row(list, "The Matrix").findViewById(R.id.layout_movie_click).performClick();
        ActivityMovieDetail detail = follow(movies, ActivityMovieDetail.class);
        assertEquals("The Matrix  1999 • 2h 16m  8.2  Action, Science Fiction  Reproducir  "
                + "A hacker learns what the world really is.  ", AppStart.texts(detail.findViewById(android.R.id.content)));
        Intent play = play(detail);
        assertEquals(ActivityPlayerVideo.class.getName(), play.getComponent().getClassName());
        assertEquals(server.url("media/live.m3u8"), play.getStringExtra("key.VIDEO_URL"));
        assertEquals("The Matrix", play.getStringExtra("key.TITLE"));
        // This movie opens the video player with the server's stream URL and its title, without a
        // user_agent extra.
        assertFalse(play.hasExtra("user_agent"));

        row(list, "Forrest Gump").findViewById(R.id.layout_movie_click).performClick();
        play = play(follow(movies, ActivityMovieDetail.class));
        assertEquals(ActivityPlayerWebView.class.getName(), play.getComponent().getClassName());
        // For this movie the embed URL travels to the web view player as key.VIDEO_ID.
        assertEquals("https://example.org/embed/2", play.getStringExtra("key.VIDEO_ID"));

        row(list, "Cargando...").findViewById(R.id.layout_movie_click).performClick();
        // The row without details has no URL. Play starts nothing and shows a toast instead.
        assertNull(play(follow(movies, ActivityMovieDetail.class)));
        assertEquals("URL no disponible", ShadowToast.getTextOfLatestToast());

        // Each case gives a tipo, the player class it should open and the extra key that carries
        // the URL. An empty tipo falls to the video player.
        String[][] cases = {{"YouTube", ActivityPlayerYouTube.class.getName(), "key.VIDEO_ID"},
                {"weblink", ActivityWebView.class.getName(), "url"}, {"", ActivityPlayerVideo.class.getName(), "key.VIDEO_URL"}};
        for (String[] c : cases) {
            // Built directly and passed as the movie extra, which skips the catalog and its
            // download.
            Movie m = new Movie();
            m.url = "https://example.org/v";
            m.tipo = c[0];
            m.userAgent = "UA";
            play = play(Robolectric.buildActivity(ActivityMovieDetail.class, new Intent().putExtra("movie", m)).setup().get());
            assertEquals(c[1], play.getComponent().getClassName());
            assertEquals(m.url, play.getStringExtra(c[2]));
        }
        // The play intent here is the last case's (empty tipo, video player), so this shows that
        // the movie's user agent is passed on.
        assertEquals("UA", play.getStringExtra("user_agent"));
    }
}
