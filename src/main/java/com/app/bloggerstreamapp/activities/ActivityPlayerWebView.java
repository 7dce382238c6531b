package com.app.bloggerstreamapp.activities;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.app.bloggerstreamapp.R;

/**
 * Plays an embedded player page in a WebView. Here the extra "key.VIDEO_ID" carries the embed URL
 * itself; the other web players say in getPageUrl what they load.
 */
public class ActivityPlayerWebView extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player_web);

        String pageUrl = getPageUrl();
        if (pageUrl == null) {
            Toast.makeText(this, R.string.failed_stream, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        webView = findViewById(R.id.player_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.loadUrl(pageUrl);
    }

    /**
     * The page to load, or null when the extra is missing or empty.
     */
    protected String getPageUrl() {
        String embedUrl = getIntent().getStringExtra("key.VIDEO_ID");
        return embedUrl == null || embedUrl.isEmpty() ? null : embedUrl;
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
        // Destroying the WebView stops the embedded playback.
        if (webView != null) webView.destroy();
        super.onDestroy();
    }
}
