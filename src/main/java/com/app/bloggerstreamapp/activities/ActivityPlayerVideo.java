/*
 * Plays one video URL from the launching Intent with ExoPlayer, and sends the same URL to a Cast
 * receiver when a Cast session starts. onCreate reads the extras, builds an HTTP data source with
 * a user agent and Referer/Origin headers taken from the URL, picks a media source type from the
 * URL, and starts playback. The player listener then drives the loading spinner, the gate on the
 * track dialog and the error dialog. A playback error stops the player and offers a retry, which
 * rebuilds the same source up to MAX_RETRIES times; the counter resets whenever the player reaches
 * the ready state. The fullscreen icon switches between portrait and landscape, and lifecycle
 * callbacks pause, resume and release the player.
 */
package com.app.bloggerstreamapp.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.mediarouter.app.MediaRouteButton;

import com.app.bloggerstreamapp.R;
import com.app.bloggerstreamapp.database.prefs.SharedPref;
import com.app.bloggerstreamapp.utils.Tools;
import com.app.bloggerstreamapp.utils.TrackSelectionDialog;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.rtsp.RtspMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityPlayerVideo extends AppCompatActivity {

    // Logging tag
    private static final String TAG = "ActivityStreamPlayer";
    /**
     * Upper bound on reloads from the Retry button: with 3, three reloads in a row can run without
     * reaching STATE_READY, and the fourth Retry press shows a toast and closes the activity.
     */
    private static final int MAX_RETRIES = 3;
    private CastContext castContext;
    /**
     * Current Cast session. It is set when a session starts or resumes and cleared when one ends,
     * and enviarChromecast does nothing while it is null.
     */
    private CastSession castSession;
    /**
     * Counts reloads since the player last reached STATE_READY. retryLoad increments it and
     * onPlaybackStateChanged resets it to 0.
     */
    private int retryCount = 0;
    /**
     * Only start, resume and end change state here. A newly started session is sent the current
     * URL at once through enviarChromecast, while a resumed session only has its reference stored
     * and is not sent the media again.
     */
    private final SessionManagerListener<CastSession> sessionManagerListener =
        new SessionManagerListener<CastSession>() {
            @Override
            public void onSessionStarted(CastSession session, String sessionId) {
                castSession = session;
                enviarChromecast();
            }


            @Override
            public void onSessionSuspended(CastSession session, int reason) {}

            @Override
            public void onSessionEnded(CastSession session, int error) {
                castSession = null;
            }

            @Override
            public void onSessionResumed(CastSession session, boolean wasSuspended) {
                castSession = session;
            }

            @Override
            public void onSessionResuming(CastSession session, String sessionId) {}

            @Override
            public void onSessionEnding(CastSession session) {}

            @Override
            public void onSessionStartFailed(CastSession session, int error) {}

            @Override
            public void onSessionResumeFailed(CastSession session, int error) {}

            @Override
            public void onSessionStarting(CastSession session) {}
        };

    /**
     * Intent extras read in onCreate. A null or empty videoUrl closes the activity, while title
     * and customUserAgent may be null.
     */
    String title;
    String videoUrl;
    String customUserAgent;

    private ExoPlayer exoPlayer;
    private StyledPlayerView styledPlayerView;

    /**
     * Built once in onCreate and shared by every source buildMediaSource creates except RTSP.
     * Retries therefore reuse the same user agent, timeouts and headers.
     */
    private DefaultDataSource.Factory dataSourceFactory;
    SharedPref sharedPref;
    OnBackPressedDispatcher onBackPressedDispatcher;
    /**
     * Records whether setLandscape or setPortrait ran last, and the fullscreen icon toggles based
     * on it rather than on the actual screen orientation.
     */
    boolean fullscreen = false;
    private ImageView fullscreenButton;
    private ProgressBar progressBar;
    /**
     * Becomes true the first time the player reports STATE_READY and is never set back to false,
     * so it gates the track dialog from then on.
     */
    Boolean contentLoaded = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_player_video);

        // The listener is registered before the URL check, so it exists even when the activity
        // finishes straight away. onDestroy removes it in either case.
        castContext = CastContext.getSharedInstance(this);
        castContext.getSessionManager().addSessionManagerListener(
            sessionManagerListener, CastSession.class
        );

        // Black system bars are applied only on API 26 and later. On older releases the window
        // keeps just the fullscreen flag set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().setNavigationBarColor(ContextCompat.getColor(getApplicationContext(), R.color.color_black));
            getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.color_black));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        Tools.setPlayerNavigation(this);

        Intent intent = getIntent();
        title = intent.getStringExtra("key.TITLE");
        videoUrl = intent.getStringExtra("key.VIDEO_URL");
        customUserAgent = intent.getStringExtra("user_agent");
        
        // Logging de parámetros
        Log.d(TAG, "TITLE recibido: " + title);
        Log.d(TAG, "VIDEO_URL recibido: " + videoUrl);
        Log.d(TAG, "USER_AGENT recibido: " + customUserAgent);

        // Without a URL no source can be built, so the activity closes before the player exists,
        // and onDestroy then finds exoPlayer null.
        if (videoUrl == null || videoUrl.isEmpty()) {
            Toast.makeText(this, "VIDEO_URL llegó vacío", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        sharedPref = new SharedPref(this);
        progressBar = findViewById(R.id.progressBar);

        // Determinar el user agent a usar
        String userAgentToUse;
        // An empty user_agent extra counts as absent, so the device-style string from getUserAgent
        // is used instead.
        if (customUserAgent != null && !customUserAgent.isEmpty()) {
            userAgentToUse = customUserAgent;
            Log.d(TAG, "🎬 Usando User-Agent personalizado: " + userAgentToUse);
        } else {
            userAgentToUse = getUserAgent();
            Log.d(TAG, "🎬 Usando User-Agent por defecto");
        }

        // Configurar HttpDataSource con User-Agent y headers
        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(20 * 1000)
            .setReadTimeoutMs(20 * 1000)
            .setUserAgent(userAgentToUse)
            .setDefaultRequestProperties(buildHeaders(videoUrl));

        // DefaultDataSource still handles local file, asset and content URIs itself and sends
        // http(s) requests through the configured factory, with 20-second connect and read
        // timeouts, cross-protocol redirects and the derived Referer/Origin headers.
        dataSourceFactory = new DefaultDataSource.Factory(getApplicationContext(), httpDataSourceFactory);

        // Configurar LoadControl
        DefaultLoadControl loadControl = new DefaultLoadControl();

        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(this, trackSelectionFactory);
        
        // Configurar RenderersFactory con fallback de decodificador
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
            .setEnableDecoderFallback(true);
        
        // With decoder fallback enabled, a renderer can try another decoder when the first one
        // fails to initialise instead of failing playback outright.
        exoPlayer = new ExoPlayer.Builder(this, renderersFactory)
            .setTrackSelector(trackSelector)
            .setLoadControl(loadControl)
            .build();

        styledPlayerView = findViewById(R.id.exoPlayerView);
        styledPlayerView.setPlayer(exoPlayer);
        styledPlayerView.setUseController(true);
        styledPlayerView.requestFocus();
        
        // The Cast button sits inside the player's controller layout and may be absent, hence the
        // null check.
        MediaRouteButton mediaRouteButton = styledPlayerView.findViewById(R.id.btn_cast);
        if (mediaRouteButton != null) {
            CastButtonFactory.setUpMediaRouteButton(this, mediaRouteButton);
        }

        // Must run after styledPlayerView is assigned, because playerOrientation looks up the
        // fullscreen icon inside it.
        playerOrientation();

        // Preparar el media source
        MediaSource mediaSource = buildMediaSource(Uri.parse(videoUrl));
        
        // Configurar el player
        exoPlayer.setMediaSource(mediaSource);
        exoPlayer.prepare();
        exoPlayer.setPlayWhenReady(true);
        
        // Agregar listener para manejar errores
        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                Log.e(TAG, "❌ Error de reproducción: " + error.getMessage() + " | Código: " + error.errorCode, error);
                // Stopping leaves the player idle behind the non-cancelable dialog; retryLoad
                // later sets a fresh source and prepares it again.
                exoPlayer.stop();
                errorDialog();
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // Ocultar loading
                if (playbackState == Player.STATE_READY) {
                    progressBar.setVisibility(View.GONE);
                    // Readiness also unlocks the track dialog and clears retryCount, so a stream
                    // that plays and later fails gets a full new set of MAX_RETRIES attempts.
                    contentLoaded = true;
                    retryCount = 0;
                }
            }

            @Override
            public void onCues(List<Cue> cues) {
                // No implementado
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // No implementado
            }

            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int playbackState) {
                // No implementado
            }


            @Override
            public void onRepeatModeChanged(int repeatMode) {
                // No implementado
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                // No implementado
            }

            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {
                // No implementado
            }

            @Override
            public void onPlayerErrorChanged(PlaybackException error) {
                Log.d(TAG, "onPlayerErrorChanged " + error);
            }
        });


        // The track dialog needs loaded tracks, so before the first STATE_READY it shows a
        // please-wait toast instead. The dialog's dismiss callback is empty.
        styledPlayerView.findViewById(R.id.exo_track_selection_view).setOnClickListener(v -> {

            if (contentLoaded) {
                TrackSelectionDialog tracks = TrackSelectionDialog.createForPlayer(exoPlayer, dialog -> {

                });
                tracks.show(getSupportFragmentManager(), null);
            } else {
                Toast.makeText(getApplicationContext(),R.string.msg_please_wait,Toast.LENGTH_SHORT).show();
            }
        });
        // Despite its name, this only registers the back callback, once per onCreate.
        handleOnBackPressed();
    }

    private Map<String, String> buildHeaders(String videoUrl) {
        Map<String, String> headers = new HashMap<>();
        try {
            Uri uri = Uri.parse(videoUrl);
            String host = uri.getHost();
            String scheme = uri.getScheme();
            String referer = scheme + "://" + host + "/";
            headers.put("Referer", referer);
            headers.put("Origin", scheme + "://" + host);
            Log.d(TAG, "📡 Headers enviados - Referer: " + referer);
        } catch (Exception e) {
            Log.e(TAG, "Error construyendo headers", e);
        }
        return headers;
    }

    public void handleOnBackPressed() {
        onBackPressedDispatcher = getOnBackPressedDispatcher();
        // Because the callback is enabled from the start, it replaces the default back behaviour.
        // It requests finish first and then stops the player at once, ahead of the release in
        // onDestroy.
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
                exoPlayer.stop();
            }
        };
        onBackPressedDispatcher.addCallback(this,
            onBackPressedCallback);
    }

    private void playerOrientation() {

        // The icon is looked up inside the player view, so the controller layout must contain
        // exo_fullscreen_icon.
        fullscreenButton = styledPlayerView.findViewById(R.id.exo_fullscreen_icon);
        fullscreenButton.setOnClickListener(view -> {
                if (fullscreen)
                    setPortrait();
                else
                    setLandscape();
        });
        // The saved preference only chooses the starting orientation, and toggling here writes
        // nothing back to it.
        if (sharedPref.getIsLandscapeMode()) {
            setLandscape();
        }
    }

    private void setPortrait() {
        fullscreenButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_exo_fullscreen_open));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Both orientations set the player to MATCH_PARENT in each dimension. The cast requires
        // the view's parent to be a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) styledPlayerView.getLayoutParams();
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT ;
        params.height = RelativeLayout.LayoutParams.MATCH_PARENT ;
        styledPlayerView.setLayoutParams(params);
        fullscreen=false;
    }

    private void setLandscape() {
        fullscreenButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_exo_fullscreen_close));
        // Hide the status bar.
        View decorView = getWindow().getDecorView();
        // With IMMERSIVE_STICKY, a swipe reveals the bars for a moment and they hide again on
        // their own.
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
        );
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) styledPlayerView.getLayoutParams();
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT ;
        params.height = RelativeLayout.LayoutParams.MATCH_PARENT ;
        styledPlayerView.setLayoutParams(params);
        fullscreen=true;
    }

    private MediaSource buildMediaSource(Uri uri) {
        MediaItem mediaItem = MediaItem.fromUri(uri);
        // inferContentType judges by the URI's extension, and anything it cannot classify comes
        // back as TYPE_OTHER and gets the substring checks below.
        @C.ContentType int type = Util.inferContentType(uri);

        if (type == C.TYPE_OTHER) {
            String path = uri.getPath();
            if (path != null) {
                if (path.toLowerCase().contains(".m3u8")) {
                    type = C.TYPE_HLS;
                } else if (path.toLowerCase().contains(".mpd")) {
                    type = C.TYPE_DASH;
                } else if (path.toLowerCase().contains(".rtsp")) {
                    type = C.TYPE_RTSP;
                }
            }
        }

        Log.d(TAG, "📺 Tipo de stream detectado: " + type + " | URL: " + uri.toString());

        // TYPE_OTHER left after the checks plays as a progressive file with the default
        // extractors. The default branch catches any other content type, such as SmoothStreaming,
        // and plays it as HLS.
        switch (type) {
            case C.TYPE_DASH:
                return new DashMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(mediaItem);
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(dataSourceFactory)
                    .setAllowChunklessPreparation(true)
                    .createMediaSource(mediaItem);
            case C.TYPE_RTSP:
                // RTSP uses its own transport, so it ignores dataSourceFactory and with it the
                // custom user agent and headers.
                return new RtspMediaSource.Factory().createMediaSource(MediaItem.fromUri(uri));
            case C.TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory())
                    .createMediaSource(mediaItem);
            default:
                Log.w(TAG, "⚠️ Tipo no soportado, intentando como HLS");
                return new HlsMediaSource.Factory(dataSourceFactory)
                    .setAllowChunklessPreparation(true)
                    .createMediaSource(mediaItem);
        }
    }

    /**
     * Builds a string in the shape of the platform's default HTTP agent: VM 2.1.0, release 13,
     * model M1 and build ID B2 give Dalvik/2.1.0 (Linux; U; Android 13; M1 Build/B2). An empty
     * release becomes 1.0, and a build whose codename is not REL leaves out the model.
     */
    private String getUserAgent() {
        String vmVersion = System.getProperty("java.vm.version");
        String osName = "Android";
        String release = Build.VERSION.RELEASE;
        String deviceModel = Build.MODEL;

        StringBuilder result = new StringBuilder(64);
        result.append("Dalvik/")
            .append(vmVersion)
            .append(" (Linux; U; ")
            .append(osName)
            .append(" ")
            .append(release.length() > 0 ? release : "1.0");

        if ("REL".equals(Build.VERSION.CODENAME) && deviceModel.length() > 0) {
            result.append("; ").append(deviceModel);
        }
        if (Build.ID.length() > 0) {
            result.append(" Build/").append(Build.ID);
        }
        result.append(")");
        return result.toString();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (exoPlayer != null) {
            // Clearing playWhenReady pauses playback but keeps the buffer and position. onResume
            // then always restarts playback, even if the user had paused it before leaving.
            exoPlayer.setPlayWhenReady(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The null checks cover the early finish in onCreate, where the player was never built.
        if (castContext != null) {
            castContext.getSessionManager().removeSessionManagerListener(
                sessionManagerListener, CastSession.class
            );
        }

        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.release();
            exoPlayer = null;
        }
    }

    //Error handling dialogs
    public void errorDialog(){
        // Because the dialog is non-cancelable, back and outside taps cannot dismiss it. The user
        // must pick Retry, which goes through retryLoad, or No, which closes the activity.
        new MaterialAlertDialogBuilder(ActivityPlayerVideo.this)
            .setTitle(getString(R.string.whops))
            .setCancelable(false)
            .setMessage(getString(R.string.failed_stream))
            .setPositiveButton(getString(R.string.dialog_retry), (dialog, id) -> {
                retryLoad();
            }).setNegativeButton(getString(R.string.dialog_no), (dialog, id) -> {
                finish();
            }).show();
    }

        public void retryLoad() {
        // The limit is checked before incrementing, so a press with retryCount at 0, 1 or 2
        // reloads, and a press at 3 closes the activity.
        if (retryCount >= MAX_RETRIES) {
            Toast.makeText(this, "No se pudo conectar después de " + MAX_RETRIES + " intentos", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        retryCount++;
        Log.d(TAG, "🔄 Reintentando carga... intento " + retryCount + " de " + MAX_RETRIES);
        // The spinner has to be shown again because only STATE_READY hides it. The source is
        // rebuilt from videoUrl through the same type detection and dataSourceFactory.
        progressBar.setVisibility(View.VISIBLE);
        MediaSource mediaSource = buildMediaSource(Uri.parse(videoUrl));
        exoPlayer.setMediaSource(mediaSource);
        exoPlayer.prepare();
        exoPlayer.setPlayWhenReady(true);
    }

    /**
     * Sends the stream URL and title to the Cast receiver when a session starts. Either null check
     * returns silently without loading anything.
     */
    private void enviarChromecast() {
        if (castSession == null) return;
        RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
        if (remoteMediaClient == null) return;

        MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        mediaMetadata.putString(MediaMetadata.KEY_TITLE, title);

        // The MIME type comes only from whether the URL contains ".mp4", which is sent as a
        // recorded file. Everything else is sent as live HLS, whatever buildMediaSource detected
        // locally.
        String mimeType = videoUrl.contains(".mp4") ? "video/mp4" : "application/x-mpegURL";

        MediaInfo mediaInfo =
            new MediaInfo.Builder(videoUrl)
                .setStreamType(mimeType.equals("video/mp4") ? MediaInfo.STREAM_TYPE_BUFFERED
                    : MediaInfo.STREAM_TYPE_LIVE)
                .setContentType(mimeType)
                .setMetadata(mediaMetadata)
                .build();

        MediaLoadRequestData loadRequest =
            new MediaLoadRequestData.Builder()
                .setMediaInfo(mediaInfo)
                .build();

        // The result of load is not awaited, so a receiver failure is not reported back here, and
        // local playback keeps running.
        remoteMediaClient.load(loadRequest);
    }

}
