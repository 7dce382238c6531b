/*
 * Robolectric tests of the ad wiring and the VPN guard, run against a StubServer serving
 * stubs/data. Each ad case writes an Ads config into AdsPref with ads() before launching the app.
 * It then checks the banner container, the event list's item view types and, through Mockito
 * static mocks, the calls to InterstitialAd.load. The VPN cases replace
 * NetworkInterface.getNetworkInterfaces with a list the test edits between main-looper polls. The
 * tall h2000dp screen lets every list row be laid out, so view holders at any position can be
 * read.
 */
package com.app.bloggerstreamapp;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.app.bloggerstreamapp.activities.ActivityPlayerVideo;
import com.app.bloggerstreamapp.database.prefs.AdsPref;
import com.app.bloggerstreamapp.database.prefs.SharedPref;
import com.app.bloggerstreamapp.models.Ads;
import com.app.bloggerstreamapp.models.Placement;
import com.app.bloggerstreamapp.stubs.AppStart;
import com.app.bloggerstreamapp.stubs.StubServer;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.NetworkInterface;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Ads follow AdsPref (stand-in networks answer "no ad"); the VPN guard. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AdsVpnTest {
    /**
     * One server serves every test in the class; it starts before the first test and stops after
     * the last.
     */
    static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The data directory is resolved against the working directory of the test run.
        server = StubServer.start(Path.of("stubs/data").toAbsolutePath());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Saves the ad settings the next launched activity reads. The interstitial interval of 3 is
     * what the interval test counts against. The native indexes 4 and 2 decide where ad rows fall
     * in the list and grid-2 layouts. Without placed, the placement object is absent, so every
     * placement flag reads as off.
     */
    static void ads(boolean on, boolean placed, boolean rewarded, String type, String rewardedUnit) {
        Ads a = new Ads();
        a.ad_status = on;
        a.admob_interstitial_unit_id = "inter-unit";
        a.interstitial_ad_interval = 3;
        a.native_ad_index_channel_list = 4;
        a.native_ad_index_channel_grid2 = 2;
        a.is_rewarded_ad = rewarded;
        a.rewarded_ad_type = type;
        a.admob_rewarded_unit_id = rewardedUnit;
        if (placed) {
            a.placement = new Placement();
            a.placement.banner_home = a.placement.interstitial_channel_list = a.placement.native_channel_list = true;
        }
        // Written to the application's preferences, so the AdsManager of a later launch reads it.
        new AdsPref(RuntimeEnvironment.getApplication()).saveAds(a);
    }

    static RecyclerView events(Activity main) throws Exception {
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // Waits until the events list has loaded, which shows as the text Liverpool appearing.
        assertTrue(AppStart.settle(() -> AppStart.texts(list).contains("Liverpool")));
        return list;
    }

    /** Item view types of the events list: 1 a post, 2 a native-ad row. */
    static String viewTypes(RecyclerView list) {
        StringBuilder sb = new StringBuilder();
        // One digit per adapter position. With five posts and a native index of 4, the list reads
        // "111121": the ad row sits at position 4.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) sb.append(list.getAdapter().getItemViewType(i));
        return sb.toString();
    }

    /** Taps the live card, then the named signal of its bottom sheet. */
    static void tapSignal(RecyclerView list, String name) {
        // Opening the live card and then choosing a signal each go through the interstitial count,
        // which the interval test relies on.
        MoviesTest.row(list, "Barcelona").performClick();
        ShadowLooper.idleMainLooper();
        // The signals list lives in the sheet dialog that idling has just let show, so it is found
        // through the latest dialog.
        RecyclerView signals = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_signals);
        MoviesTest.row(signals, name).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void adsOnRequestBannerInterstitialAndNativeRowsAndScreensCarryOnWithoutAds() throws Exception {
        ads(true, true, false, "admob", "");
        // CALLS_REAL_METHODS keeps the real load running while still recording calls for verify.
        try (MockedStatic<InterstitialAd> inter = mockStatic(InterstitialAd.class, CALLS_REAL_METHODS)) {
            Activity main = AppStart.launch();
            ViewGroup banner = main.findViewById(R.id.bannerAdView);
            // The AdView is in the container as soon as loading starts, before any ad arrives.
            assertTrue(banner.getChildAt(0) instanceof AdView);
            inter.verify(() -> InterstitialAd.load(eq(main), eq("inter-unit"), any(), any()));
            RecyclerView list = events(main);
            assertEquals("111121", viewTypes(list));
            // No ad arrives, so the container stays GONE as loadBannerAd left it.
            assertEquals(View.GONE, banner.getVisibility());
            // The native row at position 4 is bound, but its view is gone when no native ad is
            // served.
            assertEquals(View.GONE, list.findViewHolderForAdapterPosition(4).itemView.getVisibility());
        }
    }

    @Test
    public void interstitialShowsOnEveryIntervalTurnAndReloadsWhenClosed() throws Exception {
        ads(true, true, false, "admob", "");
        InterstitialAd ad = mock(InterstitialAd.class);
        try (MockedStatic<InterstitialAd> inter = mockStatic(InterstitialAd.class)) {
            // The mocked load hands the mock ad to the callback, the fourth argument, at once, so
            // a loaded interstitial is ready before the first tap.
            inter.when(() -> InterstitialAd.load(any(), any(), any(), any())).thenAnswer(call -> {
                call.<InterstitialAdLoadCallback>getArgument(3).onAdLoaded(ad);
                return null;
            });
            Activity main = AppStart.launch();
            RecyclerView list = events(main);
            tapSignal(list, "HD");   // opening the sheet and then the signal: two calls
            // With an interval of 3 the counter stands at 2, below the interval, so nothing is
            // shown yet.
            verify(ad, never()).show(any());
            MoviesTest.row(list, "Barcelona").performClick();   // the third
            // The third call reaches the interval: the counter resets to 0 and the loaded ad is
            // shown on the main activity.
            verify(ad).show(main);
            ArgumentCaptor<FullScreenContentCallback> callback = ArgumentCaptor.forClass(FullScreenContentCallback.class);
            verify(ad).setFullScreenContentCallback(callback.capture());
            // Closing the ad asks for the next one, so load has now been called twice: once at
            // launch and once here.
            callback.getValue().onAdDismissedFullScreenContent();
            inter.verify(() -> InterstitialAd.load(any(), any(), any(), any()), times(2));
        }
    }

    @Test
    public void adsOffOrNoPlacementRequestsNothing() throws Exception {
        try (MockedStatic<InterstitialAd> inter = mockStatic(InterstitialAd.class, CALLS_REAL_METHODS)) {
            // Two launches: first ads off with placements on, then ads on with no placement
            // object, so every flag is false. Either way there is no banner view and no native row
            // ("11111" is five posts). Across both launches, interstitial load is never called.
            for (boolean on : new boolean[] {false, true}) {
                ads(on, !on, false, "admob", "");
                Activity main = AppStart.launch();
                assertEquals(0, ((ViewGroup) main.findViewById(R.id.bannerAdView)).getChildCount());
                assertEquals("11111", viewTypes(events(main)));
            }
            inter.verifyNoInteractions();
        }
    }

    @Test
    public void nativeRowIndexFollowsTheListViewType() throws Exception {
        ads(true, true, false, "admob", "");
        // Channel view type 1 switches to the grid-2 native index of 2, so an ad row follows every
        // two posts: "1121121".
        new SharedPref(RuntimeEnvironment.getApplication()).updateChannelViewType(1);
        assertEquals("1121121", viewTypes(events(AppStart.launch())));
    }

    @Test
    public void rewardedSignalOpensOnlyWhenTheRewardIsGranted() throws Exception {
        Activity main = AppStart.launch();
        RecyclerView list = events(main);
        // Each row gives the ad status, the rewarded flag, the rewarded type, the rewarded unit
        // id, and whether the player should open.
        Object[][] cases = {
                {false, true, "admob", "unit", true},   // ads off: granted at once
                {true, false, "admob", "unit", true},   // rewarded off: granted at once
                {true, true, "unity", "unit", false},   // unknown type: skipped
                {true, true, "admob", "", false},       // no unit id: failed before any request
                {true, true, "AdMob", "unit", false}};  // the stand-in network has no ad
        for (Object[] c : cases) {
            ads((boolean) c[0], true, (boolean) c[1], (String) c[2], (String) c[3]);
            ShadowToast.reset();
            tapSignal(list, "Premium");
            // A granted reward opens ActivityPlayerVideo; otherwise nothing starts and the
            // must-watch toast appears. Only the last case, with type AdMob and a unit id, gets
            // the no-ads toast. The sheet is closed in every case.
            boolean granted = (boolean) c[4];
            assertEquals(granted ? ActivityPlayerVideo.class.getName() : null, MoviesTest.next(main));
            assertEquals(!granted, ShadowToast.showedToast("Debes ver el anuncio completo para acceder a esta señal"));
            assertEquals(c == cases[4], ShadowToast.showedToast("No hay anuncios disponibles en este momento"));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    /**
     * A mocked interface with only the name and up state that isVpnConnectionDetected reads.
     */
    static NetworkInterface nic(String name, boolean up) throws Exception {
        NetworkInterface n = mock(NetworkInterface.class);
        when(n.getName()).thenReturn(name);
        when(n.isUp()).thenReturn(up);
        return n;
    }

    /** The machine's network interfaces become the given (live) list on this, the main looper's, thread. */
    static MockedStatic<NetworkInterface> interfaces(List<NetworkInterface> nics) {
        // CALLS_REAL_METHODS leaves the other NetworkInterface statics working.
        MockedStatic<NetworkInterface> m = mockStatic(NetworkInterface.class, CALLS_REAL_METHODS);
        // Each call returns a fresh enumeration over the same list, so edits the test makes show
        // up at the next poll.
        m.when(NetworkInterface::getNetworkInterfaces).thenAnswer(call -> Collections.enumeration(nics));
        return m;
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms, running every task that falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void vpnUpBlocksTheResumedScreenAndOkWithTheVpnStillUpFinishesTheTask() throws Exception {
        // One VPN-named interface that is up from the start.
        try (MockedStatic<NetworkInterface> m = interfaces(List.of(nic("tun0", true)))) {
            Activity main = AppStart.launch();
            // Lets the check that runs on resume finish, so its dialog shows.
            ShadowLooper.idleMainLooper();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(main.getString(R.string.vpn_detected), shadowOf(dialog).getTitle());
            assertTrue(shadowOf(dialog).getMessage().toString().contains("VPN"));
            // Pressing OK while the VPN is still up finishes the activity.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(main.isFinishing());
        }
    }

    @Test
    public void vpnDialogFollowsTheThreeSecondPoll() throws Exception {
        // An up wlan0 does not have a VPN name and tun0 is down, so the first 3 s poll finds
        // nothing.
        List<NetworkInterface> nics = new ArrayList<>(List.of(nic("wlan0", true), nic("tun0", false)));
        try (MockedStatic<NetworkInterface> m = interfaces(nics)) {
            Activity main = AppStart.launch();
            idle(3000);
            assertNull(ShadowDialog.getLatestDialog());

            // An up ppp0 is seen on the next poll and raises the dialog.
            nics.add(nic("ppp0", true));
            idle(3000);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // ppp0 is removed before OK, so the recheck finds no VPN: the dialog closes and the
            // activity stays.
            nics.remove(2);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertFalse(dialog.isShowing());
            assertFalse(main.isFinishing());

            nics.add(nic("pptp0", true));
            idle(3000);
            dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // With pptp0 gone, the next poll closes the dialog without any tap.
            nics.remove(2);
            idle(3000);
            assertFalse(dialog.isShowing());
        }
    }
}
