/*
 * Binds ChannelTV entries into channel cards that show a name, a subtitle derived from the channel
 * type, a logo and a favorite star. The whole card and its watch button both route to the same
 * OnChannelClickListener. Favorites are keyed by channel.url in SharedPref. A star tap toggles
 * that entry, redraws the icon from SharedPref, then informs an optional OnFavoriteClickListener
 * with the holder's current adapter position. updateChannels replaces the list and rebinds all
 * rows.
 */
package com.app.bloggerstreamapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.bloggerstreamapp.R;
import com.app.bloggerstreamapp.database.prefs.SharedPref;
import com.app.bloggerstreamapp.models.ChannelTV;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

public class AdapterTVChannels extends RecyclerView.Adapter<AdapterTVChannels.ChannelViewHolder> {

    private Context context;
    private List<ChannelTV> channels;
    private OnChannelClickListener listener;
    private SharedPref sharedPref;
    /**
     * Optional; it is set through setOnFavoriteClickListener and checked for null before each
     * call.
     */
    private AdapterTVChannels.OnFavoriteClickListener favoriteListener;

    public interface OnChannelClickListener {
        void onChannelClick(ChannelTV channel);
    }
    public interface OnFavoriteClickListener {
        void onFavoriteClick(ChannelTV channel, int position);
    }
    public AdapterTVChannels(Context context, List<ChannelTV> channels, OnChannelClickListener listener) {
        this.context = context;
        this.channels = channels;
        this.listener = listener;
        this.sharedPref = new SharedPref(context);

    }
    public void setOnFavoriteClickListener(OnFavoriteClickListener listener) {
        this.favoriteListener = listener;
    }
    @NonNull
    @Override
    public ChannelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_tv_channel, parent, false);
        return new ChannelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChannelViewHolder holder, int position) {
        ChannelTV channel = channels.get(position);

        // Nombre
        holder.txtName.setText(channel.nombre);

        // Tipo (subtitle)
        String subtitle = "En vivo";
        // The subtitle defaults to "En vivo" and matching ignores case. A null tipo or an unknown
        // one such as "hls" keeps the default, while "YouTube" maps to "YouTube".
        if (channel.tipo != null) {
            if ("youtube".equalsIgnoreCase(channel.tipo)) {
                subtitle = "YouTube";
            } else if ("m3u8".equalsIgnoreCase(channel.tipo)) {
                subtitle = "En vivo";
            } else if ("embed".equalsIgnoreCase(channel.tipo)) {
                subtitle = "Streaming";
            } else if ("weblink".equalsIgnoreCase(channel.tipo)) {
                subtitle = "Web";
            }
        }
        holder.txtSubtitle.setText(subtitle);

        // Logo
        if (channel.logo != null && !channel.logo.isEmpty()) {
            // The placeholder shows while the logo loads, so a recycled card does not display its
            // previous logo during that time.
            Glide.with(context)
                .load(channel.logo)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.bg_button_transparent)
                .into(holder.imgLogo);
        } else {
            // Cancels a pending load and resets the logo on recycled holders that had one.
            Glide.with(context).clear(holder.imgLogo);
            holder.imgLogo.setImageResource(R.drawable.bg_button_transparent);
        }

        // Actualizar icono de favorito
        updateFavoriteIcon(holder, channel);

        // Click en la tarjeta
        holder.itemView.setOnClickListener(v -> {
            // A null listener makes the card tap a no-op.
            if (listener != null) {
                listener.onChannelClick(channel);
            }
        });

        // Click en el botón "Ver"
        holder.btnWatch.setOnClickListener(v -> {
            // Does the same as the card tap, so either control opens the channel.
            if (listener != null) {
                listener.onChannelClick(channel);
            }
        });

        // Click en favorito
        holder.btnFavorite.setOnClickListener(v -> {
            // Favorites are keyed by url, so two channels with the same url share one star state.
            if (sharedPref.isTVFavorite(channel.url)) {
                sharedPref.removeTVFavorite(channel.url);
            } else {
                sharedPref.addTVFavorite(channel.url);
            }
            updateFavoriteIcon(holder, channel);

            // Notificar al listener de favoritos
            if (favoriteListener != null) {
                // getAdapterPosition is read at tap time, so it reflects moves since binding. It
                // can be NO_POSITION (-1) while the adapter is mid-update.
                favoriteListener.onFavoriteClick(channel, holder.getAdapterPosition());
            }
        });
    }

    private void updateFavoriteIcon(ChannelViewHolder holder, ChannelTV channel) {
        boolean isFavorite = sharedPref.isTVFavorite(channel.url);
        holder.btnFavorite.setImageResource(
            isFavorite ? R.drawable.ic_star_filled : R.drawable.ic_star_border
        );
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        return channels != null ? channels.size() : 0;
    }

    public void updateChannels(List<ChannelTV> newChannels) {
        this.channels = newChannels;
        // Rebinds every row, with no per-item change events.
        notifyDataSetChanged();
    }

    /**
     * Caches the card's views, found once when the card is inflated.
     */
    static class ChannelViewHolder extends RecyclerView.ViewHolder {
        ImageView imgLogo;
        TextView txtName;
        TextView txtSubtitle;
        ImageButton btnFavorite;
        LinearLayout btnWatch;

        public ChannelViewHolder(View itemView) {
            super(itemView);
            imgLogo = itemView.findViewById(R.id.img_channel_logo);
            txtName = itemView.findViewById(R.id.txt_channel_name);
            txtSubtitle = itemView.findViewById(R.id.txt_channel_subtitle);
            btnFavorite = itemView.findViewById(R.id.btn_favorite);
            btnWatch = itemView.findViewById(R.id.btn_watch);
        }
    }
}
