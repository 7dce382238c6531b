/*
 * Runs the parent player screen full-screen with the navigation bar hidden. The URL comes from the
 * "extra_url" extra, and getPageUrl returns null when that extra is missing or empty.
 */
package com.app.bloggerstreamapp.activities;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

/**
 * Full-screen WebView for a player page (extra "extra_url").
 */
public class ActivityWebViewPlayer extends ActivityPlayerWebView {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before the parent's onCreate runs, so the window is already full-screen while the
        // parent builds its content.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    protected String getPageUrl() {
        String url = getIntent().getStringExtra("extra_url");
        return url == null || url.isEmpty() ? null : url;
    }
}
