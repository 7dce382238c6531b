// Stand-in for Google Mobile Ads (play-services-ads, not served here): events of a banner.
package com.google.android.gms.ads;

public abstract class AdListener {

    public abstract void onAdLoaded();

    public abstract void onAdFailedToLoad(LoadAdError loadAdError);
}
