package com.app.bloggerstreamapp.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.app.bloggerstreamapp.R;
import com.app.bloggerstreamapp.database.prefs.AdsPref;
import com.app.bloggerstreamapp.fragments.FragmentCategory;
import com.app.bloggerstreamapp.fragments.FragmentChannel;
import com.app.bloggerstreamapp.fragments.FragmentFavorite;
import com.app.bloggerstreamapp.utils.AdsManager;
import com.app.bloggerstreamapp.utils.Tools;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * The launcher screen: events, categories and favorites as fragments under a bottom navigation,
 * whose movies item opens the movie catalog instead.
 */
public class MainActivity extends AppCompatActivity {

    AdsPref adsPref;
    AdsManager adsManager;
    BottomNavigationView navigation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.getTheme(this);
        setContentView(R.layout.activity_main);
        Tools.setNavigation(this);

        adsPref = new AdsPref(this);
        adsManager = new AdsManager(this);
        adsManager.loadBannerAd(adsPref.getIsBannerHome());
        adsManager.loadInterstitialAd(adsPref.getIsInterstitialChannelList(), adsPref.getInterstitialAdInterval());

        navigation = findViewById(R.id.navigation);
        navigation.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.nav_home) {
                showFragment(new FragmentChannel());
                return true;
            } else if (id == R.id.navigation_category) {
                showFragment(new FragmentCategory());
                return true;
            } else if (id == R.id.nav_favorites) {
                showFragment(new FragmentFavorite());
                return true;
            } else if (id == R.id.nav_movies) {
                // The catalog is its own screen, so the current tab stays selected.
                startActivity(new Intent(this, ActivityMovies.class));
                return false;
            }
            return false;
        });

        // After a recreation the fragment manager restores the shown fragment itself.
        if (savedInstanceState == null) {
            showFragment(new FragmentChannel());
        }
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.lyt_home_content, fragment)
                .commit();
    }

    public void showInterstitialAd() {
        adsManager.showInterstitialAd();
    }

    public void destroyBannerAd() {
        adsManager.destroyBannerAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The fragments drop the banner when they open another screen; it comes back here.
        adsManager.resumeBannerAd(adsPref.getIsBannerHome());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adsManager.destroyBannerAd();
    }
}
