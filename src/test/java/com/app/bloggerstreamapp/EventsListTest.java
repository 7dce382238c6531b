/*
 * Runs the events list through AppStart against a StubServer that serves a temporary copy of the
 * sample data. Each test rewrites the blog file through Fixtures before launching. The server and
 * data directory are shared by every test in the class: startServer copies the data and starts the
 * server once, and stopServer stops it after the last test. Each test calls launch to start the
 * app and capture its RecyclerView, then waits with AppStart.settle for the count or visibility it
 * expects. It reads stored key and paging state back through SharedPref, and the row and has
 * helpers find list rows by exact TextView text.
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
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.bloggerstreamapp.activities.ActivityChannelDetail;
import com.app.bloggerstreamapp.database.prefs.AdsPref;
import com.app.bloggerstreamapp.database.prefs.SharedPref;
import com.app.bloggerstreamapp.models.Ads;
import com.app.bloggerstreamapp.models.Post;
import com.app.bloggerstreamapp.stubs.AppStart;
import com.app.bloggerstreamapp.stubs.StubServer;
import com.google.gson.Gson;
import com.solodroidx.ads.nativead.NativeAdViewHolder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** The events list and its live scores (FragmentChannel + AdapterChannel) against the stand-in Blogger and Datafactory. */
@RunWith(RobolectricTestRunner.class)
public class EventsListTest {
    /**
     * Started once for the class, on the data copy, so tests must not assume a fresh blog. Each
     * test writes the blog it needs.
     */
    static StubServer server;
    /**
     * Its blog file is overwritten by each test before launch, so no test depends on what an
     * earlier one wrote.
     */
    static Path data;
    /**
     * Reads the same preferences the app writes, such as the API key position and the stored
     * next-page token.
     */
    SharedPref pref = new SharedPref(RuntimeEnvironment.getApplication());
    /**
     * Replaced on every launch, so after a second launch these refer to the new activity's views.
     */
    Activity activity;
    RecyclerView list;

