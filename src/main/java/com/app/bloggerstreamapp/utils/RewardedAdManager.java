/*
 * Gates an action behind an AdMob rewarded ad. loadAndShowRewardedAd checks the ad preferences,
 * shows a non-cancelable loading dialog, loads the ad and shows it, and reports the result through
 * the stored callback. When ads are turned off the caller gets onRewardEarned at once.
 * Configuration, load or show errors give onAdSkippedOrFailed. The reward is reported only when
 * the ad screen closes, using the adWatched flag that the earned-reward listener sets.
 */
package com.app.bloggerstreamapp.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.app.bloggerstreamapp.database.prefs.AdsPref;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * Gestor de ads premiados (Rewarded Ads)
 * Maneja AdMob según configuración
 * Muestra ProgressDialog mientras carga el anuncio
 */
public class RewardedAdManager {

    private static final String TAG = "RewardedAdManager";
    private Activity activity;
    private AdsPref adsPref;
    private ProgressDialog progressDialog;
    private RewardedAd rewardedAd;
    /**
     * Set by the earned-reward listener and read when the ad is dismissed. It is reset on each
     * request so a reward from an earlier ad does not carry over.
     */
    private boolean adWatched = false;
    /**
     * Held for the asynchronous load and show callbacks. It is replaced on every call, so the
     * outcome goes to whichever callback was passed last.
     */
    private OnRewardedAdCallback callback;

    /**
     * onRewardEarned grants access, also when ads are disabled. onAdSkippedOrFailed covers
     * configuration errors, load or show failures and closing the ad early.
     */
    public interface OnRewardedAdCallback {
        void onRewardEarned();
        void onAdSkippedOrFailed();
    }

    public RewardedAdManager(Activity activity) {
        this.activity = activity;
        this.adsPref = new AdsPref(activity);
    }

    /**
     * Carga y muestra un rewarded ad
     * @param callback Callback para recompensa ganada o fallida
     */
    public void loadAndShowRewardedAd(OnRewardedAdCallback callback) {
        this.callback = callback;
        adWatched = false;

        // Both the global ad switch and the rewarded flag must be on. Otherwise access is granted
        // without a dialog or a network request.
        if (!adsPref.getAdStatus() || !adsPref.getIsRewardedAd()) {
            Log.d(TAG, "⚠️ Rewarded ads deshabilitados, dando acceso directo");
            if (callback != null) {
                callback.onRewardEarned();
            }
            return;
        }

        // Mostrar ProgressDialog mientras carga
        showLoadingDialog();

        String adType = adsPref.getRewardedAdType();
        // The comparison ignores case, so "AdMob" selects the AdMob path. Any other value fails
        // the request.
        switch (adType.toLowerCase()) {
            case "admob":
                loadAdMobRewardedAd();
                break;
            default:
                Log.d(TAG, "⚠️ Tipo de rewarded ad no soportado: " + adType);
                dismissLoadingDialog();
                if (callback != null) {
                    callback.onAdSkippedOrFailed();
                }
                break;
        }
    }

    /**
     * Carga rewarded ad de AdMob
     */
    private void loadAdMobRewardedAd() {
        String adUnitId = adsPref.getAdmobRewardedUnitId();

        // A null or empty unit ID fails the request before any load is attempted.
        if (adUnitId == null || adUnitId.isEmpty()) {
            Log.e(TAG, "❌ AdMob Rewarded Unit ID vacío");
            dismissLoadingDialog();
            if (callback != null) {
                callback.onAdSkippedOrFailed();
            }
            return;
        }

        // Loading is asynchronous, and the result arrives in one of the two methods below.
        RewardedAd.load(activity, adUnitId, new AdRequest.Builder().build(),
            new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(RewardedAd ad) {
                    Log.d(TAG, "✅ Rewarded ad cargado");
                    rewardedAd = ad;
                    showAdMobRewardedAd();
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    Log.e(TAG, "❌ Error al cargar rewarded ad: " + loadAdError.getMessage());
                    rewardedAd = null;
                    dismissLoadingDialog();
                    // The toast appears only for load failures. The other failure paths only log.
                    Toast.makeText(activity, "No hay anuncios disponibles en este momento", Toast.LENGTH_SHORT).show();
                    if (callback != null) {
                        callback.onAdSkippedOrFailed();
                    }
                }
            }
        );
    }

    /**
     * Muestra rewarded ad de AdMob
     */
    private void showAdMobRewardedAd() {
        // The loading dialog is closed before the full-screen ad so it does not stay on screen
        // after the ad.
        dismissLoadingDialog();

        if (rewardedAd == null) {
            Log.e(TAG, "❌ Rewarded ad es null");
            if (callback != null) {
                callback.onAdSkippedOrFailed();
            }
            return;
        }

        // Set before show() so that dismissal and show-failure events reach this callback.
        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                Log.d(TAG, "📺 Rewarded ad mostrándose");
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                Log.d(TAG, "❎ Rewarded ad cerrado");
                // The shown ad is dropped, so the next request loads a fresh one.
                rewardedAd = null;
                // The decision waits until dismissal. For example, closing the ad before the
                // reward event leaves adWatched false, and the caller gets onAdSkippedOrFailed.
                if (adWatched) {
                    Log.d(TAG, "🎁 Usuario obtuvo la recompensa");
                    if (callback != null) {
                        callback.onRewardEarned();
                    }
                } else {
                    Log.d(TAG, "⚠️ Usuario cerró sin completar el anuncio");
                    if (callback != null) {
                        callback.onAdSkippedOrFailed();
                    }
                }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                Log.e(TAG, "❌ Error al mostrar rewarded ad: " + adError.getMessage());
                rewardedAd = null;
                if (callback != null) {
                    callback.onAdSkippedOrFailed();
                }
            }
        });

        rewardedAd.show(activity, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
                Log.d(TAG, "🎁 Recompensa ganada: " + rewardItem.getAmount() + " " + rewardItem.getType());
                // Only sets the flag. The callback itself runs later, in
                // onAdDismissedFullScreenContent.
                adWatched = true;
            }
        });
    }

    /**
     * Muestra diálogo de carga mientras se carga el anuncio
     */
    private void showLoadingDialog() {
        try {
            progressDialog = new ProgressDialog(activity);

            // FROM_HTML_MODE_LEGACY needs API 24, so on older versions the dialog shows without a
            // message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                progressDialog.setMessage(Html.fromHtml("<font color='#000000'>Cargando por favor espere...</font>", Html.FROM_HTML_MODE_LEGACY));
            }
            // Not cancelable, so the user cannot dismiss it with back. Only dismissLoadingDialog
            // closes it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Oculta diálogo de carga
     */
    private void dismissLoadingDialog() {
        try {
            // The guard makes repeated dismiss calls from several paths harmless.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
