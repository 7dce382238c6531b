package com.app.bloggerstreamapp.activities;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.app.bloggerstreamapp.R;

/**
 * Plays an embedded player page. The extra "key.VIDEO_ID" carries the embed URL itself.
 */
public class ActivityPlayerWebView extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player_web);

        String embedUrl = getIntent().getStringExtra("key.VIDEO_ID");
        if (embedUrl == null || embedUrl.isEmpty()) {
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
        webView.loadUrl(embedUrl);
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
