/*
 * Shows the label categories stored in the local SQLite table as a one-, two- or three-column list
 * and opens a different screen for each tapped item. onCreateView picks the layout manager,
 * padding and shimmer placeholder from the same saved view type, then starts
 * loadLabelFromDatabase. That method waits 1000 ms, reads the table, fills the adapter and
 * attaches the click handler. swipeProgress switches between the shimmer placeholder and the list,
 * and showNoItemView switches between the list and an empty message. A swipe and refreshList both
 * clear the adapter, show the shimmer and reload through the same delayed path.
 */
package com.app.bloggerstreamapp.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.bloggerstreamapp.R;
import com.app.bloggerstreamapp.activities.ActivityCategoryDetail;
import com.app.bloggerstreamapp.activities.ActivityTV;
import com.app.bloggerstreamapp.activities.ActivityWebView;
import com.app.bloggerstreamapp.activities.MainActivity;
import com.app.bloggerstreamapp.adapters.AdapterCategory;
import com.app.bloggerstreamapp.database.prefs.SharedPref;
import com.app.bloggerstreamapp.database.sqlite.DbLabel;
import com.app.bloggerstreamapp.models.Category;
import com.facebook.shimmer.ShimmerFrameLayout;

import java.util.ArrayList;
import java.util.List;

public class FragmentCategory extends Fragment {

    private static final String TAG = "FragmentCategory";

