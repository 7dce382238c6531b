/*
 * Wraps one private SharedPreferences file, "blog_setting", holding display settings, paging
 * tokens, remote config, credentials and favorites. The constructor opens the file and one
 * long-lived Editor that most setters put into before calling apply. Reset, team-logo and favorite
 * methods open a fresh editor instead. Getters supply a default when a key is absent: "0" for
 * blogger ID, API key and post ID, null for paging tokens, and the caller's own argument for the
 * display positions. Favorites are string sets, copied before each change because the set returned
 * by getStringSet must not be modified.
 */
package com.app.bloggerstreamapp.database.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.app.bloggerstreamapp.models.Team;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SharedPref {

    /**
     * Static, so every SharedPref instance shares this one list.
     */
    public static List<Team> teamList = new ArrayList<>();
    Context context;

    private SharedPreferences preferences;
    /**
     * Shared by every setter on this instance. Any puts still pending on it are committed by the
     * next apply from whichever setter runs next.
     */
    private SharedPreferences.Editor editor;

    public SharedPref(Context context) {
        this.context = context;

        // MODE_PRIVATE keeps the file readable only by this app.
        preferences = context.getSharedPreferences("blog_setting", Context.MODE_PRIVATE);
        editor = preferences.edit();

    }

    /**
     * Both keys go into one apply, so they are written together.
     */
    public void saveBlogCredentials(String bloggerId, String apiKey) {
        editor.putString("blogger_id", bloggerId);
        editor.putString("api_key", apiKey);
        editor.apply();
    }

    public Boolean getIsDarkTheme() {
        return preferences.getBoolean("theme", false);
    }

    public void setIsDarkTheme(Boolean darkMode) {
        editor.putBoolean("theme", darkMode);
        editor.apply();
    }

    /**
     * The argument is only the fallback. For example, getDisplayVideoPosition(3) returns 3 until
     * updateDisplayVideoPosition has stored a value.
     */
    public Integer getDisplayVideoPosition(int position) {
        return preferences.getInt("display_position", position);
    }

    public Boolean getIsLandscapeMode() {
        return preferences.getBoolean("landscape", true);
    }

    public void setIsLandscape(Boolean isLandscape) {
        editor.putBoolean("landscape", isLandscape);
        editor.apply();
    }

    public void updateDisplayVideoPosition(int position) {
        editor.putInt("display_position", position);
        editor.apply();
    }

    /**
     * Same pattern as the video position: the argument is returned only when nothing is stored.
     */
    public Integer getDisplayCategoryPosition(int position) {
        return preferences.getInt("display_category_position", position);
    }

    public void updateDisplayCategoryPosition(int position) {
        editor.putInt("display_category_position", position);
        editor.apply();
    }

    /**
     * The argument is returned only when no player position has been saved.
     */
    public Integer getDisplayPlayerPosition(int position) {
        return preferences.getInt("display_player_position", position);
    }

    public void updateDisplayPlayerPosition(int position) {
        editor.putInt("display_player_position", position);
        editor.apply();
    }

    public Integer getChannelViewType() {
        return preferences.getInt("video_view_type", 0);
    }

    public void updateChannelViewType(int viewType) {
        editor.putInt("video_view_type", viewType);
        editor.apply();
    }

    /**
     * The default here is 1, unlike getChannelViewType, which defaults to 0.
     */
    public Integer getCategoryViewType() {
        return preferences.getInt("category_view_type", 1);
    }

    public void updateCategoryViewType(int viewType) {
        editor.putInt("category_view_type", viewType);
        editor.apply();
    }

    public Boolean getIsNotificationOn() {
        return preferences.getBoolean("notification", true);
    }

    public void setIsNotificationOn(Boolean isNotification) {
        editor.putBoolean("notification", isNotification);
        editor.apply();
    }


    //save config
    public void saveConfig(String email, boolean customLabelList, String privacyPolicyLink, String moreAppsLink, String redirectUrl) {
        // All five values go into one apply, so a reader never sees half a config.
        editor.putString("report_email", email);
        editor.putBoolean("custom_label_list", customLabelList);
        editor.putString("privacy_policy_url", privacyPolicyLink);
        editor.putString("more_apps_url", moreAppsLink);
        editor.putString("redirect_url", redirectUrl);
        editor.apply();
    }

    /**
     * Returns an empty string, not null, until saveConfig has run; the other config getters below
     * behave the same way.
     */
    public String getReportEmail() {
        return preferences.getString("report_email", "");
    }

    public boolean getCustomLabelList() {
        return preferences.getBoolean("custom_label_list", false);
    }

    public String getPrivacyPolicyUrl() {
        return preferences.getString("privacy_policy_url", "");
    }

    public String getMoreAppsUrl() {
        return preferences.getString("more_apps_url", "");
    }

    public String getRedirectUrl() {
        return preferences.getString("redirect_url", "");
    }

    /**
     * Returns the string "0", not null or empty, when saveBlogCredentials was never called.
     */
    public String getBloggerId() {
        return preferences.getString("blogger_id", "0");
    }

    public String getAPIKey() {
        return preferences.getString("api_key", "0");
    }

    public String getPostId() {
        return preferences.getString("post_id", "0");
    }

    public void savePostId(String postId) {
        editor.putString("post_id", postId);
        editor.apply();
    }

    /**
     * Removing the key makes getPostId fall back to "0" again.
     */
    public void resetPostId() {
        preferences.edit().remove("post_id").apply();
    }

    public String getPostToken() {
        // Null when no token is stored. resetPostToken returns the key to that state, and the
        // other token pairs below work the same way.
        return preferences.getString("post_token", null);
    }

    public void updatePostToken(String token) {
        editor.putString("post_token", token);
        editor.apply();
    }

    public void resetPostToken() {
        preferences.edit().remove("post_token").apply();
    }

    public String getCategoryDetailToken() {
        return preferences.getString("category_detail_token", null);
    }

    public void updateCategoryDetailToken(String token) {
        editor.putString("category_detail_token", token);
        editor.apply();
    }

    public void resetCategoryDetailToken() {
        preferences.edit().remove("category_detail_token").apply();
    }

    public String getSearchToken() {
        return preferences.getString("search_token", null);
    }

    public void updateSearchToken(String token) {
        editor.putString("search_token", token);
        editor.apply();
    }

    public void resetSearchToken() {
        preferences.edit().remove("search_token").apply();
    }

    public String getPageToken() {
        return preferences.getString("page_token", null);
    }

    public void updatePageToken(String token) {
        editor.putString("page_token", token);
        editor.apply();
    }

    public void resetPageToken() {
        preferences.edit().remove("page_token").apply();
    }

    /**
     * Defaults to 2 when no size has been saved.
     */
    public Integer getFontSize() {
        return preferences.getInt("font_size", 2);
    }

    public void updateFontSize(int size) {
        editor.putInt("font_size", size);
        editor.apply();
    }

    /**
     * Defaults to 0 when nothing is stored.
     */
    public Integer getInAppReviewToken() {
        return preferences.getInt("in_app_review_token", 0);
    }

    public void updateInAppReviewToken(int token) {
        editor.putInt("in_app_review_token", token);
        editor.apply();
    }

    /**
     * Starts at 0 until updateApiKeyPosition stores another index.
     */
    public Integer getApiKeyPosition() {
        return preferences.getInt("api_key_position", 0);
    }

    public void updateApiKeyPosition(int position) {
        editor.putInt("api_key_position", position);
        editor.apply();
    }

    /**
     * Defaults to 0 until updateRetryToken stores a value.
     */
    public Integer getRetryToken() {
        return preferences.getInt("retry_token", 0);
    }

    public void updateRetryToken(int retry_token) {
        editor.putInt("retry_token", retry_token);
        editor.apply();
    }

    public void saveTeamLogo(String teamName, String logoUrl) {
        // The key is lower-cased and trimmed, so " Arsenal " and "arsenal" map to one entry. A
        // null teamName throws NullPointerException.
        preferences.edit().putString("team_logo_" + teamName.toLowerCase().trim(), logoUrl).apply();
    }

    public String getTeamLogo(String teamName) {
        // Normalizes the name the same way as saveTeamLogo so lookups match. Returns null when no
        // logo was saved.
        return preferences.getString("team_logo_" + teamName.toLowerCase().trim(), null);
    }

    // --- Favorite TV Channels ---
    private static final String PREF_TV_FAVORITES = "tv_favorites_urls";

    public void addTVFavorite(String url) {
        // Null or empty URLs are ignored, so they are never stored.
        if (url == null || url.isEmpty()) return;
        // Copies the stored set into a new HashSet before changing it. Adding a URL that is
        // already present leaves the set as it was.
        java.util.Set<String> favs = new java.util.HashSet<>(getTVFavorites());
        favs.add(url);
        preferences.edit().putStringSet(PREF_TV_FAVORITES, favs).apply();
    }

    public void removeTVFavorite(String url) {
        if (url == null || url.isEmpty()) return;
        // Removing a URL that is not in the set writes back an unchanged copy.
        java.util.Set<String> favs = new java.util.HashSet<>(getTVFavorites());
        favs.remove(url);
        preferences.edit().putStringSet(PREF_TV_FAVORITES, favs).apply();
    }

    public boolean isTVFavorite(String url) {
        // Null or empty input is never reported as a favorite.
        if (url == null || url.isEmpty()) return false;
        return getTVFavorites().contains(url);
    }

    public java.util.Set<String> getTVFavorites() {
        // Returns an empty set when nothing is stored. Callers must not modify the returned set;
        // the add and remove methods copy it first.
        return preferences.getStringSet(PREF_TV_FAVORITES, new java.util.HashSet<>());
    }

    // --- Favorite Movies ---
    private static final String PREF_MOVIE_FAVORITES = "movie_favorites_ids";

    /**
     * Works like addTVFavorite but uses a separate key, so movie IDs and channel URLs never mix.
     */
    public void addMovieFavorite(String movieId) {
        if (movieId == null || movieId.isEmpty()) return;
        java.util.Set<String> favs = new java.util.HashSet<>(getMovieFavorites());
        favs.add(movieId);
        preferences.edit().putStringSet(PREF_MOVIE_FAVORITES, favs).apply();
    }

    public void removeMovieFavorite(String movieId) {
        if (movieId == null || movieId.isEmpty()) return;
        // Copies before removing, as the stored set must stay unmodified. An absent ID leaves the
        // set unchanged.
        java.util.Set<String> favs = new java.util.HashSet<>(getMovieFavorites());
        favs.remove(movieId);
        preferences.edit().putStringSet(PREF_MOVIE_FAVORITES, favs).apply();
    }

    public boolean isMovieFavorite(String movieId) {
        // Null or empty IDs always return false.
        if (movieId == null || movieId.isEmpty()) return false;
        return getMovieFavorites().contains(movieId);
    }

    public java.util.Set<String> getMovieFavorites() {
        // Returns an empty set when no movie favorites are stored.
        return preferences.getStringSet(PREF_MOVIE_FAVORITES, new java.util.HashSet<>());
    }
}