    @BeforeClass
    public static void startServer() throws Exception {
        // The copy must exist before the server starts, because the server is handed its path.
        data = Fixtures.copyOfSampleData();
        server = StubServer.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Numbers the posts from 1 to count. Fixtures.post gives a higher n a later time, so the post
     * with the highest number is the newest and heads the first page.
     */
    static List<String> plainPosts(int count) {
        List<String> posts = new ArrayList<>();
        for (int n = 1; n <= count; n++) posts.add(Fixtures.post(n, "Post " + n, "<p>news " + n + "</p>", "News"));
        return posts;
    }

    void launch() throws Exception {
        activity = AppStart.launch();
        list = activity.findViewById(R.id.recycler_view);
    }

    /**
     * Counts adapter items, which include ad rows as well as posts.
     */
    int count() {
        return list.getAdapter().getItemCount();
    }

    /** The list row (or view) holding a TextView with exactly this text, visible or not. */
    static View row(ViewGroup parent, String text) {
        // Only direct children are checked, so with a RecyclerView this returns the bound row
        // view. Only rows currently laid out can be found, and a miss fails the test.
        for (int i = 0; i < parent.getChildCount(); i++) if (has(parent.getChildAt(i), text)) return parent.getChildAt(i);
        throw new AssertionError("no row with " + text);
    }

    static boolean has(View v, String text) {
        // The match is on the whole text, so a TextView holding more text does not count.
        // Visibility is not checked, and the search recurses depth first into every ViewGroup.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return true;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (has(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void firstPageOf12AfterKeyRotationThenNextPagesOnScroll() throws Exception {
        // With 30 posts, the pages hold 12, 12 and 6 items.
        Fixtures.writeBlog(data, plainPosts(30));
        launch();
        assertTrue(AppStart.settle(() -> count() == 12));
        assertEquals(1, (int) pref.getApiKeyPosition()); // "bad-key" was refused, "good-key" answered
        assertTrue(AppStart.texts(list).contains("Post 30"));

        // Scrolling far past the end reaches the bottom, which asks for the next page.
        list.scrollBy(0, 100_000);
        assertTrue(AppStart.settle(() -> count() == 24));
        launch(); // a second start shows the first page again, not the stored next one
        assertTrue(AppStart.settle(() -> count() == 12));
        assertTrue(AppStart.texts(list).contains("Post 30"));
        list.scrollBy(0, 100_000);
        assertTrue(AppStart.settle(() -> count() == 24));
        list.scrollBy(0, 100_000);
        assertTrue(AppStart.settle(() -> count() == 30));
        assertNull(pref.getPostToken()); // last page: scrolling asks for nothing more
    }

    @Test
    public void tenRetriesEndInFailureViewWhoseRetryGoesOn() throws Exception {
        Fixtures.writeBlog(data, plainPosts(3));
        // 11 refused keys before the good one: the first try and 10 retries use keys 0..10, then the failure view.
        pref.saveBlogCredentials("1000", "k0, k1, k2, k3, k4, k5, k6, k7, k8, k9, k10, good-key");
        // The 12 keys saved above replace the blog's own list, and only the last one is accepted.
        launch();
        View failed = activity.findViewById(R.id.lyt_failed);
        assertTrue(AppStart.settle(() -> failed.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, list.getVisibility());
        // The position stops at 10 because the first try and ten retries used keys k0 through k10,
        // and all were refused.
        assertEquals(10, (int) pref.getApiKeyPosition());

        activity.findViewById(R.id.failed_retry).performClick(); // k10 refused again, then good-key
        assertTrue(AppStart.settle(() -> count() == 3));
        // After a successful retry, the failure view is hidden and the list is shown again.
        assertEquals(View.GONE, failed.getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void emptyBlogShowsNoItemView() throws Exception {
        Fixtures.writeBlog(data, List.of());
        launch();
        View noItem = activity.findViewById(R.id.lyt_no_item);
        assertTrue(AppStart.settle(() -> noItem.getVisibility() == View.VISIBLE));
        // An empty blog gives no rows at all, and the no-item view stands in place of an empty
        // page.
        assertEquals(0, count());
    }

    @Test
    public void pullToRefreshFetchesEveryPage() throws Exception {
        Fixtures.writeBlog(data, plainPosts(30));
        launch();
        assertTrue(AppStart.settle(() -> count() == 12));
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh_layout);
        // SwipeRefreshLayout keeps its listener in the private field mListener. Reading it by
        // reflection lets the test call onRefresh the way a finished pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // A refresh loads all three pages in one go: 30 items, the spinner stopped, and no
        // next-page token left.
        assertTrue(AppStart.settle(() -> count() == 30 && !swipe.isRefreshing()));
        assertNull(pref.getPostToken());

        pref.saveBlogCredentials("1000", "good-key, spent-key"); // the key in use (1) is now refused
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The blog accepts only good-key, so the refused key at position 1 has to give way to
        // position 0 before the 30 items come back.
        assertTrue(AppStart.settle(() -> pref.getApiKeyPosition() == 0 && count() == 30 && !swipe.isRefreshing()));
        // A refresh that needed a key change still does not fall into the no-item view.
        assertEquals(View.GONE, activity.findViewById(R.id.lyt_no_item).getVisibility());
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void cardStatesLiveScoreAndThirtySecondSweep() throws Exception {
        String live = Fixtures.post(5, "Barcelona vs Real Madrid | {start:-30}",
                "<datafactory liga=\"espana\" id=\"501\"></datafactory><source src=\"x.m3u8\"></source>", "LaLiga");
        // Three hours before now, in ISO form with an offset, so the card reads "3 hours ago"
        // whenever the test runs.
        String threeHoursAgo = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
                .format(new Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(3)));
        // Swaps the fixed December date that Fixtures.post writes for that timestamp.
        String plain = Fixtures.post(1, "Welcome to the live guide", "<p>hi</p>", "News")
                .replaceFirst("\"published\": \"[^\"]+\"", "\"published\": \"" + threeHoursAgo + "\"");
        // Five cards, one per state: live at -30, plain, upcoming at +90, finished at -122 and
        // long past at -300.
        Fixtures.writeBlog(data, List.of(live, plain,
                Fixtures.post(4, "Liverpool vs Arsenal | {start:90}", "<p>soon</p>", "Premier"),
                Fixtures.post(3, "Inter vs Milan | {start:-122}", "<p>done</p>", "SerieA"),
                Fixtures.post(2, "Lyon vs Nice | {start:-300}", "<p>old</p>", "Ligue1")));
        launch();
        // The live minute arrives after the list first shows, so the test waits for it before
        // reading any card.
        assertTrue(AppStart.settle(() -> AppStart.texts(list).contains("67' 2T")));

        View liveRow = row(list, "Barcelona");
        assertTrue(AppStart.texts(liveRow).contains("LIVE  2 - 1  67' 2T"));
        assertEquals(25, ((ProgressBar) liveRow.findViewById(R.id.progress_live)).getProgress()); // 30 of 120 min
        // Starting in 90 minutes reads as 1h plus some minutes. The minutes are matched loosely
        // because time passes between writing the blog and binding the card.
        assertTrue(AppStart.texts(row(list, "Liverpool")).matches("Liverpool  VS  Inicia en 1h \\d+m  Arsenal  "));
        assertEquals("Inter  FINISHED  Milan  ", AppStart.texts(row(list, "Inter")));
        // A card that started 300 minutes ago is still bound but fully transparent.
        assertEquals(0f, row(list, "Lyon").getAlpha(), 0f);
        assertEquals("Welcome to the live guide  3 hours ago  ", AppStart.texts(row(list, "Welcome to the live guide")));
        row(list, "Welcome to the live guide").performClick(); // a plain post opens its detail screen
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityChannelDetail.class.getName(), detail.getComponent().getClassName());
        // The plain post reaches the detail screen as a serialized Post under key.EXTRA_OBJC.
        assertEquals("1", ((Post) detail.getSerializableExtra("key.EXTRA_OBJC")).id);

        assertEquals(5, count());
        // Advancing the main looper 30 seconds runs the periodic sweep. The sweep drops the
        // transparent Lyon card, leaving 4 items.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals(4, count());
        assertFalse(has(list, "Lyon"));
    }

    @Test
    public void nativeAdRowsWhenAdsAreOn() throws Exception {
        new AdsPref(RuntimeEnvironment.getApplication()).saveAds(new Gson().fromJson(
                "{ad_status: true, native_ad_index_channel_list: 4, placement: {native_channel_list: true}}", Ads.class));
        Fixtures.writeBlog(data, plainPosts(12));
        launch();
        assertTrue(AppStart.settle(() -> count() == 15)); // an ad row after every 4th post
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        // With an ad after every 4th post, the 15 rows run P P P P A five times over, so positions
        // 4, 9 and 14 (i % 5 == 4) are ads. Every other position shares row 0's view type.
        for (int i = 0; i < 15; i++) assertEquals("row " + i, i % 5 == 4, adapter.getItemViewType(i) != adapter.getItemViewType(0));
        list.scrollToPosition(4);
        // Scrolling to position 4 lays that row out so a holder exists for it, and that holder
        // must be the native ad one.
        assertTrue(AppStart.settle(() -> list.findViewHolderForAdapterPosition(4) instanceof NativeAdViewHolder));
    }
}
