/*
 * Binds a list of categories to rows or grid cards, loads each category's image with Glide and
 * passes taps to a listener set from outside. The layout comes from the category view type saved
 * in SharedPref, which is read again for every position. All rows therefore share one type, and a
 * change to the setting shows only after the views are rebound. The list is held by reference, so
 * resetListData empties the caller's list as well.
 */
package com.app.bloggerstreamapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.bloggerstreamapp.R;
import com.app.bloggerstreamapp.database.prefs.SharedPref;
import com.app.bloggerstreamapp.models.Category;
import com.bumptech.glide.Glide;

import java.util.List;

/**
 * Lists label categories as rows (category view type 0) or as grid cards (any other type).
 */
public class AdapterCategory extends RecyclerView.Adapter<AdapterCategory.ViewHolder> {

    private final int VIEW_LIST = 0;
    private final int VIEW_GRID = 1;

    private List<Category> items;
    private Context context;
    SharedPref sharedPref;
    private OnItemClickListener onItemClickListener;

    public AdapterCategory(Context context, List<Category> items) {
        this.context = context;
        this.items = items;
        sharedPref = new SharedPref(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == VIEW_LIST ? R.layout.item_category_list : R.layout.item_category_grid;
        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Category category = items.get(position);
        holder.categoryName.setText(category.term);

        if (category.image != null && !category.image.isEmpty()) {
            // The application context keeps the image load from depending on the hosting screen's
            // lifecycle.
            Glide.with(context.getApplicationContext())
                    .load(category.image)
                    .placeholder(R.drawable.bg_button_transparent)
                    .error(R.drawable.bg_button_transparent)
                    .into(holder.imgCategory);
        } else {
            // A missing or empty image still sets the plain background, so a recycled holder never
            // keeps the previous category's picture.
            holder.imgCategory.setImageResource(R.drawable.bg_button_transparent);
        }

        holder.lytParent.setOnClickListener(view -> {
            if (onItemClickListener != null) {
                // The position is read at tap time and is -1 (NO_POSITION) if the row was removed
                // before the tap was handled.
                onItemClickListener.onItemClick(view, category, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Because this reads the saved setting on each call, every position gets the same type
        // until the setting changes.
        return sharedPref.getCategoryViewType() == 0 ? VIEW_LIST : VIEW_GRID;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setListData(List<Category> items) {
        // Keeps the given list itself, not a copy, so the caller's later edits show up once the
        // views are notified again.
        this.items = items;
        notifyDataSetChanged();
    }

    public void resetListData() {
        this.items.clear();
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.onItemClickListener = mItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, Category obj, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView categoryName;
        public ImageView imgCategory;
        public View lytParent;

        public ViewHolder(View v) {
            super(v);
            categoryName = v.findViewById(R.id.category_name);
            imgCategory = v.findViewById(R.id.img_category);
            lytParent = v.findViewById(R.id.lyt_parent);
        }
    }
}
