/*
 * Robolectric tests of the TV channel screen (ActivityTV) and its player (ActivityTVPlayer),
 * against a StubServer serving stubs/data. Tests reach the channel screen from the category tab or
 * the movies screen, or build it directly, then tap a channel and build the player from the intent
 * the channel screen started. Helpers find a row by the start of its text, read a list's channel
 * names after letting the main looper run, and open the player for a given tab and channel. The
 * player is checked for its highlighted channel, request headers, search, favourites, wrap-around
 * stepping, casting rules, picture-in-picture, sharing, and the channel it hands back to the
 * channel screen.
 */
package com.app.bloggerstreamapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.app.bloggerstreamapp.activities.*;
import com.app.bloggerstreamapp.database.prefs.SharedPref;
import com.app.bloggerstreamapp.stubs.AppStart;
import com.app.bloggerstreamapp.stubs.StubServer;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;

/** TV channels (ActivityTV) and the TV player, with the channels of the sample Drive file. */
@RunWith(RobolectricTestRunner.class)
public class TvTest {
    static StubServer server;
    /**
     * Full server URLs of the two m3u8 streams, compared with extras, result intents and stored
     * favourites.
     */
    static String sports, news;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(Path.of("stubs/data").toAbsolutePath());
        sports = server.url("media/live.m3u8");
        news = server.url("media/news.m3u8");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static View row(RecyclerView list, String name) throws Exception {
        assertTrue(AppStart.settle(() -> AppStart.texts(list).contains(name)));
        // startsWith, not contains, so a row only matches when its text begins with the name. The
        // loop has no bound; it relies on the check above having found the name in the list.
        for (int i = 0;; i++) if (AppStart.texts(list.getChildAt(i)).startsWith(name)) return list.getChildAt(i);
    }

    /** The channel names a list shows, one a line. */
    private static String names(RecyclerView list) {
        // Advances the main looper by 200 ms of Robolectric's clock, so delayed list updates run
        // before the names are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Keeps only the part of each line before its first two spaces, as in the player tests.
        return AppStart.texts(list).replaceAll(" {2}.*", "");
    }

