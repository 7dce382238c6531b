/*
 * Loads the TV channel JSON through Retrofit, sorts the categories by their orden value and shows
 * one tab per category plus a final favorites tab over a single RecyclerView. allChannels is the
 * flat list of every category's channels in sorted order; it feeds the favorites tab and goes
 * whole to ActivityTVPlayer. Tab selection, a favorite toggle on the favorites tab and the
 * player's return all redraw through showSelectedTab. currentUrl holds the last channel opened or
 * reported back, whose name becomes the toolbar subtitle.
 */
package com.app.bloggerstreamapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.bloggerstreamapp.R;
import com.app.bloggerstreamapp.adapters.AdapterTVChannels;
import com.app.bloggerstreamapp.callbacks.CallbackTV;
import com.app.bloggerstreamapp.database.prefs.SharedPref;
import com.app.bloggerstreamapp.models.CategoryTV;
import com.app.bloggerstreamapp.models.ChannelTV;
import com.app.bloggerstreamapp.rests.RestAdapter;
import com.app.bloggerstreamapp.rests.TVService;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * TV channels from a JSON file on Drive: one tab per category (ordered by orden) and a last
 * "Favoritos" tab. A tap opens ActivityTVPlayer with every channel and the tapped URL.
 */
public class ActivityTV extends AppCompatActivity {

    private static final String TV_FILE_ID = "YOUR_TV_DRIVE_FILE_ID";

    private Toolbar toolbar;
    private TabLayout tabLayout;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView txtNoItem;

    private AdapterTVChannels adapter;
    private SharedPref sharedPref;

