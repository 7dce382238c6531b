/*
 * Runs the app under Robolectric against a local StubServer to check two things: how a live
 * event's signals are listed and routed to player screens, and how each player screen behaves once
 * started. The server is started once for the class, with sample data in which one extra post is
 * placed first in the blog's post list to exercise the signal parsing rules. Tests either launch
 * the whole app and drive it through taps on the event list and its signal sheet, or build a
 * single screen directly with string extras. Asynchronous loading is awaited with AppStart.settle,
 * and screens that should open are read back as the next started intent.
 */
package com.app.bloggerstreamapp;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.app.bloggerstreamapp.activities.*;
import com.app.bloggerstreamapp.stubs.AppStart;
import com.app.bloggerstreamapp.stubs.StubServer;
import com.app.bloggerstreamapp.utils.TrackSelectionDialog;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.framework.*;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Signals sheet, video player, web and YouTube players. */
@RunWith(RobolectricTestRunner.class)
public class PlayersTest {
    /**
     * Shared by every test in the class; tests read the headers it recorded through its requests
     * map, keyed by request path.
     */
    static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // blog is the blogger/1000.json file under the data directory that the server will be
        // given.
        Path data = Fixtures.copyOfSampleData(), blog = data.resolve("blogger/1000.json");
        // First in the list, a live event whose signals show the parsing rules.
        String rules = Fixtures.post(10200, "Rules FC vs Parser United | {start:-10}",
                "<source src='{base}media/live.m3u8'></source><iframe src=''></iframe><iframe src='https://youtu.be/xyz'>"
                        + "</iframe><iframe type='webplayer' src='https://example.org/player'></iframe>"
                        + "<iframe src='https://example.org/embed'></iframe>", "LaLiga");
        // The rules post and a trailing comma go right after the opening bracket, so the post
        // becomes the first element and the existing posts follow. This depends on the file
        // containing exactly the text "posts": [ with that spacing; if it does not, replace
        // changes nothing and the rules post is absent.
        Files.writeString(blog, Files.readString(blog).replace("\"posts\": [", "\"posts\": [" + rules + ","));
        // Started only after the edit, so the server is handed the data that already holds the
        // rules post.
        server = StubServer.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Taps the first row that holds the text, once the list shows it. */
    private static void tapRow(RecyclerView list, String text) throws Exception {
        // Asserting the wait means a list that never shows the text fails here, not in the loop
        // below.
        assertTrue(AppStart.settle(() -> AppStart.texts(list).contains(text)));
        // The loop has no bound: it depends on the check above having found the text in the list.
        // Rows are scanned in child order, so when several rows hold the text the first bound
        // child is the one clicked.
        for (int i = 0;; i++) if (AppStart.texts(list.getChildAt(i)).contains(text)) { list.getChildAt(i).performClick(); return; }
    }

