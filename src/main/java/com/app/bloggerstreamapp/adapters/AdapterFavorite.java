/*
 * Shows saved posts as grid cards with a title, a relative publish time and an overflow button,
 * and mixes in native ad rows that AdsManager builds and binds. A post whose title is null marks
 * an ad slot. getItemViewType maps that post to the ad type, onCreateViewHolder asks AdsManager
 * for an ad holder, and onBindViewHolder binds it and makes it span the full grid width. Row taps
 * and overflow taps go to two separate listeners, and each listener gets the post and its current
 * adapter position.
 */
package com.app.bloggerstreamapp.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.app.bloggerstreamapp.R;
import com.app.bloggerstreamapp.database.prefs.AdsPref;
import com.app.bloggerstreamapp.database.prefs.SharedPref;
import com.app.bloggerstreamapp.models.Post;
import com.app.bloggerstreamapp.utils.AdsManager;
import com.app.bloggerstreamapp.utils.Tools;
import com.solodroidx.ads.nativead.NativeAdViewHolder;

import java.util.List;

/**
 * Lists saved posts with an overflow button per row; native ad rows are mixed in like the events
 * list (a Post with a null title is an ad row).
 */
public class AdapterFavorite extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final int VIEW_ITEM = 1;
    private final int VIEW_AD = 2;

    private List<Post> items;
    private Context context;
    SharedPref sharedPref;
    AdsPref adsPref;
    AdsManager adsManager;
    private OnItemClickListener onItemClickListener;
    private OnItemOverflowClickListener onItemOverflowClickListener;

    public AdapterFavorite(Context context, RecyclerView view, List<Post> items) {
        this.context = context;
        this.items = items;
        sharedPref = new SharedPref(context);
        adsPref = new AdsPref(context);
        // The context must be an Activity because AdsManager is built from it by a cast; any other
        // context throws ClassCastException here.
        adsManager = new AdsManager((Activity) context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_AD) {
            // Only the ad type gets an AdsManager holder and every other type gets the card
            // layout, so this check must agree with getItemViewType.
            return adsManager.createNativeAdViewHolder(context, parent);
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_channel_grid, parent, false);
        return new OriginalViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holderRecycle, int position) {
        if (holderRecycle instanceof OriginalViewHolder) {
            final Post post = items.get(position);
            final OriginalViewHolder holder = (OriginalViewHolder) holderRecycle;
            holder.postTitle.setText(post.title);
            // The stored published string is passed as is to Tools.getTimeAgo to produce the
            // relative time shown.
            holder.dateTime.setText(Tools.getTimeAgo(post.published));

            holder.lytParent.setOnClickListener(view -> {
                if (onItemClickListener != null) {
                    // The position is read at tap time and is -1 if the row has been removed since
                    // it was bound.
                    onItemClickListener.onItemClick(view, post, holder.getAdapterPosition());
                }
            });
            holder.overflow.setOnClickListener(view -> {
                if (onItemOverflowClickListener != null) {
                    onItemOverflowClickListener.onItemOverflowClick(view, post, holder.getAdapterPosition());
                }
            });
        } else if (holderRecycle instanceof NativeAdViewHolder) {
            adsManager.bindNativeAdViewHolder(context, (NativeAdViewHolder) holderRecycle);
            // Ad rows span every column of a staggered grid.
            ViewGroup.LayoutParams lp = holderRecycle.itemView.getLayoutParams();
            if (lp instanceof StaggeredGridLayoutManager.LayoutParams) {
                ((StaggeredGridLayoutManager.LayoutParams) lp).setFullSpan(true);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only the title is checked. For example, a list of [post, ad placeholder, post] gives the
        // types 1, 2, 1.
        return items.get(position).title == null ? VIEW_AD : VIEW_ITEM;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void resetListData() {
        // Clears the same list object the constructor received, so the caller's list is emptied
        // too.
        this.items.clear();
        notifyDataSetChanged();
    }

    /**
     * Adds the posts, with an ad row after every Nth post (N from AdsPref for the channel view type)
     * while native list ads are on.
     */
    public void insertDataWithNativeAd(List<Post> itemsToInsert) {
        // Appends after whatever is already held instead of replacing it, so reloading without
        // resetListData first shows each post twice.
        items.addAll(AdapterChannel.withNativeAdRows(sharedPref, adsPref, itemsToInsert));
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.onItemClickListener = mItemClickListener;
    }

    public void setOnItemOverflowClickListener(final OnItemOverflowClickListener mItemOverflowClickListener) {
        this.onItemOverflowClickListener = mItemOverflowClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, Post obj, int position);
    }

    public interface OnItemOverflowClickListener {
        void onItemOverflowClick(View view, Post obj, int position);
    }

    /**
     * Holds the card views looked up once per inflated row; RecyclerView reuses the holder when it
     * recycles that row.
     */
    public static class OriginalViewHolder extends RecyclerView.ViewHolder {
        public TextView postTitle, dateTime;
        public ImageButton overflow;
        public View lytParent;

        public OriginalViewHolder(View v) {
            super(v);
            postTitle = v.findViewById(R.id.post_title);
            dateTime = v.findViewById(R.id.date_time);
            overflow = v.findViewById(R.id.overflow);
            lytParent = v.findViewById(R.id.lyt_parent);
        }
    }
}
