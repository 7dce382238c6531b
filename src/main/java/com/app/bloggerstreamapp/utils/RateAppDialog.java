/*
 * Shows a custom share prompt until the user taps the share button once, and keeps that choice in
 * a private SharedPreferences file. showDialogIfNeeded reads the stored flag and builds the dialog
 * only while it is false. The share button sets the flag, opens the system share chooser and
 * closes the dialog. The later button only closes it, so the prompt comes back on the next check.
 */
package com.app.bloggerstreamapp.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.app.bloggerstreamapp.R;

public class RateAppDialog {

    private static final String PREF_NAME = "rate_app_prefs";
    private static final String KEY_USER_RATED = "user_has_rated";

    private Activity activity;
    private SharedPreferences prefs;

    public RateAppDialog(Activity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
    }

    public void showDialogIfNeeded() {
        boolean hasRated = prefs.getBoolean(KEY_USER_RATED, false);
        if (hasRated) return;

        showRateDialog();
    }

    private void showRateDialog() {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rate_app);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        if (dialog.getWindow() != null) {
            // The transparent window background means only the layout's own background is drawn.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(dialog.getWindow().getAttributes());
            // 90% of the screen width in pixels, truncated by the cast: 1080 gives 972.
            params.width = (int)(activity.getResources().getDisplayMetrics().widthPixels * 0.9);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(params);
        }

        Button btnLater = dialog.findViewById(R.id.btn_later);
        Button btnShareApp = dialog.findViewById(R.id.btn_share_app);

        btnLater.setOnClickListener(v -> dialog.dismiss());

        btnShareApp.setOnClickListener(v -> {
            // The flag is saved before the chooser opens, so cancelling the chooser still counts
            // as shared.
            prefs.edit().putBoolean(KEY_USER_RATED, true).apply();
            shareApp();
            dialog.dismiss();
        });

        dialog.show();
    }

    private void shareApp() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        String shareMessage = "¡Comparte nuestra app con tus amigos! 📲\n\nDescárgala aquí:\nhttps://downloads.example/app.apk";
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        activity.startActivity(Intent.createChooser(shareIntent, "Compartir app"));
    }

    public void resetRateStatus() {
        // Removes every key in this preferences file, so the next showDialogIfNeeded shows the
        // prompt again.
        prefs.edit().clear().apply();
    }
}
