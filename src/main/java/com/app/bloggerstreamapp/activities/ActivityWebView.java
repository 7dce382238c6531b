/*
 * Reads a title and URL from the launching intent. If the URL is missing or empty, it shows a
 * short failure toast and closes at once. Otherwise it loads the URL in a WebView under a toolbar
 * whose back arrow finishes the screen. A progress bar is visible from each page start to that
 * page's finish, and the WebView is torn down in onDestroy.
 */
package com.app.bloggerstreamapp.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.app.bloggerstreamapp.R;

/**
 * Shows one web page (extras "title" and "url") under a toolbar with the given title.
 */
public class ActivityWebView extends AppCompatActivity {

    /**
     * Stays null when onCreate returns early for a missing URL, which is why onDestroy checks it
     * before destroying.
     */
    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        String title = getIntent().getStringExtra("title");
        String url = getIntent().getStringExtra("url");

        if (url == null || url.isEmpty()) {
            Toast.makeText(this, R.string.failed_text, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        toolbar.setNavigationOnClickListener(v -> finish());

        progressBar = findViewById(R.id.progressBar);
        webView = findViewById(R.id.webView);
        // Script and DOM storage are turned on before the first load, so pages that depend on them
        // work from the first page.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Links open inside this screen; the bar shows while a page loads.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
