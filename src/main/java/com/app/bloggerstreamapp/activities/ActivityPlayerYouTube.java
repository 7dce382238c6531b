package com.app.bloggerstreamapp.activities;

/**
 * Plays a YouTube video (extra "key.VIDEO_ID") through YouTube's embed page in a WebView.
 */
public class ActivityPlayerYouTube extends ActivityPlayerWebView {

    private static final String EMBED_URL = "https://www.youtube.com/embed/";

    /**
     * AdapterChannel sends the bare id (empty for a youtu.be signal, so there is nothing to play);
     * ActivityMovieDetail sends the video's URL itself, which is loaded as it is.
     */
    @Override
    protected String getPageUrl() {
        String videoId = super.getPageUrl();
        if (videoId == null || videoId.contains("://")) return videoId;
        return EMBED_URL + videoId + "?autoplay=1";
    }
}
