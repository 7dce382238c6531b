/*
 * Lists ChannelTV entries beside a player and marks one row as active with a different card
 * background, the primary text color and a playing icon. The active row is tracked only by
 * activePosition, an index into the current list. Callers locate a channel with findPositionByUrl
 * and pass the result to setActivePosition, which refreshes just the old and new rows. Favorite
 * state lives in SharedPref, keyed by url, and is read on every bind. update replaces the list
 * without resetting activePosition, so that index then points into the new list.
 */
package com.app.bloggerstreamapp.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.app.bloggerstreamapp.R;
import com.app.bloggerstreamapp.database.prefs.SharedPref;
import com.app.bloggerstreamapp.models.ChannelTV;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

public class AdapterTVPlayerChannels extends RecyclerView.Adapter<AdapterTVPlayerChannels.VH> {

    private Context context;
    private List<ChannelTV> channels;
    private OnClick listener;
    private OnFav favListener;
    private SharedPref sharedPref;
    /**
     * -1 means no row is active; any other value is compared with the position being bound.
     */
    private int activePosition = -1;
    private int colorPrimary;
    public interface OnClick  { void onClick(ChannelTV c, int pos); }
    public interface OnFav    { void onFavClick(ChannelTV c, int pos); }

    public AdapterTVPlayerChannels(Context context, List<ChannelTV> channels, int colorPrimary, OnClick listener) {
        this.context   = context;
        this.channels  = channels;
        this.listener  = listener;
        this.sharedPref = new SharedPref(context);
        this.colorPrimary = colorPrimary;
    }

    public void setOnFavListener(OnFav listener) { this.favListener = listener; }

    // Marca el canal activo y hace refresh parcial (solo el anterior y el nuevo)
    public void setActivePosition(int pos) {
        // Example: with row 3 active, calling with 7 refreshes rows 3 and 7. Passing -1 clears the
        // mark and refreshes only the old row.
        int prev = activePosition;
        activePosition = pos;
        if (prev >= 0) notifyItemChanged(prev);
        if (pos  >= 0) notifyItemChanged(pos);
    }

    public int findPositionByUrl(String url) {
        // Returns the first index whose url equals the argument. It returns -1 for a null url, a
        // null list or no match.
        if (url == null || channels == null) return -1;
        for (int i = 0; i < channels.size(); i++) {
            if (url.equals(channels.get(i).url)) return i;
        }
        return -1;
    }

    /**
     * Returns the field itself, so edits made through it reach the adapter's list but are not
     * drawn until a notify call.
     */
    public List<ChannelTV> getItems() { return channels; }

    public void update(List<ChannelTV> newChannels) {
        this.channels = newChannels;
        notifyDataSetChanged();
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_tv_player_channel, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(VH h, int position) {
        ChannelTV channel = channels.get(position);

        // Nombre
        h.name.setText(channel.nombre);

        // Logo
        if (channel.logo != null && !channel.logo.isEmpty()) {
            Glide.with(context)
                .load(channel.logo)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(h.logo);
        } else {
            // Cancels a pending load and clears a logo left from a recycled row.
            Glide.with(context).clear(h.logo);
            h.logo.setImageDrawable(null);
        }

        // Canal activo
        boolean active = position == activePosition;
        // Both branches set all three properties because rows are recycled, so a previously active
        // row must be reset when it is rebound as inactive.
        if (active) {
            h.card.setCardBackgroundColor(0xFF2A3243);
            h.name.setTextColor(colorPrimary);
            h.imgPlaying.setVisibility(View.VISIBLE);
        } else {
            h.card.setCardBackgroundColor(0xFF1A1F2E);
            h.name.setTextColor(Color.WHITE);
            h.imgPlaying.setVisibility(View.GONE);
        }

        // Favorito
        boolean isFav = sharedPref.isTVFavorite(channel.url);
        h.btnFav.setImageResource(isFav ? R.drawable.ic_star_filled : R.drawable.ic_star_border);

        // Click en la tarjeta
        h.card.setOnClickListener(v -> {
            // The adapter does not mark the row active on tap; the caller must call
            // setActivePosition.
            if (listener != null) listener.onClick(channel, h.getAdapterPosition());
        });

        // Click en favorito
        h.btnFav.setOnClickListener(v -> {
            if (sharedPref.isTVFavorite(channel.url)) sharedPref.removeTVFavorite(channel.url);
            else sharedPref.addTVFavorite(channel.url);
            // Rather than setting the icon directly, the row is rebound so the star is re-read
            // from SharedPref.
            notifyItemChanged(h.getAdapterPosition());
            if (favListener != null) favListener.onFavClick(channel, h.getAdapterPosition());
        });
    }

    @Override
    public int getItemCount() {
        return channels != null ? channels.size() : 0;
    }

    /**
     * Caches the row's views once per inflation.
     */
    static class VH extends RecyclerView.ViewHolder {
        CardView card;
        ImageView logo, imgPlaying;
        TextView name;
        ImageButton btnFav;

        VH(View v) {
            super(v);
            card      = v.findViewById(R.id.card_channel);
            logo      = v.findViewById(R.id.img_channel_logo);
            name      = v.findViewById(R.id.txt_channel_name);
            btnFav    = v.findViewById(R.id.btn_favorite);
            imgPlaying = v.findViewById(R.id.img_playing);
        }
    }
}
