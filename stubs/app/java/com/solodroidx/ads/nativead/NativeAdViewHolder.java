// Stand-in for Solodroid X ads (com.solodroidx.ads, not served here): a list row that holds a native ad; its network has no ads to give.
package com.solodroidx.ads.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class NativeAdViewHolder extends RecyclerView.ViewHolder {

    public NativeAdViewHolder(@NonNull View view) {
        super(view);
    }

    /**
     * The answer is always "no fill", given later on the main looper; the row then collapses.
     */
    public void loadNativeAd(Context context, String adUnitId) {
        new Handler(Looper.getMainLooper()).post(() -> itemView.setVisibility(View.GONE));
    }
}
