/*
 * Describes one playable source by name, url and type, and whether it is marked as requiring a
 * rewarded ad.
 */
package com.app.bloggerstreamapp.models;

public class Signal {
    public String name;
    public String url;
    public String type;
    public boolean requiresRewardedAd;

    /**
     * The three-argument form leaves requiresRewardedAd false.
     */
    public Signal(String name, String url, String type) {
        this.name = name;
        this.url = url;
        this.type = type;
        this.requiresRewardedAd = false;
    }

    public Signal(String name, String url, String type, boolean requiresRewardedAd) {
        this.name = name;
        this.url = url;
        this.type = type;
        this.requiresRewardedAd = requiresRewardedAd;
    }
}
