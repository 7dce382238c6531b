package com.app.bloggerstreamapp.activities;

/**
 * Plays a YouTube video (extra "key.VIDEO_ID") through YouTube's embed page in a WebView.
 */
public class ActivityPlayerYouTube extends ActivityPlayerWebView {

    private static final String EMBED_URL = "https://www.youtube.com/embed/";

    /**
     * A youtu.be signal arrives with an empty id (see AdapterChannel), so there is nothing to play.
     */
    @Override
    protected String getPageUrl() {
        String videoId = super.getPageUrl();
        return videoId == null ? null : EMBED_URL + videoId + "?autoplay=1";
    }
}
