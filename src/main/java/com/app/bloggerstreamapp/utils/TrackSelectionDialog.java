/*
 * Shows exoplayer-ui's video track chooser as a DialogFragment and passes its dismissal on.
 * createForPlayer stores the player and the listener in plain fields. onCreateDialog builds the
 * dialog around that player, and onDismiss forwards to the listener. Both values must therefore be
 * set through createForPlayer before the fragment is shown.
 */
package com.app.bloggerstreamapp.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.app.bloggerstreamapp.R;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.TrackSelectionDialogBuilder;

/**
 * Video track (quality) choice for a player. The dialog comes from exoplayer-ui's
 * TrackSelectionDialogBuilder, which applies the choice to the player's track selection parameters.
 */
public class TrackSelectionDialog extends DialogFragment {

    private Player player;
    private DialogInterface.OnDismissListener onDismissListener;

    /**
     * Neither value goes into the fragment's arguments Bundle; they live only in this instance's
     * fields.
     */
    public static TrackSelectionDialog createForPlayer(Player player, DialogInterface.OnDismissListener onDismissListener) {
        TrackSelectionDialog trackSelectionDialog = new TrackSelectionDialog();
        trackSelectionDialog.player = player;
        trackSelectionDialog.onDismissListener = onDismissListener;
        return trackSelectionDialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // C.TRACK_TYPE_VIDEO limits the choices to the player's video tracks.
        return new TrackSelectionDialogBuilder(requireContext(), getString(R.string.track_selection_title), player, C.TRACK_TYPE_VIDEO)
                .build();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // The fragment's own dismissal handling runs first; then the caller's listener gets the
        // same DialogInterface.
        onDismissListener.onDismiss(dialog);
    }
}
