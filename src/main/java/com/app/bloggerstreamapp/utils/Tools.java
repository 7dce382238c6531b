/*
 * Static screen helpers cover the theme, the navigation bar, the toolbar, delayed main-thread
 * work, the VPN check and a post's relative age. The one instance duty is the post action sheet,
 * which writes favorites through the DbFavorite the constructor opens. getTheme and setNavigation
 * both read the dark-theme flag from SharedPref, so the bar colour and button contrast follow the
 * theme set before setContentView. showBottomSheetDialog hands control back to the caller through
 * OnCompleteListener, and only after a favorite change.
 */
package com.app.bloggerstreamapp.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.app.bloggerstreamapp.R;
import com.app.bloggerstreamapp.database.prefs.SharedPref;
import com.app.bloggerstreamapp.database.sqlite.DbFavorite;
import com.app.bloggerstreamapp.models.Post;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Locale;

public class Tools {

    private static final String TAG = "Tools";
    /**
     * Opened once for each Tools instance from the activity; only the favorite button of the
     * action sheet uses it.
     */
    private final DbFavorite dbFavorite;

    /**
     * Called after a favorite is added or removed, once the sheet is dismissed; sharing never
     * calls it.
     */
    public interface OnCompleteListener {
        void onComplete();
    }

    public Tools(Activity activity) {
        dbFavorite = new DbFavorite(activity);
    }

    /**
     * Must run before setContentView, so the views are built in the chosen theme.
     */
    public static void getTheme(Activity activity) {
        activity.setTheme(new SharedPref(activity).getIsDarkTheme() ? R.style.AppDarkTheme : R.style.AppTheme);
    }

    /**
     * The navigation bar takes the theme's background colour, with dark buttons on a light theme.
     */
    public static void setNavigation(Activity activity) {
        Window window = activity.getWindow();
        TypedValue background = new TypedValue();
        // The third argument resolves references, so background.data holds the final colour value
        // of the theme's background rather than a resource reference.
        activity.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        window.setNavigationBarColor(background.data);
        // A light bar appearance means dark buttons, so the value is the inverse of the dark-theme
        // flag: a light theme gets dark buttons on its light background.
        WindowCompat.getInsetsController(window, window.getDecorView())
                .setAppearanceLightNavigationBars(!new SharedPref(activity).getIsDarkTheme());
    }

    /**
     * Players keep a black navigation bar with light buttons, whatever the theme.
     */
    public static void setPlayerNavigation(Activity activity) {
        Window window = activity.getWindow();
        window.setNavigationBarColor(ContextCompat.getColor(activity, R.color.color_black));
        WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightNavigationBars(false);
    }

    public static void setupToolbar(AppCompatActivity activity, Toolbar toolbar, String title, boolean backButton) {
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        // setSupportActionBar has just installed the toolbar, so the ActionBar fetched here wraps
        // it. backButton drives both the up arrow and whether the home button reacts to taps.
        actionBar.setTitle(title);
        actionBar.setDisplayHomeAsUpEnabled(backButton);
        actionBar.setHomeButtonEnabled(backButton);
    }

    /**
     * Runs on the main thread after delay milliseconds.
     */
    public static void postDelayed(Runnable runnable, int delay) {
        // Each call makes a new Handler on the main looper and keeps no reference to it, so a
        // posted runnable cannot be removed through this helper.
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delay);
    }

    /**
     * True while a network interface of a VPN (tun*, ppp*, pptp*) is up.
     */
    public static boolean isVpnConnectionDetected() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String name = networkInterface.getName();
                // An interface counts only when it is up and its name has one of the prefixes.
                // "pptp0" does not start with "ppp", hence its own check. A down "tun0" or an up
                // "wlan0" does not count.
                if (networkInterface.isUp() && (name.startsWith("tun") || name.startsWith("ppp") || name.startsWith("pptp"))) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // A failure while listing interfaces is logged and treated as no VPN.
            Log.e(TAG, "isVpnConnectionDetected: " + e.getMessage());
        }
        return false;
    }

    /**
     * Blogger dates are RFC 3339, e.g. "2026-12-17T09:00:00-05:00"; gives text such as "5 minutes
     * ago", or "" when the date cannot be read.
     */
    public static String getTimeAgo(String published) {
        try {
            // XXX reads offsets written as -05:00 or Z, and Locale.US keeps the parse independent
            // of the device language. Text that does not fit the pattern throws ParseException and
            // yields the empty string.
            long time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(published).getTime();
            // With a resolution of one minute, nothing finer than minutes is reported; a time
            // ahead of now reads as a future span.
            return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
        } catch (ParseException e) {
            return "";
        }
    }

    /**
     * Post actions: add to or remove from favorites (isFavorite says which applies), then
     * onCompleteListener runs so the caller can refresh; or share the post as text.
     */
    public void showBottomSheetDialog(Activity activity, View parentView, Post post, boolean isFavorite, OnCompleteListener onCompleteListener) {
        // Inflated without a parent because the dialog's setContentView supplies one.
        View view = activity.getLayoutInflater().inflate(R.layout.include_bottom_sheet, null);
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        dialog.setContentView(view);

        ((TextView) view.findViewById(R.id.sheet_title)).setText(post.title);

        TextView btnFavorite = view.findViewById(R.id.btn_favorite);
        // isFavorite is captured when the sheet opens; both the label and the click act on that
        // value without reading the database again.
        btnFavorite.setText(isFavorite ? R.string.favorite_remove : R.string.favorite_add);
        btnFavorite.setOnClickListener(v -> {
            if (isFavorite) {
                dbFavorite.deleteFavorites(post);
                Snackbar.make(parentView, R.string.msg_favorite_removed, Snackbar.LENGTH_SHORT).show();
            } else {
                dbFavorite.addOneData(post);
                Snackbar.make(parentView, R.string.msg_favorite_added, Snackbar.LENGTH_SHORT).show();
            }
            // The sheet closes before onComplete runs, so the caller's refresh, such as dropping
            // the row from a favorites list, happens with the sheet already gone.
            dialog.dismiss();
            onCompleteListener.onComplete();
        });

        view.findViewById(R.id.btn_share).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, post.title);
            // With no URL the shared text is just the title; otherwise it is the title and the URL
            // on two lines.
            intent.putExtra(Intent.EXTRA_TEXT, post.url == null ? post.title : post.title + "\n" + post.url);
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
            dialog.dismiss();
        });

        dialog.show();
    }

}
