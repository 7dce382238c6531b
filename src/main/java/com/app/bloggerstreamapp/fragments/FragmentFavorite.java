/*
 * Shows the saved favorite posts in a grid whose column count comes from a stored preference.
 * onAttach keeps the host activity, and onCreateView builds the list and its adapter. Every
 * onResume reloads all rows from the favorites database through displayData. displayData refills
 * the adapter, toggles the empty-state layout and wires the click handlers. An item click opens
 * the detail screen and calls ad methods on the host; the overflow button opens a bottom sheet
 * whose callback reloads the list.
 */
package com.app.bloggerstreamapp.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.app.bloggerstreamapp.R;
import com.app.bloggerstreamapp.activities.ActivityChannelDetail;
import com.app.bloggerstreamapp.activities.MainActivity;
import com.app.bloggerstreamapp.adapters.AdapterFavorite;
import com.app.bloggerstreamapp.database.prefs.SharedPref;
import com.app.bloggerstreamapp.database.sqlite.DbFavorite;
import com.app.bloggerstreamapp.models.Post;
import com.app.bloggerstreamapp.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class FragmentFavorite extends Fragment {

    private View rootView;
    List<Post> posts = new ArrayList<>();
    private AdapterFavorite adapterFavorite;
    /**
     * Set in onAttach by casting the context, so the fragment must be attached to an Activity;
     * onCreateView and the click listeners depend on it.
     */
    private Activity activity;
    LinearLayout lytNoFavorite;
    DbFavorite dbFavorite;
    SharedPref sharedPref;
    Tools tools;
    RecyclerView recyclerView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_favorite, container, false);

        sharedPref = new SharedPref(activity);
        dbFavorite = new DbFavorite(activity);
        tools = new Tools(activity);

        recyclerView = rootView.findViewById(R.id.recycler_view);
        lytNoFavorite = rootView.findViewById(R.id.lyt_no_favorite);
        // View types 0, 1 and 2 give 1, 2 and 3 vertical columns.
        if (sharedPref.getChannelViewType() == 0) {
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        } else if (sharedPref.getChannelViewType() == 1) {
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        } else if (sharedPref.getChannelViewType() == 2) {
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
        }

        int finalPadding = getResources().getDimensionPixelOffset(R.dimen.recycler_view_padding);

        // The single-column layout gets only top and bottom padding, while multi-column layouts
        // are padded on all four sides.
        if (sharedPref.getChannelViewType() == 0) {
            recyclerView.setPadding(0, finalPadding, 0, finalPadding);
        } else {
            recyclerView.setPadding(finalPadding, finalPadding, finalPadding, finalPadding);
        }

        // The adapter holds the posts list, which starts empty; rows arrive only when onResume
        // calls displayData.
        adapterFavorite = new AdapterFavorite(activity, recyclerView, posts);
        recyclerView.setAdapter(adapterFavorite);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so the list reflects the database each time the fragment
        // returns to the foreground.
        displayData(dbFavorite.getAllData());
    }

    public void displayData(List<Post> favorites) {
        // Copying into a fresh list turns a null or empty result into an empty list, so the
        // adapter and the empty-state check never see null.
        List<Post> items = new ArrayList<>();
        if (favorites != null && favorites.size() > 0) {
            items.addAll(favorites);
        }
        adapterFavorite.resetListData();
        adapterFavorite.insertDataWithNativeAd(items);
        showNoItemView(items.size() == 0);

        // on item list clicked
        adapterFavorite.setOnItemClickListener((v, obj, position) -> {
            Intent intent = new Intent(activity, ActivityChannelDetail.class);
            intent.putExtra("key.EXTRA_OBJC", obj);
            startActivity(intent);

            // Records the opened post id, then asks the host for ad actions; the host must be
            // MainActivity or these casts throw ClassCastException.
            sharedPref.savePostId(obj.id);
            ((MainActivity) activity).showInterstitialAd();
            ((MainActivity) activity).destroyBannerAd();
        });

        // The bottom sheet gets refreshData as its callback, so the list reloads from the database
        // after an action there.
        adapterFavorite.setOnItemOverflowClickListener((v, obj, position) ->
                tools.showBottomSheetDialog(activity, activity.findViewById(R.id.parent_view), obj, true, this::refreshData));
    }

    private void showNoItemView(boolean show) {
        TextView textView = rootView.findViewById(R.id.no_item_message);
        textView.setText(R.string.no_favorite_found);
        if (show) {
            lytNoFavorite.setVisibility(View.VISIBLE);
        } else {
            lytNoFavorite.setVisibility(View.GONE);
        }
    }

    public void refreshData() {
        adapterFavorite.resetListData();
        displayData(dbFavorite.getAllData());
    }

}