    /** Taps the team's live card; the signal list of the sheet it opens. */
    private static RecyclerView openSheet(Activity main, String team) throws Exception {
        tapRow(main.findViewById(R.id.recycler_view), team);
        // The sheet is taken to be the latest dialog Robolectric recorded, so the tap above must
        // be what showed it.
        RecyclerView signals = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_signals);
        // Signal rows arrive after the sheet is shown, so this waits until at least one row is
        // bound.
        assertTrue(AppStart.settle(() -> signals.getChildCount() > 0));
        return signals;
    }

    /** Taps that signal in the team's sheet; the screen it starts or null. */
    private static Intent tapSignal(Activity main, String team, String name) throws Exception {
        tapRow(openSheet(main, team), name);
        // The result of this wait is not asserted, so a sheet that stays open does not fail here.
        AppStart.settle(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Robolectric returns null when no screen was started, which the rewarded-ad test relies
        // on; reading the intent also removes it from the queue, so each call sees only the latest
        // tap.
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Checks the started screen by class name and one string extra; the intent must be non-null.
     */
    private static void assertOpens(Class<?> screen, String key, String value, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(value, intent.getStringExtra(key));
    }

    @Test
    public void liveCardSignalsOpenTheirPlayers() throws Exception {
        Activity main = AppStart.launch();
        // The replaceAll cuts each line at its first run of two spaces, because "." does not match
        // a newline. A row reading "HD", two spaces, then more text becomes just "HD", so only the
        // signal names are compared.
        assertEquals("HD\nPremium\nWeb\nSeñal 4\n", AppStart.texts(openSheet(main, "Barcelona")).replaceAll(" {2}.*", ""));
        // Each tapSignal reopens the sheet from the event list, because the previous tap closed
        // it.
        Intent video = tapSignal(main, "Barcelona", "HD");
        assertOpens(ActivityPlayerVideo.class, "key.VIDEO_URL", server.url("media/live.m3u8"), video);
        // The title extra carries the event's full title, which begins with the two teams and a
        // bar.
        assertTrue(video.getStringExtra("key.TITLE").startsWith("Barcelona vs Real Madrid |"));
        assertOpens(ActivityWebView.class, "url", "https://example.org/watch", tapSignal(main, "Barcelona", "Web"));
        assertOpens(ActivityPlayerYouTube.class, "key.VIDEO_ID", "abc123", tapSignal(main, "Barcelona", "Señal 4"));
    }

    @Test
    public void rewardedSignalNeedsTheAdOnlyWhenRewardedAdsAreOn() throws Exception {
        Activity main = AppStart.launch();
        assertOpens(ActivityPlayerVideo.class, "key.VIDEO_URL", server.url("media/live.m3u8"),
                tapSignal(main, "Barcelona", "Premium")); // ads are off in the settings
        // commit writes synchronously, so the next tap already reads ads on and rewarded ads on.
        main.getSharedPreferences("ads_setting", 0).edit()
                .putBoolean("ad_status", true).putBoolean("is_rewarded_ad", true).commit();
        assertNull(tapSignal(main, "Barcelona", "Premium")); // the ad stand-in has no ad
        assertEquals("Debes ver el anuncio completo para acceder a esta señal", ShadowToast.getTextOfLatestToast());
        // Nothing is started later either: refusing the signal does not go on to open the player.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void signalNamesAndTypesFollowTheTags() throws Exception {
        Activity main = AppStart.launch();
        // The empty iframe adds no signal but uses up "Señal 2".
        assertEquals("Señal 1\nSeñal 3\nSeñal 4\nSeñal 5\n",
                AppStart.texts(openSheet(main, "Rules FC")).replaceAll(" {2}.*", ""));
        // youtu.be has no "embed/": no id, and the YouTube screen closes with a message.
        Intent youtu = tapSignal(main, "Rules FC", "Señal 3");
        // The id extra is present but empty, not missing.
        assertOpens(ActivityPlayerYouTube.class, "key.VIDEO_ID", "", youtu);
        // The YouTube screen is built from that same intent and must already be finishing when
        // setup returns.
        assertTrue(Robolectric.buildActivity(ActivityPlayerYouTube.class, youtu).setup().get().isFinishing());
        assertEquals(main.getString(R.string.failed_stream), ShadowToast.getTextOfLatestToast());
        // The iframe typed webplayer opens ActivityWebViewPlayer with its address under extra_url,
        // while a plain iframe opens ActivityPlayerWebView with the whole address under
        // key.VIDEO_ID.
        assertOpens(ActivityWebViewPlayer.class, "extra_url", "https://example.org/player", tapSignal(main, "Rules FC", "Señal 4"));
        assertOpens(ActivityPlayerWebView.class, "key.VIDEO_ID", "https://example.org/embed", tapSignal(main, "Rules FC", "Señal 5"));
    }

    private static Activity start(Class<? extends Activity> screen, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        // Extras are alternating key and value strings; an odd count throws on the last key.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        // setup takes the screen through create, start and resume before returning it.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static Player player(Activity activity) {
        return ((StyledPlayerView) activity.findViewById(R.id.exoPlayerView)).getPlayer();
    }

    private static Player player(String url) {
        return player(start(ActivityPlayerVideo.class, "key.VIDEO_URL", url));
    }

    @Test
    public void videoPlayerPlaysHlsWithHeadersAndCasts() throws Exception {
        String url = server.url("media/live.m3u8");
        Activity activity = start(ActivityPlayerVideo.class, "key.VIDEO_URL", url);
        // Tapped right after start, before any manifest is loaded, track selection answers with a
        // please-wait toast instead of a dialog.
        activity.findViewById(R.id.exo_track_selection_view).performClick();
        assertEquals(activity.getString(R.string.msg_please_wait), ShadowToast.getTextOfLatestToast());
        // The player opens in landscape, and the fullscreen icon switches it to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        activity.findViewById(R.id.exo_fullscreen_icon).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // An HLS manifest here proves the playlist was fetched from the server, so its request
        // headers are recorded.
        assertTrue(AppStart.settle(() -> player(activity).getCurrentManifest() instanceof HlsManifest));
        var headers = server.requests.get("/media/live.m3u8");
        assertTrue(headers.getFirst("User-Agent").startsWith("Dalvik/"));
        // Referer and Origin both name the loopback host, one with a trailing slash and one
        // without.
        assertEquals("http://127.0.0.1/", headers.getFirst("Referer"));
        assertEquals("http://127.0.0.1", headers.getFirst("Origin"));

        var listener = ArgumentCaptor.forClass(SessionManagerListener.class);
        // verify on the session manager means CastContext hands out a Mockito mock in this test
        // setup. atLeastOnce allows the screen to register more than once, and getValue then
        // yields the last listener registered.
        verify(CastContext.getSharedInstance(activity).getSessionManager(), atLeastOnce())
                .addSessionManagerListener(listener.capture(), eq(CastSession.class));
        CastSession session = mock(CastSession.class);
        RemoteMediaClient client = mock(RemoteMediaClient.class);
        when(session.getRemoteMediaClient()).thenReturn(client);
        // Starts a fake cast session by hand; the screen must then load its stream on the
        // session's remote client.
        listener.getValue().onSessionStarted(session, "session");
        var load = ArgumentCaptor.forClass(MediaLoadRequestData.class);
        // verify without a count requires exactly one load call.
        verify(client).load(load.capture());
        // The cast media's content id is the same URL the screen was started with.
        assertEquals(url, load.getValue().getMediaInfo().getContentId());
    }

    @Test
    public void trackSelectionOpensOnceReady() throws Exception {
        Activity activity = start(ActivityPlayerVideo.class, "key.VIDEO_URL", server.url("media/tone.wav"));
        // READY, or already ENDED after it: the short tone plays through at once here
        assertTrue(AppStart.settle(() -> player(activity).getPlaybackState() >= Player.STATE_READY));
        activity.findViewById(R.id.exo_track_selection_view).performClick();
        // Runs the pending fragment transaction so the dialog is in the fragment manager before it
        // is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(((androidx.appcompat.app.AppCompatActivity) activity).getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof TrackSelectionDialog));
    }

    @Test
    public void mediaSourceTypeComesFromTheUrl() throws Exception {
        Player dash = player(server.url("media/live.mpd"));
        // An address ending in .mpd is played as DASH, so a DASH manifest appears.
        assertTrue(AppStart.settle(() -> dash.getCurrentManifest() instanceof DashManifest));
        Player progressive = player(server.url("media/clip.mp4")); // a file that no extractor reads
        assertTrue(AppStart.settle(() -> progressive.getPlayerError() != null));
        // The .mp4 address goes to a progressive source, and the unreadable file fails with the
        // container-unsupported code.
        assertEquals(PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED, progressive.getPlayerError().errorCode);
        Player rtsp = player(server.url("media/cam.rtsp")); // ".rtsp" in the path: the RTSP stand-in fails it
        assertTrue(AppStart.settle(() -> rtsp.getPlayerError() != null));
        // The cause is the IOException that RtspMediaSource.maybeThrowSourceInfoRefreshError
        // throws, carrying its message.
        assertEquals("RTSP is not supported here", rtsp.getPlayerError().getCause().getMessage());
    }

    @Test
    public void playbackErrorOffersRetryThreeTimesThenCloses() throws Exception {
        // An rtsp scheme makes every prepare fail, so each attempt ends in another error dialog.
        Activity activity = start(ActivityPlayerVideo.class, "key.VIDEO_URL", "rtsp://127.0.0.1/live");
        Dialog last = null;
        // Four dialogs are expected: one for the first failure and one after each of three
        // retries. The positive button of the fourth is followed by the screen finishing.
        for (int dialogs = 1; dialogs <= 4; dialogs++) {
            // Copied into a local for the lambda, because last changes on each pass.
            Dialog previous = last;
            // Waits for a new dialog instance that is showing, not the one just answered.
            assertTrue(AppStart.settle(() -> ShadowDialog.getLatestDialog() != previous
                    && ShadowDialog.getLatestDialog().isShowing()));
            last = ShadowDialog.getLatestDialog();
            // While dialogs keep coming, the screen stays open.
            assertFalse(activity.isFinishing());
            ((AlertDialog) last).getButton(Dialog.BUTTON_POSITIVE).performClick();
        }
        assertTrue(AppStart.settle(activity::isFinishing));
        assertEquals("No se pudo conectar después de 3 intentos", ShadowToast.getTextOfLatestToast());
    }

    private static String loaded(Activity activity, int webView) {
        // Robolectric's WebView shadow records the last URL passed to loadUrl on that view.
        return shadowOf((WebView) activity.findViewById(webView)).getLastLoadedUrl();
    }

    @Test
    public void webAndYouTubePlayersLoadWhatTheyAreGiven() {
        Activity page = start(ActivityWebView.class, "title", "Schedule", "url", "https://example.org/watch");
        assertEquals("https://example.org/watch", loaded(page, R.id.webView));
        // The title extra becomes the toolbar title.
        assertEquals("Schedule", ((Toolbar) page.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("https://example.org/embed",
                loaded(start(ActivityPlayerWebView.class, "key.VIDEO_ID", "https://example.org/embed"), R.id.player_web_view));
        assertEquals("https://example.org/player",
                loaded(start(ActivityWebViewPlayer.class, "extra_url", "https://example.org/player"), R.id.player_web_view));
        // A bare video id is wrapped into the YouTube embed address with autoplay on.
        assertEquals("https://www.youtube.com/embed/abc123?autoplay=1",
                loaded(start(ActivityPlayerYouTube.class, "key.VIDEO_ID", "abc123"), R.id.player_web_view));
        // ActivityMovieDetail sends the video's URL itself
        assertEquals("https://youtu.be/abc123",
                loaded(start(ActivityPlayerYouTube.class, "key.VIDEO_ID", "https://youtu.be/abc123"), R.id.player_web_view));
    }

    @Test
    public void playersGivenAnEmptyExtraClose() {
        for (Class<? extends Activity> screen : List.of(ActivityWebView.class, ActivityPlayerWebView.class,
                ActivityWebViewPlayer.class, ActivityPlayerVideo.class)) {
            // Each screen gets all four keys set to empty, so whichever key it reads is empty, and
            // each must be finishing once setup returns.
            assertTrue(start(screen, "url", "", "key.VIDEO_ID", "", "extra_url", "", "key.VIDEO_URL", "").isFinishing());
        }
    }
}
