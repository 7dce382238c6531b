/*
 * Full-screen landscape player that receives a serialized channel list and a starting stream URL
 * through its intent, plays the chosen channel with ExoPlayer and shows the list in a side
 * RecyclerView. onCreate resolves the current channel, then binds views, wires listeners, builds
 * the adapter and builds the player, in that order, before starting playback. Every list the user
 * sees (all channels, search results, favorites) is rebuilt from allChannels and pushed into the
 * adapter, and the active row is then marked again by URL. A main-thread Handler hides the
 * controls overlay four seconds after the last interaction while playback runs. Closing returns
 * the current channel URL as the activity result.
 */
package com.app.bloggerstreamapp.activities;

import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.bloggerstreamapp.R;
import com.app.bloggerstreamapp.adapters.AdapterTVPlayerChannels;
import com.app.bloggerstreamapp.database.prefs.SharedPref;
import com.app.bloggerstreamapp.models.ChannelTV;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityTVPlayer extends AppCompatActivity {

    /**
     * Intent keys: callers put a Serializable ArrayList<ChannelTV> under EXTRA_CHANNELS and the
     * starting URL under EXTRA_CURRENT_URL. closeAndReturn uses EXTRA_CURRENT_URL again for the
     * result.
     */
    public static final String EXTRA_CHANNELS    = "extra_channels";
    public static final String EXTRA_CURRENT_URL = "extra_current_url";

    // ── Vistas ────────────────────────────────────────────────────
    StyledPlayerView playerView;
    ProgressBar      progressLoading;
    View             controlsOverlay;
    TextView         txtTitle;

    ImageButton btnClose;
    ImageButton btnPlayPause, btnPrev, btnNext;
    ImageButton btnPip, btnSearch, btnFavorites;
    ImageButton btnCast, btnFullscreenExit;

    // Barra de buscar
    LinearLayout  searchBarLayout;
    EditText      editSearch;
    ImageButton   btnCloseSearch;

    RecyclerView recyclerChannels;

    // Iconos de texto del panel derecho
    LinearLayout btnPremium, btnShare, btnInfo, btnSettings, btnTelegram, btnLike;

    // ── Estado ────────────────────────────────────────────────────
    ExoPlayer exoPlayer;
    ChannelTV currentChannel;
    /**
     * The master list is never filtered in place. Search, favorites and prev/next all build new
     * lists from it, so it must keep every channel.
     */
    List<ChannelTV> allChannels = new ArrayList<>();
    /**
     * The adapter holds whichever list is currently shown, so its positions are not allChannels
     * indexes. Look rows up with findPositionByUrl instead.
     */
    AdapterTVPlayerChannels adapter;
    SharedPref sharedPref;
    boolean showingFavorites = false; // false = todos, true = solo favoritos
    /**
     * Logical state of controlsOverlay. toggleControls, the hide runnable and the PiP exit must
     * all keep it in step with the view's real visibility.
     */
    boolean controlsVisible  = true;

    /**
     * Bound to the main looper so the hide runnable touches views on the UI thread.
     */
    Handler  hideHandler  = new Handler(Looper.getMainLooper());
    /**
     * Only the latest pending hide task is kept here, so scheduleHide and onDestroy can cancel it.
     */
    Runnable hideRunnable;

    // ─────────────────────────────────────────────────────────────
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Fullscreen and landscape are requested before the layout is inflated.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_tv_player);

        sharedPref = new SharedPref(this);

        // ── Recibir datos ─────────────────────────────────────────
        Intent intent = getIntent();
        // This may be null. Then no channel matches and the fallback below picks the first one.
        String currentUrl = intent.getStringExtra(EXTRA_CURRENT_URL);
        try {
            // Unchecked cast. A missing or wrongly typed extra leaves allChannels as the empty
            // default list instead of crashing.
            ArrayList<ChannelTV> lista =
                    (ArrayList<ChannelTV>) intent.getSerializableExtra(EXTRA_CHANNELS);
            if (lista != null) allChannels = lista;
        } catch (Exception e) { e.printStackTrace(); }

        // Canal actual
        for (ChannelTV ch : allChannels) {
            // Matches by URL. If several channels share a URL, the first one wins.
            if (ch.url != null && ch.url.equals(currentUrl)) {
                currentChannel = ch; break;
            }
        }
        // With three channels and an unknown URL, channel 0 plays. With an empty list,
        // currentChannel stays null and nothing plays.
        if (currentChannel == null && !allChannels.isEmpty())
            currentChannel = allChannels.get(0);

        // The order matters. Listeners and the recycler need bound views, setupRecycler reads
        // currentChannel to mark the initial row, and playChannel needs the exoPlayer that
        // setupPlayer creates.
        bindViews();
        setupListeners();
        setupRecycler();
        setupPlayer();

        if (currentChannel != null) playChannel(currentChannel);

        // The first back press only closes an open search bar, which also restores the list. Only
        // the next one finishes with a result.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (searchBarLayout.getVisibility() == View.VISIBLE) {
                    toggleSearchBar();
                } else {
                    closeAndReturn();
                }
            }
        });
    }

    // ─────────────────────────────────────────────────────────────
    private void bindViews() {
        // Each id must exist in activity_tv_player. A missing one leaves its field null, and
        // attaching a listener to it later crashes.
        playerView        = findViewById(R.id.player_view);
        progressLoading   = findViewById(R.id.progress_loading);
        controlsOverlay   = findViewById(R.id.controls_overlay);
        txtTitle          = findViewById(R.id.txt_title);

        btnClose          = findViewById(R.id.btn_close);
        btnPlayPause      = findViewById(R.id.btn_play_pause);
        btnPrev           = findViewById(R.id.btn_prev);
        btnNext           = findViewById(R.id.btn_next);
        btnPip            = findViewById(R.id.btn_pip);
        btnFullscreenExit = findViewById(R.id.btn_fullscreen_exit);
        btnSearch         = findViewById(R.id.btn_search);
        btnFavorites      = findViewById(R.id.btn_favorites);
        btnCast           = findViewById(R.id.btn_cast);

        searchBarLayout   = findViewById(R.id.search_bar_layout);
        editSearch        = findViewById(R.id.edit_search);
        btnCloseSearch    = findViewById(R.id.btn_close_search);

        recyclerChannels  = findViewById(R.id.recycler_channels);

        btnPremium        = findViewById(R.id.btn_premium);
        btnLike           = findViewById(R.id.btn_like);
        btnShare          = findViewById(R.id.btn_share);
        btnInfo           = findViewById(R.id.btn_info);
        btnSettings       = findViewById(R.id.btn_settings);
        btnTelegram       = findViewById(R.id.btn_telegram);
    }

    // ─────────────────────────────────────────────────────────────
    private void setupListeners() {
        // Tap en el video → mostrar/ocultar controles
        playerView.setOnClickListener(v -> toggleControls());
        // Both the video and the overlay toggle the controls. A tap therefore works whether or not
        // the overlay is covering the video.
        controlsOverlay.setOnClickListener(v -> toggleControls());

        // X → cerrar
        btnClose.setOnClickListener(v -> closeAndReturn());
        btnFullscreenExit.setOnClickListener(v -> closeAndReturn());

        // Play/Pause
        btnPlayPause.setOnClickListener(v -> {
            // The icon is set right away here, and onIsPlayingChanged sets it again once playback
            // actually changes state.
            if (exoPlayer == null) return;
            if (exoPlayer.isPlaying()) {
                exoPlayer.pause();
                btnPlayPause.setImageResource(R.drawable.ic_play_circle);
            } else {
                exoPlayer.play();
                btnPlayPause.setImageResource(R.drawable.ic_pause_circle);
            }
            // Any interaction restarts the auto-hide timer.
            scheduleHide();
        });

        // Prev/Next canales
        btnPrev.setOnClickListener(v -> playRelative(-1));
        // playRelative moves only through m3u8 channels and wraps at both ends.
        btnNext.setOnClickListener(v -> playRelative(+1));

        // PiP
        btnPip.setOnClickListener(v -> enterPip());

        // Cast — abrir Web Video Caster con la URL del canal
        btnCast.setOnClickListener(v -> {
            // Only channels whose tipo is m3u8, in any letter case, are handed to the external
            // casting app.
            if (currentChannel == null || !"m3u8".equalsIgnoreCase(currentChannel.tipo)) {
                Toast.makeText(this, "Selecciona un canal m3u8", Toast.LENGTH_SHORT).show();
                return;
            }
            launchWebVideoCaster(currentChannel.url);
        });

        // Buscar → mostrar/ocultar barra
        btnSearch.setOnClickListener(v -> toggleSearchBar());

        // Favoritos solamente
        btnFavorites.setOnClickListener(v -> toggleFavoritesMode());

        // Cerrar barra buscar
        btnCloseSearch.setOnClickListener(v -> {
            // Clearing the text fires filterChannels with an empty query, which restores the list.
            // toggleSearchBar then hides the bar.
            editSearch.setText("");
            toggleSearchBar();
        });

        // Texto buscador → filtrar
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s,int start,int count,int after){}
            @Override public void onTextChanged(CharSequence s,int start,int before,int count) {
                // Filters on every keystroke, always against the full list and not the favorites
                // view.
                filterChannels(s.toString());
            }
            @Override public void afterTextChanged(Editable s){}
        });

        // Panel derecho
        btnPremium.setOnClickListener(v ->
                Toast.makeText(this, "Premium", Toast.LENGTH_SHORT).show());
        // These panel buttons only show a toast with their label.
        btnLike.setOnClickListener(v ->
                Toast.makeText(this, "Like", Toast.LENGTH_SHORT).show());
        btnShare.setOnClickListener(v -> {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            // The shared text links to the store page, built from this app's package name at
            // runtime.
            share.putExtra(Intent.EXTRA_TEXT,
                    "Descarga la app: https://play.google.com/store/apps/details?id=" + getPackageName());
            startActivity(Intent.createChooser(share, "Compartir"));
        });
        btnInfo.setOnClickListener(v ->
                Toast.makeText(this, "Info", Toast.LENGTH_SHORT).show());
        btnSettings.setOnClickListener(v ->
                Toast.makeText(this, "Settings", Toast.LENGTH_SHORT).show());
        btnTelegram.setOnClickListener(v ->
                Toast.makeText(this, "Telegram", Toast.LENGTH_SHORT).show());
    }

    // ─────────────────────────────────────────────────────────────
    private void setupRecycler() {
        recyclerChannels.setLayoutManager(new LinearLayoutManager(this));

        // Color primario del tema
        android.util.TypedValue tv = new android.util.TypedValue();
        // Resolves the theme's colorPrimary to a packed color int, which is handed to the adapter.
        getTheme().resolveAttribute(
                androidx.appcompat.R.attr.colorPrimary, tv, true);
        int colorPrimary = tv.data;

        // The adapter gets its own copy of allChannels, so later update calls never alias the
        // master list.
        adapter = new AdapterTVPlayerChannels(this,
                new ArrayList<>(allChannels), colorPrimary,
                (channel, position) -> {
                    // Row click: play the channel, then find its row by URL in the adapter's
                    // current list, because the given position belongs to the displayed list.
                    currentChannel = channel;
                    playChannel(channel);
                    int pos = adapter.findPositionByUrl(channel.url);
                    adapter.setActivePosition(pos);
                });

        // Notificar al adapter cuando cambia un favorito
        adapter.setOnFavListener((ch, pos) -> {
            // Si estamos en modo favoritos, refrescar la lista
            if (showingFavorites) applyFavoritesFilter();
        });

        // Attached before the initial row is marked and scrolled to.
        recyclerChannels.setAdapter(adapter);

        // Marcar canal inicial y hacer scroll
        if (currentChannel != null) {
            // findPositionByUrl can return a negative value when the URL is not listed, so
            // scrolling happens only for a valid index.
            int pos = adapter.findPositionByUrl(currentChannel.url);
            adapter.setActivePosition(pos);
            if (pos >= 0) recyclerChannels.scrollToPosition(pos);
        }
    }

    // ─────────────────────────────────────────────────────────────
    private void setupPlayer() {
        // One player instance is reused for every channel change; playChannel only stops and
        // clears it.
        exoPlayer = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(exoPlayer);

        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // The spinner shows only while buffering. Ready, ended and idle states all hide
                // it.
                if (state == Player.STATE_BUFFERING)
                    progressLoading.setVisibility(View.VISIBLE);
                else
                    progressLoading.setVisibility(View.GONE);

                // When a stream becomes ready, the icon switches to pause and the auto-hide timer
                // starts.
                if (state == Player.STATE_READY) {
                    // Icono → pausa cuando carga bien
                    btnPlayPause.setImageResource(R.drawable.ic_pause_circle);
                    scheduleHide();
                }
            }
            @Override
            public void onPlayerError(PlaybackException error) {
                // Errors only hide the spinner and toast the message. Nothing retries or skips to
                // another channel.
                progressLoading.setVisibility(View.GONE);
                Toast.makeText(ActivityTVPlayer.this,
                        "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // Keeps the icon matched to real playback, including pauses that come from
                // onPause.
                btnPlayPause.setImageResource(isPlaying
                        ? R.drawable.ic_pause_circle : R.drawable.ic_play_circle);
            }
        });
    }

    // ─────────────────────────────────────────────────────────────
    private void playChannel(ChannelTV channel) {
        // A channel without a URL is ignored, and the previous stream and title stay.
        if (channel == null || channel.url == null) return;
        // currentChannel is set before loading, so prev/next, cast and the returned result all see
        // the new channel.
        currentChannel = channel;

        // Actualizar títulos
        txtTitle.setText(channel.nombre != null ? channel.nombre : "");

        progressLoading.setVisibility(View.VISIBLE);

        // exoPlayer is null only after onDestroy has released it. Otherwise the previous item is
        // stopped and cleared before the new source loads.
        if (exoPlayer == null) {
            setupPlayer();
        } else {
            exoPlayer.stop();
            exoPlayer.clearMediaItems();
        }

        // Construir DataSource
        String userAgent = (channel.user_agent != null && !channel.user_agent.isEmpty())
                ? channel.user_agent
                : Util.getUserAgent(this, "FacilTV");

        Map<String, String> headers = new HashMap<>();
        try {
            android.net.Uri uri = android.net.Uri.parse(channel.url);
            headers.put("Referer", uri.getScheme() + "://" + uri.getHost() + "/");
            headers.put("Origin",  uri.getScheme() + "://" + uri.getHost());
        } catch (Exception ignored) {}

        // Cross-protocol redirects are followed, so a hop between http and https does not fail.
        // Connect and read timeouts are 20 seconds, and the headers go with every request.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(userAgent)
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(20_000)
                .setReadTimeoutMs(20_000)
                .setDefaultRequestProperties(headers);

        // Wrapping the HTTP factory lets local, content and asset URIs be read as well as HTTP
        // ones.
        DefaultDataSource.Factory dataSourceFactory =
                new DefaultDataSource.Factory(this, httpFactory);

        MediaSource source = buildMediaSource(android.net.Uri.parse(channel.url), dataSourceFactory);
        exoPlayer.setMediaSource(source);
        // With playWhenReady set, playback starts on its own once preparation completes.
        exoPlayer.prepare();
        exoPlayer.setPlayWhenReady(true);
    }

    /**
     * ExoPlayer first guesses the type from the URI. If it reports OTHER, the path is searched
     * anywhere for .m3u8 or .mpd; for example, a path ending in "/playlist.m3u8.php" is treated as
     * HLS.
     */
    private MediaSource buildMediaSource(android.net.Uri uri,
                                         DefaultDataSource.Factory factory) {
        MediaItem mi = MediaItem.fromUri(uri);
        int type = Util.inferContentType(uri);
        if (type == com.google.android.exoplayer2.C.CONTENT_TYPE_OTHER) {
            String path = uri.getPath();
            if (path != null) {
                if (path.toLowerCase().contains(".m3u8")) type = com.google.android.exoplayer2.C.CONTENT_TYPE_HLS;
                else if (path.toLowerCase().contains(".mpd")) type = com.google.android.exoplayer2.C.CONTENT_TYPE_DASH;
            }
        }
        // A URI still OTHER after that check plays as a progressive file. Any other inferred type
        // goes to the default branch and is built as HLS.
        switch (type) {
            case com.google.android.exoplayer2.C.CONTENT_TYPE_HLS:
                // Chunkless preparation lets HLS prepare from the playlist alone, without fetching
                // segments first, when the playlist declares its codecs.
                return new HlsMediaSource.Factory(factory).setAllowChunklessPreparation(true).createMediaSource(mi);
            case com.google.android.exoplayer2.C.CONTENT_TYPE_DASH:
                return new DashMediaSource.Factory(factory).createMediaSource(mi);
            case com.google.android.exoplayer2.C.CONTENT_TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(factory).createMediaSource(mi);
            default:
                return new HlsMediaSource.Factory(factory).setAllowChunklessPreparation(true).createMediaSource(mi);
        }
    }

    // ─────────────────────────────────────────────────────────────
    private void playRelative(int delta) {
        // Construir lista de canales m3u8
        List<ChannelTV> list = new ArrayList<>();
        // Prev/next follows allChannels order and ignores any search or favorites filter being
        // shown.
        for (ChannelTV ch : allChannels)
            if ("m3u8".equalsIgnoreCase(ch.tipo)) list.add(ch);
        if (list.isEmpty()) return;

        int idx = -1;
        for (int i = 0; i < list.size(); i++) {
            if (currentChannel != null && list.get(i).url != null
                    && list.get(i).url.equals(currentChannel.url)) { idx = i; break; }
        }
        // If the current channel is not an m3u8 channel, or is not found, counting starts at index
        // 0, so next jumps to the second m3u8 entry.
        if (idx == -1) idx = 0;
        // Adding the size keeps the index non-negative. With size 5, idx 0 and delta -1, (0-1+5)%5
        // = 4 gives the last channel; idx 4 with delta +1 gives 0.
        int newIdx = (idx + delta + list.size()) % list.size();
        ChannelTV next = list.get(newIdx);
        playChannel(next);
        // The row is highlighted and scrolled to only if the channel is in the list currently
        // shown.
        int pos = adapter.findPositionByUrl(next.url);
        adapter.setActivePosition(pos);
        if (pos >= 0) recyclerChannels.smoothScrollToPosition(pos);
        scheduleHide();
    }

    // ─────────────────────────────────────────────────────────────
    private void toggleControls() {
        // Hiding fades out over 200 ms and sets GONE when the fade ends. Showing resets alpha to 0
        // first, so the fade-in starts from transparent.
        if (controlsVisible) {
            controlsOverlay.animate().alpha(0f).setDuration(200)
                    .withEndAction(() -> controlsOverlay.setVisibility(View.GONE)).start();
            controlsVisible = false;
        } else {
            controlsOverlay.setAlpha(0f);
            controlsOverlay.setVisibility(View.VISIBLE);
            controlsOverlay.animate().alpha(1f).setDuration(200).start();
            controlsVisible = true;
            scheduleHide();
        }
    }

    /**
     * Any pending hide is cancelled before a new one is posted, so only the last interaction's
     * 4-second timer runs.
     */
    private void scheduleHide() {
        if (hideRunnable != null) hideHandler.removeCallbacks(hideRunnable);
        hideRunnable = () -> {
            // The condition is checked when the timer fires, not when it is posted. Paused
            // playback or already hidden controls are left alone.
            if (exoPlayer != null && exoPlayer.isPlaying() && controlsVisible) {
                controlsOverlay.animate().alpha(0f).setDuration(200)
                        .withEndAction(() -> controlsOverlay.setVisibility(View.GONE)).start();
                controlsVisible = false;
            }
        };
        hideHandler.postDelayed(hideRunnable, 4000);
    }

    // ─────────────────────────────────────────────────────────────
    // Buscador
    private void toggleSearchBar() {
        // Hiding the bar clears the query and restores the list for the current mode; showing the
        // bar only focuses the field.
        if (searchBarLayout.getVisibility() == View.VISIBLE) {
            searchBarLayout.setVisibility(View.GONE);
            editSearch.setText("");
            // Restaurar lista completa (y respetar filtro de favoritos)
            restoreListFull();
        } else {
            searchBarLayout.setVisibility(View.VISIBLE);
            editSearch.requestFocus();
        }
    }

    private void filterChannels(String query) {
        // A blank or whitespace-only query falls back to the current mode's list.
        if (query == null || query.trim().isEmpty()) {
            restoreListFull();
            return;
        }
        // Case-insensitive substring match on nombre over all channels; for example, "news"
        // matches "World NEWS 24". Channels with no name never match.
        String q = query.toLowerCase().trim();
        List<ChannelTV> result = new ArrayList<>();
        for (ChannelTV ch : allChannels) {
            if (ch.nombre != null && ch.nombre.toLowerCase().contains(q))
                result.add(ch);
        }
        adapter.update(result);
        // The active row is marked again because positions change with every list update.
        if (currentChannel != null)
            adapter.setActivePosition(adapter.findPositionByUrl(currentChannel.url));
    }

    // ─────────────────────────────────────────────────────────────
    // Restaura la lista según el modo actual (favoritos o todos)
    private void restoreListFull() {
        // Favorites mode wins. Otherwise a fresh copy of every channel is shown.
        if (showingFavorites) {
            applyFavoritesFilter();
        } else {
            adapter.update(new ArrayList<>(allChannels));
            if (currentChannel != null)
                adapter.setActivePosition(adapter.findPositionByUrl(currentChannel.url));
        }
    }

    // Toggle modo favoritos
    private void toggleFavoritesMode() {
        // The mode flips first, then the icon and the list follow the new value.
        showingFavorites = !showingFavorites;
        if (showingFavorites) {
            btnFavorites.setImageResource(R.drawable.ic_star_filled);
            applyFavoritesFilter();
        } else {
            btnFavorites.setImageResource(R.drawable.ic_star_border);
            btnFavorites.setColorFilter(0xFFB0B7C3);
            // Leaving favorites mode shows a fresh copy of the full list and marks the current
            // channel again.
            adapter.update(new ArrayList<>(allChannels));
            if (currentChannel != null)
                adapter.setActivePosition(adapter.findPositionByUrl(currentChannel.url));
        }
    }

    /**
     * Favorites are stored as a set of URLs, and the result keeps allChannels order. The fav
     * listener also calls this, so unstarring a channel in favorites mode drops its row at once.
     */
    private void applyFavoritesFilter() {
        java.util.Set<String> favUrls = sharedPref.getTVFavorites();
        List<ChannelTV> favList = new ArrayList<>();
        for (ChannelTV ch : allChannels) {
            if (ch.url != null && favUrls.contains(ch.url))
                favList.add(ch);
        }
        adapter.update(favList);
        if (currentChannel != null)
            adapter.setActivePosition(adapter.findPositionByUrl(currentChannel.url));
    }

    // ─────────────────────────────────────────────────────────────
    private void enterPip() {
        // PiP needs API 26 or higher and an existing player, and the window is fixed at 16:9. Any
        // exception from entering PiP becomes a toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && exoPlayer != null) {
            try {
                android.util.Rational ratio = new android.util.Rational(16, 9);
                enterPictureInPictureMode(new PictureInPictureParams.Builder()
                        .setAspectRatio(ratio).build());
            } catch (Exception e) {
                Toast.makeText(this, "PiP no disponible", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "PiP requiere Android 8+", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPip, Configuration cfg) {
        super.onPictureInPictureModeChanged(isInPip, cfg);
        if (isInPip) {
            controlsOverlay.setVisibility(View.GONE);
            findViewById(R.id.sidebar).setVisibility(View.GONE);
            findViewById(R.id.right_panel).setVisibility(View.GONE);
        } else {
            controlsOverlay.setVisibility(View.VISIBLE);
            controlsVisible = true;
            findViewById(R.id.sidebar).setVisibility(View.VISIBLE);
            findViewById(R.id.right_panel).setVisibility(View.VISIBLE);
            scheduleHide();
        }
    }

    // ─────────────────────────────────────────────────────────────
    private void launchWebVideoCaster(String streamUrl) {
        // Intentar abrir Web Video Caster directamente
        try {
            // Paquete exacto: com.instantbits.cast.webvideo
            getPackageManager().getPackageInfo("com.instantbits.cast.webvideo", 0);
            // getPackageInfo throws when the app is not installed, and that throw, like a failed
            // startActivity, leads to the store page in the catch block.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(android.net.Uri.parse(streamUrl), "video/*");
            intent.setPackage("com.instantbits.cast.webvideo");
            intent.putExtra("secure_uri", true);
            startActivity(intent);
        } catch (Exception e) {
            // No instalado → abrir en Play Store
            Intent market = new Intent(Intent.ACTION_VIEW,
                    android.net.Uri.parse("https://play.google.com/store/apps/details?id=com.instantbits.cast.webvideo"));
            startActivity(market);
        }
    }

    // ─────────────────────────────────────────────────────────────
    private void closeAndReturn() {
        // Devolver el canal actual al activity anterior
        Intent result = new Intent();
        // The result is always RESULT_OK. The URL extra is present only when the current channel
        // has a URL.
        if (currentChannel != null && currentChannel.url != null)
            result.putExtra(EXTRA_CURRENT_URL, currentChannel.url);
        setResult(RESULT_OK, result);
        finish();
    }

    // ─────────────────────────────────────────────────────────────
    // Pausar al salir salvo en PiP, retomar al volver
    @Override
    protected void onPause() {
        super.onPause();
        // In PiP, playback keeps running. Otherwise it pauses by clearing playWhenReady.
        if (exoPlayer != null && !isInPip()) exoPlayer.setPlayWhenReady(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // playWhenReady is set true unconditionally, so a stream paused by the user also resumes
        // on return.
        if (exoPlayer != null) exoPlayer.setPlayWhenReady(true);
    }

    private boolean isInPip() {
        // isInPictureInPictureMode exists from API 24 on; below that this always returns false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInPictureInPictureMode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing frees the player's resources. Nulling the field makes a later playChannel
        // build a new player, and the pending hide task is removed so it cannot run after
        // destruction.
        if (exoPlayer != null) { exoPlayer.release(); exoPlayer = null; }
        if (hideRunnable != null) hideHandler.removeCallbacks(hideRunnable);
    }
}
