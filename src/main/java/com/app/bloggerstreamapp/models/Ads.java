/*
 * Holds the ad configuration as public fields: one identifier string per network and format, plus
 * switches, display styles and list positions. Every string starts as an empty string instead of
 * null, so an unset identifier can be tested with isEmpty without a null check. Being Serializable
 * lets the whole object be stored or passed as one value.
 */
package com.app.bloggerstreamapp.models;

import java.io.Serializable;

public class Ads implements Serializable {

    public String main_ads = "";
    public String backup_ads = "";
    public String admob_banner_unit_id = "";
    public String admob_interstitial_unit_id = "";
    public String admob_native_unit_id = "";
    public String admob_app_open_ad_unit_id = "";
    public String ad_manager_banner_unit_id = "";
    public String ad_manager_interstitial_unit_id = "";
    public String ad_manager_native_unit_id = "";
    public String ad_manager_app_open_ad_unit_id = "";
    public String fan_banner_unit_id = "";
    public String fan_interstitial_unit_id = "";
    public String fan_native_unit_id = "";
    public String startapp_app_id = "";
    public String unity_game_id = "";
    public String unity_banner_placement_id = "";
    public String unity_interstitial_placement_id = "";
    public String applovin_banner_ad_unit_id = "";
    public String applovin_interstitial_ad_unit_id = "";
    public String applovin_native_ad_manual_unit_id = "";
    public String applovin_app_open_ad_unit_id = "";
    public String applovin_banner_zone_id = "";
    public String applovin_banner_mrec_zone_id = "";
    public String applovin_interstitial_zone_id = "";
    public String ironsource_app_key = "";
    public String ironsource_banner_id = "";
    public String ironsource_interstitial_id = "";
    /**
     * Left unset, ad_status is false and the interval and index fields are 0.
     */
    public boolean ad_status;
    public int interstitial_ad_interval;
    /**
     * Native ad styles default per screen: small in the channel list, large in details and medium
     * in the exit dialog.
     */
    public String native_ad_style_channel_list = "small";
    public int native_ad_index_channel_list;
    public String native_ad_style_channel_details = "large";
    public String native_ad_style_exit_dialog = "medium";
    public Placement placement = null;
    public int native_ad_index_channel_grid2;
    public int native_ad_index_channel_grid3;
    /**
     * Rewarded ads are off by default.
     */
    public boolean is_rewarded_ad = false;
    public String rewarded_ad_type = "admob";
    public String admob_rewarded_unit_id = "";
    public String unity_rewarded_placement_id = "";
    public String applovin_max_rewarded_unit_id = "";
    public String ironsource_rewarded_placement_name = "";

}
