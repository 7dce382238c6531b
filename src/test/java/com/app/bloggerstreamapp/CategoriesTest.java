/*
 * Robolectric tests of the category tab, a label's events, event search, the rate dialog,
 * favorites and the event detail. They run against a StubServer over a copy of the sample data
 * made once for the class. writeLeagues rewrites that copy's blog before the cases that need
 * several pages. The SharedPref and DbFavorite fields open the application-wide stores the
 * activities use, so tests seed and inspect them directly.
 */
package com.app.bloggerstreamapp;

import static com.app.bloggerstreamapp.EventsListTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.app.bloggerstreamapp.activities.ActivityCategoryDetail;
import com.app.bloggerstreamapp.activities.ActivityChannelDetail;
import com.app.bloggerstreamapp.activities.ActivitySearch;
import com.app.bloggerstreamapp.activities.ActivityTV;
import com.app.bloggerstreamapp.activities.ActivityWebView;
import com.app.bloggerstreamapp.database.prefs.SharedPref;
import com.app.bloggerstreamapp.database.sqlite.DbFavorite;
import com.app.bloggerstreamapp.database.sqlite.DbLabel;
import com.app.bloggerstreamapp.fragments.FragmentCategory;
import com.app.bloggerstreamapp.models.Category;
import com.app.bloggerstreamapp.models.Post;
import com.app.bloggerstreamapp.stubs.AppStart;
import com.app.bloggerstreamapp.stubs.StubServer;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Categories, a category's events, event search, saved events and the event detail. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {
    static StubServer server;
    static Path data;
    /**
     * Each test gets new helper objects, but they open stores shared with the app.
     */
    SharedPref pref = new SharedPref(RuntimeEnvironment.getApplication());
    DbFavorite favorites = new DbFavorite(RuntimeEnvironment.getApplication());

    @BeforeClass
    public static void startServer() throws Exception {
        // A copy, so writeLeagues can rewrite the blog without changing the data other test
        // classes serve.
        data = Fixtures.copyOfSampleData();
        server = StubServer.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * The request path for the live event's score; a new entry for it shows that the card asked
     * again.
     */
    static final String SCORE = "/datafactory/html/v3/htmlCenter/data/deportes/futbol/espana/events/501.json";

    /** LaLiga: a live event with a score, an expired event, "Liga 12".."Liga 1" (newest first); 2 Premier posts. */
    static void writeLeagues() throws Exception {
        // LaLiga gets 14 posts: the live one, twelve numbered ones and the expired one. Once the
        // expired one is dropped, 13 are shown, the count the paging tests wait for.
        List<String> posts = new ArrayList<>();
        posts.add(Fixtures.post(21, "Barcelona vs Real Madrid | {start:-30}", "<datafactory liga=\"espana\" id=\"501\"></datafactory>", "LaLiga"));
        for (int n = 1; n <= 12; n++) posts.add(Fixtures.post(n, "Liga " + n, "<p>" + n + "</p>", "LaLiga"));
        posts.add(Fixtures.post(20, "Lyon vs Nice | {start:-300}", "<p>old</p>", "LaLiga"));
        posts.add(Fixtures.post(30, "Premier 1", "<p>p</p>", "Premier"));
        posts.add(Fixtures.post(31, "Premier 2", "<p>p</p>", "Premier"));
        Fixtures.writeBlog(data, posts);
    }

    static Activity openTab(int item) throws Exception {
        Activity main = AppStart.launch();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(item);
        ShadowLooper.idleMainLooper(); // the fragment transaction
        return main;
    }

    static Activity categoryDetail(String label) {
        // The label travels under key.EXTRA_OBJC, the same key a tap on a category row puts it
        // under.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityCategoryDetail.class).putExtra("key.EXTRA_OBJC", label);
        // setup drives the activity through create, start and resume, so its first load starts
        // here.
        return Robolectric.buildActivity(ActivityCategoryDetail.class, intent).setup().get();
    }

    static int count(Activity activity) {
        return ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter().getItemCount();
    }

    @Test
    public void categoriesFromSettingsOpenTvWebOrLabelEvents() throws Exception {
        Activity main = openTab(R.id.navigation_category);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // Settings supply four categories in this order.
        assertTrue(AppStart.settle(() -> AppStart.texts(list).equals("LaLiga  \nPremier  \nTV  \nSchedule  \n")));
        assertEquals(2, ((StaggeredGridLayoutManager) list.getLayoutManager()).getSpanCount()); // grid by default
        // Rows in the grid view type are cards.
        assertTrue(row(list, "TV") instanceof CardView);

        // Each category opens a different screen: TV opens ActivityTV with its title, Schedule
        // opens a web view with its URL, and a plain label opens its event list.
        row(list, "TV").performClick();
        Intent tv = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityTV.class.getName(), tv.getComponent().getClassName());
        assertEquals("TV", tv.getStringExtra("title"));
        row(list, "Schedule").performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityWebView.class.getName(), web.getComponent().getClassName());
        assertEquals("https://example.com/schedule", web.getStringExtra("url"));
        row(list, "LaLiga").performClick();
        Intent label = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityCategoryDetail.class.getName(), label.getComponent().getClassName());
        assertEquals("LaLiga", label.getStringExtra("key.EXTRA_OBJC"));
    }

    @Test
    public void listViewTypeShowsCategoryRows() throws Exception {
        // View type 0 is the list layout: one span, and rows that are not cards.
        pref.updateCategoryViewType(0);
        RecyclerView list = openTab(R.id.navigation_category).findViewById(R.id.recycler_view);
        // All four rows are laid out.
        assertTrue(AppStart.settle(() -> list.getChildCount() == 4));
        assertEquals(1, ((StaggeredGridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertFalse(row(list, "TV") instanceof CardView);
    }

    @Test
    public void refreshListShowsTheChangedLabelTableAndHidesTheNoItemView() throws Exception {
        DbLabel labels = new DbLabel(RuntimeEnvironment.getApplication());
        // An empty label table leaves the tab showing its no-item view.
        labels.replaceAllCategory(List.of(), "label");
        Activity main = openTab(R.id.navigation_category);
        View noItem = main.findViewById(R.id.lyt_no_item);
        assertTrue(AppStart.settle(() -> noItem.getVisibility() == View.VISIBLE));

        Category tv = new Category();
        tv.term = "TV";
        tv.type = "tv";
        labels.replaceAllCategory(List.of(tv), "label");
        // refreshList reads the label table again, which now holds a single tv entry.
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentCategory) ((FragmentCategory) f).refreshList();
        }
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS); // as long as a swipe takes
        // Only the new TV row shows, and the no-item view is hidden again.
        assertEquals("TV  \n", AppStart.texts(main.findViewById(R.id.recycler_view)));
        assertEquals(View.GONE, noItem.getVisibility());
    }

    @Test
    public void categoryDetailPagesLabelPostsAfterKeyRotation() throws Exception {
        writeLeagues();
        Activity detail = categoryDetail("LaLiga");
        RecyclerView list = detail.findViewById(R.id.recycler_view);
        // Blogger's page of 10: the expired event is dropped at once, the other label's posts never come.
        assertTrue(AppStart.settle(() -> count(detail) == 9 && AppStart.texts(list).contains("2 - 1")));
        // Key position 1 shows that loading moved on from the first API key.
        assertEquals(1, (int) pref.getApiKeyPosition());
        // Numbered posts come newest first, so Liga 12 leads them.
        assertTrue(AppStart.texts(list).contains("\nLiga 12  "));

        server.requests.remove(SCORE); // the 60 s timer repaints the list: the live card asks for its score again
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        // The record was removed before the timer ran, so its return proves a new score request.
        assertTrue(AppStart.settle(() -> server.requests.containsKey(SCORE)));

        // Scrolling to the end asks for the next page. The four remaining LaLiga posts bring the
        // count to 13, and a null token means no page is left.
        list.scrollBy(0, 100_000);
        assertTrue(AppStart.settle(() -> count(detail) == 13));
        assertNull(pref.getCategoryDetailToken());
    }

    @Test
    public void categoryDetailMenuRefreshFetchesEveryPageAndSearchOpensSearch() throws Exception {
        writeLeagues();
        Activity detail = categoryDetail("LaLiga");
        assertTrue(AppStart.settle(() -> count(detail) == 9));

        // Refresh starts again from the first page and keeps going until no token is left.
        shadowOf(detail).clickMenuItem(R.id.action_refresh);
        assertTrue(AppStart.settle(() -> count(detail) == 13));
        assertNull(pref.getCategoryDetailToken());

        pref.saveBlogCredentials("1000", "good-key, spent-key"); // the key in use (1) is now refused
        shadowOf(detail).clickMenuItem(R.id.action_refresh);
        // The refused key at position 1 sends the client back to position 0, and the list refills
        // without the no-item view.
        assertTrue(AppStart.settle(() -> pref.getApiKeyPosition() == 0 && count(detail) == 13));
        assertEquals(View.GONE, detail.findViewById(R.id.lyt_no_item).getVisibility());

        // The search action opens ActivitySearch.
        shadowOf(detail).clickMenuItem(R.id.action_search);
        assertEquals(ActivitySearch.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rateDialogAsksUntilShared() throws Exception {
        writeLeagues();
        categoryDetail("LaLiga");
        // Opening the detail shows the rate dialog.
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing());
        // Later closes the dialog without ending the prompt, so the next opening asks again with a
        // new dialog.
        first.findViewById(R.id.btn_later).performClick();
        assertFalse(first.isShowing());

        Activity second = categoryDetail("LaLiga");
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != first && again.isShowing());
        // Sharing the app closes the dialog and sends an ACTION_SEND wrapped in a chooser.
        again.findViewById(R.id.btn_share_app).performClick();
        assertFalse(again.isShowing());
        Intent chooser = shadowOf(second).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        categoryDetail("LaLiga");
        assertSame(again, ShadowDialog.getLatestDialog()); // not shown any more
    }

    @Test
    public void searchListsMatchesAsksForInputAndShowsNoResult() throws Exception {
        writeLeagues();
        Activity search = Robolectric.buildActivity(ActivitySearch.class).setup().get();
        EditText input = search.findViewById(R.id.et_search);
        View button = search.findViewById(R.id.btn_search);
        View noResult = search.findViewById(R.id.lyt_no_item);

        // An empty query only shows a toast.
        button.performClick();
        assertEquals(search.getString(R.string.msg_search_input), ShadowToast.getTextOfLatestToast());

        // The lowercase query matches both Premier posts, newest first.
        input.setText("premier");
        button.performClick();
        assertTrue(AppStart.settle(() -> count(search) == 2));
        String texts = AppStart.texts(search.findViewById(R.id.recycler_view));
        assertTrue(texts, texts.startsWith("Premier 2  ") && texts.contains("\nPremier 1  "));
        assertEquals(View.GONE, noResult.getVisibility());

        // A query with no match empties the list and shows the no-result view.
        input.setText("nothing like this");
        button.performClick();
        assertTrue(AppStart.settle(() -> noResult.getVisibility() == View.VISIBLE));
        assertEquals(0, count(search));
    }

    /**
     * A Post with no URL, used both as a stored favorite and as the detail screen's extra.
     */
    static Post saved() {
        Post post = new Post();
        post.id = "7";
        post.title = "Liverpool vs Arsenal";
        post.content = "<p>Anfield</p>";
        post.published = "2026-12-17T08:00:00-05:00";
        return post;
    }

    @Test
    public void favoritesListOpenDetailAndRemoveFromSheet() throws Exception {
        favorites.addOneData(saved());
        Activity main = openTab(R.id.nav_favorites);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        assertTrue(AppStart.settle(() -> AppStart.texts(list).startsWith("Liverpool vs Arsenal  ")));

        row(list, "Liverpool vs Arsenal").performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityChannelDetail.class.getName(), open.getComponent().getClassName());
        // The whole Post travels as a Serializable extra.
        assertEquals("7", ((Post) open.getSerializableExtra("key.EXTRA_OBJC")).id);

        // The overflow button opens the action sheet in its remove state, because the post is a
        // favorite.
        row(list, "Liverpool vs Arsenal").findViewById(R.id.overflow).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.btn_favorite).performClick();
        assertFalse(sheet.isShowing());
        // Removing empties the table, the list refreshes to zero rows and the no-favorite view
        // shows.
        assertTrue(favorites.getAllData().isEmpty());
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.lyt_no_favorite).getVisibility());
    }

    @Test
    public void channelDetailShowsPostAndTogglesFavorite() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityChannelDetail.class).putExtra("key.EXTRA_OBJC", saved());
        Activity detail = Robolectric.buildActivity(ActivityChannelDetail.class, intent).setup().get();
        assertTrue(AppStart.texts(detail.getWindow().getDecorView()).contains("Liverpool vs Arsenal  "));
        ImageButton star = detail.findViewById(R.id.btn_favorite);

        // The star toggles: the first tap adds the post and shows the filled icon, and the second
        // removes it and shows the border icon.
        star.performClick();
        assertEquals("Liverpool vs Arsenal", favorites.getAllData().get(0).title);
        assertEquals(R.drawable.ic_star_filled, shadowOf(star.getDrawable()).getCreatedFromResId());
        star.performClick();
        assertFalse(favorites.isFavoritesExist("7"));
        assertEquals(R.drawable.ic_star_border, shadowOf(star.getDrawable()).getCreatedFromResId());
    }
}
