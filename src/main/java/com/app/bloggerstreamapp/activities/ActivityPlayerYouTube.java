package com.app.bloggerstreamapp.activities;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.app.bloggerstreamapp.R;

/**
 * Plays a YouTube video (extra "key.VIDEO_ID") through YouTube's embed page in a WebView.
 */
public class ActivityPlayerYouTube extends AppCompatActivity {

    private static final String EMBED_URL = "https://www.youtube.com/embed/";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player_youtube);

        // A youtu.be signal arrives with an empty id (see AdapterChannel), so there is nothing to play.
        String videoId = getIntent().getStringExtra("key.VIDEO_ID");
        if (videoId == null || videoId.isEmpty()) {
            Toast.makeText(this, R.string.failed_video, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        webView = findViewById(R.id.youtube_player_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.loadUrl(EMBED_URL + videoId + "?autoplay=1");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) webView.onResume();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) webView.destroy();
        super.onDestroy();
    }
}