    DbLabel db;
    private View root_view;
    private Activity activity;
    private RecyclerView recyclerView;
    private AdapterCategory adapterLabel;
    private SwipeRefreshLayout swipeRefreshLayout = null;
    private ShimmerFrameLayout lyt_shimmer;
    SharedPref sharedPref;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is kept as an Activity and later cast to MainActivity for the ad calls, so
        // item taps need the host to be a MainActivity or the cast throws.
        activity = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root_view = inflater.inflate(R.layout.fragment_category, container, false);
        sharedPref = new SharedPref(activity);
        db = new DbLabel(activity);
        recyclerView = root_view.findViewById(R.id.recycler_view);
        lyt_shimmer = root_view.findViewById(R.id.shimmer_view_container);
        swipeRefreshLayout = root_view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.color_light_primary);

        // grid list layout
        if (sharedPref.getCategoryViewType() == 0) { // grid 1
            // View type 0 gives one column, 1 gives two and 2 gives three; the same type later
            // picks the padding and the shimmer layout.
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        } else if (sharedPref.getCategoryViewType() == 1) { // grid 2
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        } else if (sharedPref.getCategoryViewType() == 2) { // grid 3
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
        }

        // set padding recyclerview
        int dimen = getResources().getDimensionPixelOffset(R.dimen.recycler_view_padding);
        if (sharedPref.getCategoryViewType() == 0) {
            // Only the single-column list drops the left and right padding; every other type keeps
            // padding on all four sides.
            recyclerView.setPadding(0, dimen, 0, dimen); // left, up, right, bottom
        } else {
            recyclerView.setPadding(dimen, dimen, dimen, dimen); // left, up, right, bottom
        }

        // set data and list adapter
        adapterLabel = new AdapterCategory(activity, new ArrayList<>());
        // The adapter starts with an empty list; rows arrive only when the delayed load below
        // runs.
        recyclerView.setAdapter(adapterLabel);

        loadLabelFromDatabase();

        swipeRefreshLayout.setOnRefreshListener(() -> {
            adapterLabel.resetListData();
            swipeProgress(true);
            // This delay adds to the load's own 1000 ms, so after a swipe the table is read about
            // 2 seconds later.
            new Handler().postDelayed(() -> loadLabelFromDatabase(), 1000);
        });

        // The ViewStub can be inflated only once, because inflating replaces the stub with its
        // layout; this is its single inflation.
        initShimmerLayout();

        return root_view;
    }

    public void loadLabelFromDatabase() {
        // Handler() binds to the calling thread's Looper, so when called from the fragment the
        // body, database read included, runs on the UI thread after 1000 ms.
        new Handler().postDelayed(() -> {
            swipeProgress(false);
            // Rows are read with the fixed key "label" and passed whole to setListData.
            List<Category> items = db.getAllCategory("label");
            adapterLabel.setListData(items);
            // An empty result swaps the list for the no-item message; any other hides that message.
            if (items.size() == 0) {
                showNoItemView(true);
            } else {
                showNoItemView(false);
            }

            // Taps are checked in order: a type of tv in any letter case opens the TV screen,
            // otherwise a non-empty url opens the web view, otherwise the term opens the category
            // detail screen. For example, type "TV" with a url set still goes to the TV screen.
            // Whichever screen opens, the host then shows an interstitial and drops its banner.
            adapterLabel.setOnItemClickListener((view, obj, position) -> {

                // Verificar tipo de catálogo
                if (obj.type != null && obj.type.equalsIgnoreCase("tv")) {
                    // Abrir ActivityTV
                    Intent intent = new Intent(activity, ActivityTV.class);
                    intent.putExtra("title", obj.term);
                    startActivity(intent);
                }
                else if (obj.url != null && !obj.url.isEmpty()) {
                    // Abrir URL
                    Intent intent = new Intent(activity, ActivityWebView.class);
                    intent.putExtra("title", obj.term);
                    intent.putExtra("url", obj.url);
                    startActivity(intent);
                }
                else {
                    // Comportamiento normal (Blogger)
                    Intent intent = new Intent(activity, ActivityCategoryDetail.class);
                    intent.putExtra("key.EXTRA_OBJC", obj.term);
                    startActivity(intent);
                }

                ((MainActivity) activity).showInterstitialAd();
                ((MainActivity) activity).destroyBannerAd();
            });

        }, 1000);
    }

    private void showNoItemView(boolean show) {
        // The message text is set on every call, whether the view is being shown or hidden.
        View lyt_no_item = root_view.findViewById(R.id.lyt_no_item);
        ((TextView) root_view.findViewById(R.id.no_item_message)).setText(R.string.no_category_found);
        if (show) {
            recyclerView.setVisibility(View.GONE);
            lyt_no_item.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            lyt_no_item.setVisibility(View.GONE);
        }
    }

    /**
     * Hiding happens at once, but showing is posted to the refresh layout's queue so it runs after
     * the current pass, when that layout is in place.
     */
    private void swipeProgress(final boolean show) {
        if (!show) {
            swipeRefreshLayout.setRefreshing(show);
            recyclerView.setVisibility(View.VISIBLE);
            lyt_shimmer.setVisibility(View.GONE);
            lyt_shimmer.stopShimmer();
            return;
        }
        swipeRefreshLayout.post(() -> {
            swipeRefreshLayout.setRefreshing(show);
            recyclerView.setVisibility(View.GONE);
            lyt_shimmer.setVisibility(View.VISIBLE);
            lyt_shimmer.startShimmer();
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The shimmer keeps animating until stopped, so it is stopped here.
        lyt_shimmer.stopShimmer();
    }

    private void initShimmerLayout() {
        ViewStub stub;
        stub = root_view.findViewById(R.id.lytShimmerView);

        // Types 0 and 1 get their own placeholders; any other value, 2 included, uses the
        // three-column one.
        if (sharedPref.getCategoryViewType() == 0) {
            stub.setLayoutResource(R.layout.shimmer_category_list);
        } else if (sharedPref.getCategoryViewType() == 1) {
            stub.setLayoutResource(R.layout.shimmer_category_grid2);
        } else {
            stub.setLayoutResource(R.layout.shimmer_category_grid3);
        }
        stub.inflate();
    }

    /**
     * Public entry for the host to reload the list; the adapter is checked because it exists only
     * once onCreateView has run.
     */
    public void refreshList() {
        if (adapterLabel != null) {
            adapterLabel.resetListData();
        }
        // The list is cleared and the shimmer shown at once; as with a swipe, the reload starts
        // after 1000 ms plus the load's own 1000 ms.
        swipeProgress(true);

        // Recargar datos
        new Handler().postDelayed(() -> {
            loadLabelFromDatabase(); // Recarga desde SQLite actualizada
        }, 1000);
    }
}