    private List<CategoryTV> categories = new ArrayList<>();
    /**
     * Typed as ArrayList rather than List so that the whole list can be passed as a single intent
     * extra.
     */
    private final ArrayList<ChannelTV> allChannels = new ArrayList<>();
    /**
     * Replaced, not changed in place, on each redraw; the adapter receives the new list each time.
     */
    private List<ChannelTV> shownChannels = new ArrayList<>();
    private String currentUrl;

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches the started state.
     */
    private final ActivityResultLauncher<Intent> playerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onPlayerResult);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv);

        sharedPref = new SharedPref(this);

        toolbar = findViewById(R.id.toolbar);
        // Without the extra (bottom navigation of ActivityMovies) the layout's title stays.
        String title = getIntent().getStringExtra("title");
        if (title != null) toolbar.setTitle(title);
        toolbar.setNavigationOnClickListener(v -> finish());

        tabLayout = findViewById(R.id.tab_layout);
        recyclerView = findViewById(R.id.recycler_view);
        progressBar = findViewById(R.id.progressBar);
        txtNoItem = findViewById(R.id.no_item_message);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // A tap on a row calls openPlayer with that channel.
        adapter = new AdapterTVChannels(this, shownChannels, this::openPlayer);
        // On the favorites tab, an unstarred channel leaves the list at once.
        adapter.setOnFavoriteClickListener((channel, position) -> {
            if (isFavoritesTab()) showSelectedTab();
        });
        recyclerView.setAdapter(adapter);

        // Only a change of selection redraws; tapping the tab that is already selected does
        // nothing.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showSelectedTab();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        loadChannels();
    }

    private static TVService createService() {
        // The base URL comes from the drive.url system property when it is set, otherwise the
        // default is used.
        return RestAdapter.createRetrofit(System.getProperty("drive.url", "https://drive.google.com/")).create(TVService.class);
    }

    private void loadChannels() {
        progressBar.setVisibility(View.VISIBLE);
        txtNoItem.setVisibility(View.GONE);

        // "download" and the file id are the two request arguments; the reply is parsed into
        // CallbackTV.
        createService().getTVJson("download", TV_FILE_ID).enqueue(new Callback<CallbackTV>() {
            @Override
            public void onResponse(Call<CallbackTV> call, Response<CallbackTV> response) {
                // The spinner is hidden whatever the outcome.
                progressBar.setVisibility(View.GONE);
                // A reply without a body or without categorias_tv counts as a failure.
                if (response.isSuccessful() && response.body() != null && response.body().categorias_tv != null) {
                    showCategories(response.body().categorias_tv);
                } else {
                    showFailed();
                }
            }

            @Override
            public void onFailure(Call<CallbackTV> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                showFailed();
            }
        });
    }

    private void showCategories(List<CategoryTV> list) {
        categories = new ArrayList<>(list);
        // The list is copied so that sorting does not reorder the caller's list. Collections.sort
        // is stable: for orden values 2, 1, 1 the tabs follow 1, 1, 2, and the two 1s keep their
        // JSON order.
        Collections.sort(categories, (a, b) -> Integer.compare(a.orden, b.orden));

        allChannels.clear();
        for (CategoryTV category : categories) {
            // Categories whose canales is null add nothing to the flat list.
            if (category.canales != null) allChannels.addAll(category.canales);
        }

        // Adding the first tab selects it, which fills the list through the tab listener.
        for (CategoryTV category : categories) {
            tabLayout.addTab(tabLayout.newTab().setText(category.nombre));
        }
        // The favorites tab index equals categories.size(): with three categories they take tabs 0
        // to 2 and favorites is tab 3.
        tabLayout.addTab(tabLayout.newTab().setText("Favoritos"));
    }

    /**
     * The favorites tab is the one after the last category.
     */
    private boolean isFavoritesTab() {
        return tabLayout.getSelectedTabPosition() == categories.size();
    }

    private void showSelectedTab() {
        int position = tabLayout.getSelectedTabPosition();
        // The position is -1 while no tab exists, which is the case before the JSON has arrived.
        if (position < 0) return;

        List<ChannelTV> channels;
        if (isFavoritesTab()) {
            channels = favoriteChannels();
        } else {
            CategoryTV category = categories.get(position);
            // A category with null canales shows an empty list.
            channels = category.canales != null ? category.canales : new ArrayList<>();
        }
        shownChannels = channels;
        adapter.updateChannels(shownChannels);

        // The empty message appears only for the favorites tab; an empty category just shows an
        // empty list.
        boolean noFavorites = isFavoritesTab() && channels.isEmpty();
        // The text is set only when the message is shown, because the same view also carries the
        // failure message.
        if (noFavorites) txtNoItem.setText(R.string.no_favorite_found);
        txtNoItem.setVisibility(noFavorites ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(noFavorites ? View.GONE : View.VISIBLE);
    }

    /**
     * Favorites are kept by URL, so a channel listed in several categories appears once.
     */
    private List<ChannelTV> favoriteChannels() {
        // The list is rebuilt from SharedPref on every call, so stars changed in the player or in
        // the list show up at once.
        Set<String> favUrls = sharedPref.getTVFavorites();
        Set<String> added = new HashSet<>();
        List<ChannelTV> favorites = new ArrayList<>();
        for (ChannelTV channel : allChannels) {
            // added.add is false for a URL already taken, so the first channel in allChannels
            // order wins; channels without a URL never appear.
            if (channel.url != null && favUrls.contains(channel.url) && added.add(channel.url)) {
                favorites.add(channel);
            }
        }
        return favorites;
    }

    private void showFailed() {
        // The failure reuses the no-item text view and hides the list.
        txtNoItem.setText(R.string.failed_text);
        txtNoItem.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    private void openPlayer(ChannelTV channel) {
        // Remembered before launch, so that the subtitle still has a channel if the player returns
        // no data.
        currentUrl = channel.url;
        Intent intent = new Intent(this, ActivityTVPlayer.class);
        // Every channel is passed, not only those of the selected tab.
        intent.putExtra(ActivityTVPlayer.EXTRA_CHANNELS, allChannels);
        intent.putExtra(ActivityTVPlayer.EXTRA_CURRENT_URL, channel.url);
        playerLauncher.launch(intent);
    }

    /**
     * The player returns the channel it was showing last: its name becomes the toolbar subtitle.
     * The shown list is rebound because favorites may have changed in the player.
     */
    private void onPlayerResult(ActivityResult result) {
        // A cancelled result, or one without data, keeps the URL stored when the player was
        // opened.
        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
            String url = result.getData().getStringExtra(ActivityTVPlayer.EXTRA_CURRENT_URL);
            if (url != null) currentUrl = url;
        }
        for (ChannelTV channel : allChannels) {
            // The first channel with a matching URL gives the subtitle; when none matches, the
            // subtitle is left unchanged.
            if (currentUrl != null && currentUrl.equals(channel.url)) {
                toolbar.setSubtitle(channel.nombre);
                break;
            }
        }
        showSelectedTab();
    }
}
