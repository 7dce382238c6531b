package com.app.bloggerstreamapp.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.bloggerstreamapp.R;
import com.app.bloggerstreamapp.database.prefs.AdsPref;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.solodroidx.ads.nativead.NativeAdViewHolder;

/**
 * Banner, interstitial and native ads of one activity (AdMob), each shown only while the global ad
 * status and the placement flag passed in are both on.
 */
public class AdsManager {

    private static final String TAG = "AdsManager";
    private final Activity activity;
    private final AdsPref adsPref;
    private AdView adView;
    private InterstitialAd interstitialAd;
    private boolean interstitialEnabled = false;
    private int interstitialInterval;
    /**
     * showInterstitialAd calls since the last time it was this manager's turn to show one.
     */
    private int interstitialCounter = 0;

    public AdsManager(Activity activity) {
        this.activity = activity;
        this.adsPref = new AdsPref(activity);
    }

    /**
     * The banner goes into the activity's R.id.bannerAdView container; a screen without one shows
     * no banner. The container is hidden until an ad arrives.
     */
    public void loadBannerAd(boolean isBannerAd) {
        ViewGroup container = activity.findViewById(R.id.bannerAdView);
        if (!adsPref.getAdStatus() || !isBannerAd || container == null) return;
        destroyBannerAd();
        adView = new AdView(activity);
        adView.setAdUnitId(adsPref.getAdmobBannerUnitId());
        adView.setAdSize(AdSize.BANNER);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                container.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.d(TAG, "Banner failed: " + loadAdError.getCode() + " " + loadAdError.getMessage());
                container.setVisibility(View.GONE);
            }
        });
        container.removeAllViews();
        container.addView(adView);
        container.setVisibility(View.GONE);
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Brings back a banner that destroyBannerAd removed, e.g. when the user returns to the screen.
     */
    public void resumeBannerAd(boolean isBannerAd) {
        if (adView == null) loadBannerAd(isBannerAd);
    }

    public void destroyBannerAd() {
        if (adView == null) return;
        adView.destroy();
        ((ViewGroup) adView.getParent()).removeView(adView);
        adView = null;
    }

    /**
     * interval is how many showInterstitialAd calls make one ad: 3 shows an ad on every third call.
     */
    public void loadInterstitialAd(boolean isInterstitialAd, int interval) {
        interstitialEnabled = adsPref.getAdStatus() && isInterstitialAd;
        interstitialInterval = interval;
        if (!interstitialEnabled) return;
        InterstitialAd.load(activity, adsPref.getAdmobInterstitialUnitId(), new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.d(TAG, "Interstitial failed: " + loadAdError.getCode() + " " + loadAdError.getMessage());
                interstitialAd = null;
            }
        });
    }

    /**
     * Counts the call; on the interval's turn the loaded ad is shown (if one is loaded), the count
     * starts again and the next ad is loaded once this one closes.
     */
    public void showInterstitialAd() {
        if (!interstitialEnabled) return;
        interstitialCounter++;
        if (interstitialCounter < interstitialInterval) return;
        interstitialCounter = 0;
        if (interstitialAd == null) return;
        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                interstitialAd = null;
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                loadInterstitialAd(true, interstitialInterval);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                Log.d(TAG, "Interstitial not shown: " + adError.getMessage());
                interstitialAd = null;
                loadInterstitialAd(true, interstitialInterval);
            }
        });
        interstitialAd.show(activity);
    }

    public NativeAdViewHolder createNativeAdViewHolder(Context context, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_native_ad, parent, false);
        return new NativeAdViewHolder(view);
    }

    public void bindNativeAdViewHolder(Context context, NativeAdViewHolder holder) {
        if (adsPref.getAdStatus() && adsPref.getIsNativeChannelList()) {
            holder.loadNativeAd(context, adsPref.getAdmobNativeUnitId());
        } else {
            holder.itemView.setVisibility(View.GONE);
        }
    }
}
