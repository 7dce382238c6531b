/*
 * Checks app start under Robolectric against a StubServer serving the unedited stubs/data
 * directory: the launcher shows the events list beneath a four-item bottom navigation, and the
 * settings from the served data are already stored in preferences and the label database.
 */
package com.app.bloggerstreamapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.app.bloggerstreamapp.activities.MainActivity;
import com.app.bloggerstreamapp.database.prefs.AdsPref;
import com.app.bloggerstreamapp.database.prefs.SharedPref;
import com.app.bloggerstreamapp.database.sqlite.DbLabel;
import com.app.bloggerstreamapp.fragments.FragmentChannel;
import com.app.bloggerstreamapp.stubs.AppStart;
import com.app.bloggerstreamapp.stubs.StubServer;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Path;

/** The launcher starts the app with its settings loaded and the events list under the bottom navigation. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Started once for the class and stopped after its last test.
     */
    static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Resolved from the working directory, so tests must run from the directory that holds
        // stubs/data.
        server = StubServer.start(Path.of("stubs/data").toAbsolutePath());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void launcherShowsEventsListAndBottomNavigation() throws Exception {
        Activity activity = AppStart.launch();
        assertTrue(activity instanceof MainActivity);
        // The events list is the FragmentChannel in the home content container.
        assertTrue(((AppCompatActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.lyt_home_content) instanceof FragmentChannel);
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        assertEquals(4, navigation.getMenu().size());

        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // The score text appears only once events have loaded from the server, so this waits for
        // it before checking a team name.
        assertTrue(AppStart.settle(() -> AppStart.texts(list).contains("2 - 1")));
        assertTrue(AppStart.texts(list).contains("Liverpool"));
    }

    @Test
    public void settingsAreLoadedAtStart() {
        // No activity is launched in this test; the values below are read straight from
        // preferences and the database.
        SharedPref pref = new SharedPref(org.robolectric.RuntimeEnvironment.getApplication());
        assertEquals("1000", pref.getBloggerId());
        // The API key setting is kept as one string holding two keys separated by a comma.
        assertEquals("bad-key, good-key", pref.getAPIKey());
        assertEquals("support@example.com", pref.getReportEmail());
        assertEquals("http://localhost/logos/liverpool.png", pref.getTeamLogo("liverpool"));
        // teamList is static, so it is read from the class, not from this instance.
        assertEquals(3, SharedPref.teamList.size());
        // Categories of type label in the local database.
        assertEquals(4, new DbLabel(org.robolectric.RuntimeEnvironment.getApplication()).getAllCategory("label").size());
        AdsPref ads = new AdsPref(org.robolectric.RuntimeEnvironment.getApplication());
        assertEquals(false, ads.getAdStatus());
        // Ads are off, yet the interstitial interval is still loaded.
        assertEquals(3, ads.getInterstitialAdInterval());
    }
}
