/*
 * Stores the ad configuration in the private "ads_setting" preferences file and reads each value
 * back through a getter with a fixed default. saveAds writes every field of an Ads object through
 * the editor created in the constructor and commits them all with a single apply. Getters on the
 * same file therefore see the new values at once, while the disk write happens in the background.
 * Unsaved keys read as false, 0 or an empty string, except the rewarded ad type, which reads as
 * "admob".
 */
package com.app.bloggerstreamapp.database.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.app.bloggerstreamapp.models.Ads;

/**
 * Wraps the private "ads_setting" preferences file, filled once at start from the settings file.
 * Before anything is saved, ads are off.
 */
public class AdsPref {

    Context context;

    private SharedPreferences preferences;
    /**
     * One editor is created in the constructor and kept for the object's life; every call to
     * saveAds reuses it.
     */
    private SharedPreferences.Editor editor;

    public AdsPref(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("ads_setting", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    /**
     * All values go into one apply. A missing placement turns every placement off.
     */
    public void saveAds(Ads ads) {
        editor.putBoolean("ad_status", ads.ad_status);
        editor.putString("admob_banner_unit_id", ads.admob_banner_unit_id);
        editor.putString("admob_interstitial_unit_id", ads.admob_interstitial_unit_id);
        editor.putString("admob_native_unit_id", ads.admob_native_unit_id);
        editor.putInt("interstitial_ad_interval", ads.interstitial_ad_interval);
        editor.putInt("native_ad_index_channel_list", ads.native_ad_index_channel_list);
        editor.putInt("native_ad_index_channel_grid2", ads.native_ad_index_channel_grid2);
        editor.putInt("native_ad_index_channel_grid3", ads.native_ad_index_channel_grid3);
        editor.putBoolean("is_rewarded_ad", ads.is_rewarded_ad);
        editor.putString("rewarded_ad_type", ads.rewarded_ad_type);
        editor.putString("admob_rewarded_unit_id", ads.admob_rewarded_unit_id);
        // With a null placement, && stops before dereferencing it, so each of the four placement
        // flags is saved as false instead of throwing.
        boolean placed = ads.placement != null;
        editor.putBoolean("banner_home", placed && ads.placement.banner_home);
        editor.putBoolean("banner_category_details", placed && ads.placement.banner_category_details);
        editor.putBoolean("interstitial_channel_list", placed && ads.placement.interstitial_channel_list);
        editor.putBoolean("native_channel_list", placed && ads.placement.native_channel_list);
        editor.apply();
    }

    public boolean getAdStatus() {
        return preferences.getBoolean("ad_status", false);
    }

    public String getAdmobBannerUnitId() {
        return preferences.getString("admob_banner_unit_id", "");
    }

    public String getAdmobInterstitialUnitId() {
        return preferences.getString("admob_interstitial_unit_id", "");
    }

    public String getAdmobNativeUnitId() {
        return preferences.getString("admob_native_unit_id", "");
    }

    public int getInterstitialAdInterval() {
        return preferences.getInt("interstitial_ad_interval", 0);
    }

    /**
     * Three separate native ad indexes are kept, one per channel layout key, and each reads 0
     * until it is saved.
     */
    public int getNativeAdIndexChannelList() {
        return preferences.getInt("native_ad_index_channel_list", 0);
    }

    public int getNativeAdIndexChannelGrid2() {
        return preferences.getInt("native_ad_index_channel_grid2", 0);
    }

    public int getNativeAdIndexChannelGrid3() {
        return preferences.getInt("native_ad_index_channel_grid3", 0);
    }

    public boolean getIsRewardedAd() {
        return preferences.getBoolean("is_rewarded_ad", false);
    }

    public String getRewardedAdType() {
        // Unlike the other string values, this one defaults to "admob" instead of an empty string.
        return preferences.getString("rewarded_ad_type", "admob");
    }

    public String getAdmobRewardedUnitId() {
        return preferences.getString("admob_rewarded_unit_id", "");
    }

    /**
     * The placement getters default to false, so no placement shows an ad before saveAds has run.
     */
    public boolean getIsBannerHome() {
        return preferences.getBoolean("banner_home", false);
    }

    public boolean getIsBannerCategoryDetails() {
        return preferences.getBoolean("banner_category_details", false);
    }

    public boolean getIsInterstitialChannelList() {
        return preferences.getBoolean("interstitial_channel_list", false);
    }

    public boolean getIsNativeChannelList() {
        return preferences.getBoolean("native_channel_list", false);
    }

}