    @Test
    public void tvCategoryListsChannelsAndTakesBackThePlayersChannel() throws Exception {
        Activity main = AppStart.launch();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_category);
        // Called only for its looper idling; the returned names are not used.
        names(main.findViewById(R.id.recycler_view)); // lets the categories come in
        row(main.findViewById(R.id.recycler_view), "TV").findViewById(R.id.lyt_parent).performClick();
        // The channel screen is built from the intent the category tap started.
        ActivityTV tv = Robolectric.buildActivity(ActivityTV.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView list = tv.findViewById(R.id.recycler_view);
        assertEquals("Sports One\nSports Web\n", names(list)); // "Deportes" (lower orden) comes first

        row(list, "Sports One").performClick();
        // The channel screen starts the player for a result, which is how the player's final
        // channel comes back.
        IntentForResult started = shadowOf(tv).getNextStartedActivityForResult();
        assertEquals(sports, started.intent.getStringExtra(ActivityTVPlayer.EXTRA_CURRENT_URL));
        // The channels extra holds three channels, one more than this tab shows, so News 24
        // reaches the player too.
        assertEquals(3, ((ArrayList<?>) started.intent.getSerializableExtra(ActivityTVPlayer.EXTRA_CHANNELS)).size());
        // The player steps on to News 24 and closes: the channel comes back.
        Activity player = Robolectric.buildActivity(ActivityTVPlayer.class, started.intent).setup().get();
        player.findViewById(R.id.btn_next).performClick();
        player.findViewById(R.id.btn_close).performClick();
        // Robolectric does not pass results between activities built separately, so the player's
        // result code and intent are delivered to the channel screen by hand.
        shadowOf(tv).receiveResult(started.intent, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        // The channel screen shows the channel handed back as its toolbar subtitle.
        assertEquals("News 24", ((Toolbar) tv.findViewById(R.id.toolbar)).getSubtitle().toString());
    }

    @Test
    public void moviesBottomNavigationOpensTv() {
        Activity movies = Robolectric.buildActivity(ActivityMovies.class).setup().get();
        ((BottomNavigationView) movies.findViewById(R.id.bottom_navigation_movies)).setSelectedItemId(R.id.nav_tv);
        // The TV item of the movies screen's bottom navigation starts ActivityTV.
        assertEquals(ActivityTV.class.getName(), shadowOf(movies).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void starsMakeTheFavoritesTab() throws Exception {
        ActivityTV tv = Robolectric.buildActivity(ActivityTV.class).setup().get();
        RecyclerView list = tv.findViewById(R.id.recycler_view);
        ImageButton star = row(list, "Sports One").findViewById(R.id.btn_favorite);
        star.performClick();
        // The shadow reports which drawable resource the star was set from, proving it is now
        // filled.
        assertEquals(R.drawable.ic_star_filled, shadowOf(star.getDrawable()).getCreatedFromResId());
        ((TabLayout) tv.findViewById(R.id.tab_layout)).getTabAt(2).select();
        assertEquals("Sports One\n", names(list));
        row(list, "Sports One").findViewById(R.id.btn_favorite).performClick(); // leaves the tab at once
        // An empty favourites tab hides the list and shows the no-favourite message in its place.
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(tv.getString(R.string.no_favorite_found), ((TextView) tv.findViewById(R.id.no_item_message)).getText());
    }

    /** The player as ActivityTV starts it for the channel tapped in that tab. */
    private static ActivityTVPlayer player(int tab, String name) throws Exception {
        ActivityTV tv = Robolectric.buildActivity(ActivityTV.class).setup().get();
        TabLayout tabs = tv.findViewById(R.id.tab_layout);
        // Tabs are filled in after setup, so this waits for at least one before selecting by
        // index.
        assertTrue(AppStart.settle(() -> tabs.getTabCount() > 0));
        tabs.getTabAt(tab).select();
        row(tv.findViewById(R.id.recycler_view), name).performClick();
        // The tap starts the player; its intent is used to build that player.
        Intent intent = shadowOf(tv).getNextStartedActivity();
        return Robolectric.buildActivity(ActivityTVPlayer.class, intent).setup().get();
    }

    private static String title(Activity player) {
        return ((TextView) player.findViewById(R.id.txt_title)).getText().toString();
    }

    @Test
    public void tvPlayerPlaysTheChosenChannelAndReturnsIt() throws Exception {
        ActivityTVPlayer player = player(0, "Sports One");
        assertEquals("Sports One", title(player));
        RecyclerView list = player.findViewById(R.id.recycler_channels);
        // Only the playing channel's row shows the playing mark.
        assertEquals(View.VISIBLE, row(list, "Sports One").findViewById(R.id.img_playing).getVisibility());
        assertEquals(View.GONE, row(list, "News 24").findViewById(R.id.img_playing).getVisibility());
        // Waits until the player has requested the stream, so its headers can be read.
        assertTrue(AppStart.settle(() -> server.requests.containsKey("/media/live.m3u8")));
        // This channel is requested with its own User-Agent, unlike the prefix seen for News 24.
        assertEquals("StubAgent", server.requests.get("/media/live.m3u8").getFirst("User-Agent"));

        player.findViewById(R.id.btn_search).performClick();
        player.getOnBackPressedDispatcher().onBackPressed(); // first closes the search bar
        assertFalse(player.isFinishing());
        player.getOnBackPressedDispatcher().onBackPressed();
        // Closing hands back RESULT_OK with the playing channel's URL, which ActivityTV reads to
        // update its subtitle.
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        assertEquals(sports, shadowOf(player).getResultIntent().getStringExtra(ActivityTVPlayer.EXTRA_CURRENT_URL));
    }

    @Test
    public void searchAndFavoritesFilterTheList() throws Exception {
        // Favourites are stored by stream URL, and this one is stored before the player starts.
        new SharedPref(RuntimeEnvironment.getApplication()).addTVFavorite(news);
        Activity player = player(1, "News 24");
        RecyclerView list = player.findViewById(R.id.recycler_channels);
        player.findViewById(R.id.btn_search).performClick();
        ((TextView) player.findViewById(R.id.edit_search)).setText(" SPORTS ");
        assertEquals("Sports One\nSports Web\n", names(list));
        player.findViewById(R.id.btn_close_search).performClick();
        // Closing the search brings back every channel, in the original order.
        assertEquals("Sports One\nSports Web\nNews 24\n", names(list));
        player.findViewById(R.id.btn_favorites).performClick();
        assertEquals("News 24\n", names(list));
    }

    @Test
    public void prevNextAndCastKeepToM3u8Channels() throws Exception {
        Activity player = player(1, "News 24");
        assertTrue(AppStart.settle(() -> server.requests.containsKey("/media/news.m3u8")));
        // News 24 is requested with a User-Agent beginning with this prefix.
        assertTrue(server.requests.get("/media/news.m3u8").getFirst("User-Agent").startsWith("FacilTV/1.0 "));
        player.findViewById(R.id.btn_next).performClick();
        assertEquals("Sports One", title(player)); // wraps around
        player.findViewById(R.id.btn_prev).performClick();
        assertEquals("News 24", title(player));
        // Sports Web is opened from tab 0 and is not an m3u8 stream.
        Activity web = player(0, "Sports Web");
        web.findViewById(R.id.btn_cast).performClick();
        // Casting a channel that is not m3u8 is refused with this toast, and nothing is started.
        assertEquals("Selecciona un canal m3u8", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(web).getNextStartedActivity());
        web.findViewById(R.id.btn_next).performClick(); // steps from the first m3u8 channel
        assertEquals("News 24", title(web));
    }

    @Test
    public void castHandsTheStreamToWebVideoCaster() throws Exception {
        String caster = "com.instantbits.cast.webvideo";
        Activity player = player(1, "News 24");
        // With the caster package not installed, casting opens its store page instead.
        player.findViewById(R.id.btn_cast).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=" + caster,
                shadowOf(player).getNextStartedActivity().getDataString());
        PackageInfo installed = new PackageInfo();
        installed.packageName = caster;
        // Installing the package in Robolectric's package manager makes the next tap take the cast
        // path.
        shadowOf(player.getPackageManager()).installPackage(installed);
        player.findViewById(R.id.btn_cast).performClick();
        Intent cast = shadowOf(player).getNextStartedActivity();
        // The cast intent is addressed to that package and carries the stream URL as its data.
        assertEquals(caster, cast.getPackage());
        assertEquals(news, cast.getDataString());
    }

    @Test
    public void pipAndShare() throws Exception {
        Activity player = player(0, "Sports One");
        player.findViewById(R.id.btn_pip).performClick();
        // The PiP button puts the player into picture-in-picture mode.
        assertTrue(player.isInPictureInPictureMode());

        player.findViewById(R.id.btn_share).performClick();
        // Share goes through a chooser, so the text is read from the intent wrapped in
        // EXTRA_INTENT.
        Intent share = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text ends with the store id of this app's own package.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=" + player.getPackageName()));
    }
}
