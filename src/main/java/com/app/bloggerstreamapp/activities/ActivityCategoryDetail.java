package com.app.bloggerstreamapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.bloggerstreamapp.R;
import com.app.bloggerstreamapp.adapters.AdapterChannel;
import com.app.bloggerstreamapp.callbacks.CallbackPost;
import com.app.bloggerstreamapp.database.prefs.AdsPref;
import com.app.bloggerstreamapp.database.prefs.SharedPref;
import com.app.bloggerstreamapp.models.Post;
import com.app.bloggerstreamapp.rests.RestAdapter;
import com.app.bloggerstreamapp.utils.AdsManager;
import com.app.bloggerstreamapp.utils.RateAppDialog;
import com.app.bloggerstreamapp.utils.SpaceItemDecoration;
import com.app.bloggerstreamapp.utils.Tools;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityCategoryDetail extends AppCompatActivity {

    private static final String TAG = "ActivityCategoryDetail";
    private RecyclerView recyclerView;
    private AdapterChannel adapterChannel;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ShimmerFrameLayout lytShimmer;
    /**
     * Call of the page-by-page path; kept so onDestroy and a full refresh can cancel it before a
     * newer request starts.
     */
    private Call<CallbackPost> callbackCall = null;
    AdsPref adsPref;
    AdsManager adsManager;
    CoordinatorLayout parentView;
    OnBackPressedDispatcher onBackPressedDispatcher;
    Tools tools;
    String category;
    CoordinatorLayout lytParent;

    /**
     * Created during construction on the main thread, so it is bound to the main looper and the
     * auto-refresh runnable touches views there.
     */
    private Handler autoRefreshHandler = new Handler();
    private Runnable autoRefreshRunnable;

    /**
     * Pages gathered by a full refresh, held apart from the adapter until the walk ends, so the
     * visible list does not change mid-walk; cleared at the start and again after display.
     */
    private List<Post> todosLosEventos = new ArrayList<>();
    /**
     * True from iniciarRefreshCompleto until mostrarTodosLosEventos, or until a failure with
     * nothing gathered; while set, swipes, menu refreshes and load-more are ignored, and late
     * refresh responses after it drops are discarded.
     */
    private boolean refreshEnProgreso = false;
    private Call<CallbackPost> refreshCall = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.getTheme(this);
        setContentView(R.layout.activity_category_detail);

        // Must come first: every step below, including the layout choice and the token reset,
        // reads these prefs.
        sharedPref = new SharedPref(this);
        adsPref = new AdsPref(this);
        tools = new Tools(this);
        adsManager = new AdsManager(this);
        adsManager.loadBannerAd(adsPref.getIsBannerCategoryDetails());
        adsManager.loadInterstitialAd(adsPref.getIsInterstitialChannelList(), adsPref.getInterstitialAdInterval());
        Tools.setNavigation(this);

        // Clearing the token makes the first requestAction treat the load as page one, showing the
        // shimmer rather than the footer loader and asking without a page token.
        sharedPref.resetCategoryDetailToken();
        category = getIntent().getStringExtra("key.EXTRA_OBJC");
        lytParent = findViewById(R.id.coordinatorLayout);
        parentView = findViewById(R.id.parent_view);
        recyclerView = findViewById(R.id.recycler_view);
        lytShimmer = findViewById(R.id.shimmer_view_container);

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.color_light_primary);

        // The stored view type maps to the column count: 0 gives one column, 1 gives two and 2
        // gives three.
        if (sharedPref.getChannelViewType() == 0) {
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        } else if (sharedPref.getChannelViewType() == 1) {
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        } else if (sharedPref.getChannelViewType() == 2) {
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
        }

        int recyclerPadding = this.getResources().getDimensionPixelOffset(R.dimen.recycler_view_padding);
        // A single column only gets top and bottom padding, while grids are padded on all four
        // sides so the outer columns keep a gap.
        if (sharedPref.getChannelViewType() == 0) {
            recyclerView.setPadding(0, recyclerPadding, 0, recyclerPadding);
        } else {
            recyclerView.setPadding(recyclerPadding, recyclerPadding, recyclerPadding, recyclerPadding);
        }

        // The adapter receives this same items list object, and the isEmpty checks in
        // displayApiResult and mostrarTodosLosEventos read it to decide on the no-item view.
        adapterChannel = new AdapterChannel(this, recyclerView, items);
        recyclerView.setAdapter(adapterChannel);

        float scale = getResources().getDisplayMetrics().density;
        // Converts 8 dp to pixels, for example at density 2.0 that is 16 px between items.
        int dpAsPixels = (int) (8 * scale);
        recyclerView.addItemDecoration(new SpaceItemDecoration(dpAsPixels));

        // ===== CLICK EN EVENTO =====
        adapterChannel.setOnItemClickListener((v, obj, pos) -> {
            // The clicked post goes to the detail screen, its id is saved, and the interstitial is
            // shown before the banner is torn down.
            Intent intent = new Intent(getApplicationContext(), ActivityChannelDetail.class);
            intent.putExtra("key.EXTRA_OBJC", obj);
            startActivity(intent);
            sharedPref.savePostId(obj.id);
            adsManager.showInterstitialAd();
            adsManager.destroyBannerAd();
        });

        adapterChannel.setOnLoadMoreListener(current_page -> {
            // Paging now would add a page that the full refresh then replaces, so it is skipped.
            if (refreshEnProgreso) {
                adapterChannel.setLoaded();
                return;
            }
            // A stored token means more pages exist; once the last page resets it to null, the
            // footer loader is just cleared and no request is made.
            if (sharedPref.getCategoryDetailToken() != null) {
                requestAction();
            } else {
                adapterChannel.setLoaded();
            }
        });

        // ✅ Pull-to-refresh
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // A swipe during a walk starts nothing new; the indicator is already on from
            // swipeProgress(true).
            if (!refreshEnProgreso) {
                iniciarRefreshCompleto();
            }
        });

        // The token was reset above, so this first call takes the shimmer path.
        requestAction();
        setupToolbar();
        initShimmerLayout();
        handleOnBackPressed();
        new RateAppDialog(this).showDialogIfNeeded();
    }

    public void handleOnBackPressed() {
        onBackPressedDispatcher = getOnBackPressedDispatcher();
        // Finishing and then destroying the banner; the toolbar Up button also routes here through
        // onBackPressedDispatcher.
        onBackPressedDispatcher.addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
                adsManager.destroyBannerAd();
            }
        });
    }

    List<Post> items = new ArrayList<>();

    /**
     * With no token the load counts as a first page and shows the swipe indicator and shimmer;
     * otherwise the adapter's footer loader shows, and the request follows 100 ms later on the
     * main looper.
     */
    private void requestAction() {
        showFailedView(false, "");
        showNoItemView(false);
        if (sharedPref.getCategoryDetailToken() == null) {
            swipeProgress(true);
        } else {
            adapterChannel.setLoading();
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            requestPostAPI();
        }, 100);
    }

    private void requestPostAPI() {
        // Runs from delayed handlers, so the screen may already be gone.
        if (isDestroyed()) return;
        // usar lista de keys
        List<String> apiKeys = Arrays.asList(sharedPref.getAPIKey().replace(", ", ",").split(","));
        final int maxIndex = apiKeys.size() - 1;   // último elemento
        String currentApiKey;
        // The key list is split on commas after ", " becomes ",", so "a, b" yields [a, b] and
        // maxIndex 1; a stored position beyond it, such as 5, falls back to key 0 and saves 0.
        if (sharedPref.getApiKeyPosition() > maxIndex) {
            currentApiKey = apiKeys.get(0);
            sharedPref.updateApiKeyPosition(0);
        } else {
            currentApiKey = apiKeys.get(sharedPref.getApiKeyPosition());
        }
        // A null token asks for the first page, otherwise the page after the last one shown.
        callbackCall = RestAdapter.createApiPosts(sharedPref.getBloggerId()).getCategoryDetail(category, "published", currentApiKey, sharedPref.getCategoryDetailToken());
        callbackCall.enqueue(new Callback<CallbackPost>() {
            @Override
            public void onResponse(Call<CallbackPost> call, Response<CallbackPost> response) {
                CallbackPost resp = response.body();
                if (resp != null) {
                    displayApiResult(resp.items);
                    // Storing the next token lets load-more continue; a null token ends paging
                    // through the check in the load-more listener.
                    String pageToken = resp.nextPageToken;
                    if (pageToken != null) {
                        sharedPref.updateCategoryDetailToken(pageToken);
                    } else {
                        sharedPref.resetCategoryDetailToken();
                    }
                    // Any successful reply clears the retry count shared with the refresh path.
                    sharedPref.updateRetryToken(0);
                } else {
                    // A null body turns into a retry with the next key, wrapping after maxIndex
                    // (with three keys: 0, 1, 2, 0, ...), 100 ms later. The attempt count lives in
                    // prefs, goes back to 0 on success, and after 10 tries the failure view is shown
                    // and the count goes back to 0.
                    if (sharedPref.getRetryToken() < 10) {
                        if (sharedPref.getApiKeyPosition() >= maxIndex) {
                            sharedPref.updateApiKeyPosition(0);
                        } else {
                            sharedPref.updateApiKeyPosition(sharedPref.getApiKeyPosition() + 1);
                        }
                        new Handler().postDelayed(() -> requestPostAPI(), 100);
                        sharedPref.updateRetryToken(sharedPref.getRetryToken() + 1);
                    } else {
                        onFailRequest();
                        sharedPref.updateRetryToken(0);
                    }
                }
            }

            @Override
            public void onFailure(Call<CallbackPost> call, Throwable t) {
                Log.e(TAG, "onFailure: " + t.getMessage());
                // Calls cancelled by onDestroy or by a full refresh end here and stay silent.
                if (!call.isCanceled()) onFailRequest();
            }

        });
    }

    /**
     * Appends the page, letting the adapter mix in native ads, then drops events the adapter
     * judges expired before hiding the progress.
     */
    private void displayApiResult(final List<Post> posts) {
        adapterChannel.insertDataWithNativeAd(posts);
        adapterChannel.removerEventosExpirados();
        swipeProgress(false);
        // The no-item view shows once the list is empty, not for an empty further page.
        if (items.isEmpty()) showNoItemView(true);
    }

    /**
     * Clearing the footer loader lets a later scroll trigger load-more again; the failure view
     * also hides the list.
     */
    private void onFailRequest() {
        adapterChannel.setLoaded();
        swipeProgress(false);
        showFailedView(true, getString(R.string.failed_text));
    }

    /**
     * The message is set even when hiding, and the retry button is rebound on each call; a retry
     * goes through requestAction, so it continues from whatever token is stored.
     */
    private void showFailedView(boolean show, String message) {
        View lyt_failed = findViewById(R.id.lyt_failed);
        ((TextView) findViewById(R.id.failed_message)).setText(message);
        if (show) {
            recyclerView.setVisibility(View.GONE);
            lyt_failed.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            lyt_failed.setVisibility(View.GONE);
        }
        findViewById(R.id.failed_retry).setOnClickListener(v -> requestAction());
    }

    private void showNoItemView(boolean show) {
        View lyt_no_item = findViewById(R.id.lyt_no_item);
        ((TextView) findViewById(R.id.no_item_message)).setText(R.string.no_category_found);
        if (show) {
            lyt_no_item.setVisibility(View.VISIBLE);
        } else {
            lyt_no_item.setVisibility(View.GONE);
        }
    }

    /**
     * Hiding happens at once, but showing is posted to the refresh layout's queue, so it runs
     * after the view is attached and laid out, as onCreate calls it early.
     */
    private void swipeProgress(final boolean show) {
        if (!show) {
            swipeRefreshLayout.setRefreshing(show);
            lytShimmer.setVisibility(View.GONE);
            lytShimmer.stopShimmer();
            return;
        }
        swipeRefreshLayout.post(() -> {
            swipeRefreshLayout.setRefreshing(show);
            lytShimmer.setVisibility(View.VISIBLE);
            lytShimmer.startShimmer();
        });
    }

    public void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        Tools.setupToolbar(this, toolbar, category, true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The banner is resumed before logos reload, so returning from a detail screen refreshes
        // both.
        adsManager.resumeBannerAd(adsPref.getIsBannerCategoryDetails());
        if (adapterChannel != null && recyclerView != null) {
            adapterChannel.recargarLogos(recyclerView);
        }

        // Auto-refresh cada 60 segundos (SIN consumir la API de Blogger)
        // Solo repinta la UI para actualizar tiempos y remover expirados
        autoRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                if (adapterChannel != null) {
                    Log.d("AUTO_REFRESH", "🔄 Repintando eventos (sin consumir API Blogger) - " + new Date().toString());
                    adapterChannel.removerEventosExpirados();
                    adapterChannel.notifyDataSetChanged();
                }
                autoRefreshHandler.postDelayed(this, 60000);
            }
        };
        autoRefreshHandler.postDelayed(autoRefreshRunnable, 60000);
        Log.d("AUTO_REFRESH", "✅ Auto-refresh iniciado en Categoría (modo sin API)");
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Detener auto-refresh
        if (autoRefreshHandler != null && autoRefreshRunnable != null) {
            autoRefreshHandler.removeCallbacks(autoRefreshRunnable);
            Log.d("AUTO_REFRESH", "⏸️ Auto-refresh pausado");
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling both calls makes their onFailure see isCanceled and return, so no view is
        // touched after destruction.
        if (callbackCall != null && callbackCall.isExecuted()) {
            callbackCall.cancel();
        }
        if (refreshCall != null && refreshCall.isExecuted()) {
            refreshCall.cancel();
        }
        lytShimmer.stopShimmer();
        adsManager.destroyBannerAd();

        // 🔄 detener refresh automático al salir
        if (autoRefreshHandler != null && autoRefreshRunnable != null) {
            autoRefreshHandler.removeCallbacks(autoRefreshRunnable);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_category_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Going through the dispatcher reuses the back callback, so Up also destroys the
            // banner.
            onBackPressedDispatcher.onBackPressed();
            return true;
        }
        if (id == R.id.action_search) {
            startActivity(new Intent(getApplicationContext(), ActivitySearch.class));
            adsManager.destroyBannerAd();
            return true;
        }
        if (id == R.id.action_refresh) {
            // The same entry point as pull-to-refresh, with a Snackbar added.
            refreshList();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void refreshList() {
        if (!refreshEnProgreso) {
            iniciarRefreshCompleto();
        }
        // The Snackbar appears even when a walk is already running and no new one starts.
        Snackbar.make(parentView, "Actualizando eventos...", Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Cancels any paging or earlier refresh call first; their onFailure sees isCanceled and stays
     * quiet. The flag is set before the first page so swipes, menu taps and load-more during
     * the walk are ignored.
     */
    private void iniciarRefreshCompleto() {
        if (callbackCall != null && callbackCall.isExecuted()) {
            callbackCall.cancel();
        }
        if (refreshCall != null && refreshCall.isExecuted()) {
            refreshCall.cancel();
        }
        refreshEnProgreso = true;
        // Leftovers from a walk that was cut short are dropped so pages are not counted twice.
        todosLosEventos.clear();
        showFailedView(false, "");
        showNoItemView(false);
        swipeProgress(true);
        cargarPaginaRefresh(null);
    }

    /**
     * Fetches one page of the full refresh; a null token asks for the first page, and each reply
     * either chains the next token, retries with another key, or ends the walk. Unlike
     * requestPostAPI, an out-of-range key position falls back to key 0 without saving it.
     */
    private void cargarPaginaRefresh(String pageToken) {
        if (isDestroyed()) return;
        List<String> apiKeys = Arrays.asList(sharedPref.getAPIKey().replace(", ", ",").split(","));
        final int maxIndex = apiKeys.size() - 1;
        String currentApiKey;
        if (sharedPref.getApiKeyPosition() > maxIndex) {
            currentApiKey = apiKeys.get(0);
        } else {
            currentApiKey = apiKeys.get(sharedPref.getApiKeyPosition());
        }
        Log.d("REFRESH", "📄 Cargando página con token: " + pageToken + " | Acumulados: " + todosLosEventos.size());
        refreshCall = RestAdapter.createApiPosts(sharedPref.getBloggerId()).getCategoryDetail(category, "published", currentApiKey, pageToken);
        refreshCall.enqueue(new Callback<CallbackPost>() {
            @Override
            public void onResponse(Call<CallbackPost> call, Response<CallbackPost> response) {
                // A reply that arrives after the walk ended or failed is ignored, so it cannot
                // pile items onto a finished list.
                if (!refreshEnProgreso) return;
                CallbackPost resp = response.body();
                // An error reply has no body, as when the key's quota is spent: this page is asked
                // again with the next key, as requestPostAPI does, and after 10 tries it fails.
                if (resp == null) {
                    if (sharedPref.getRetryToken() < 10) {
                        // Moves to the next key and wraps after maxIndex; with two keys the
                        // position goes 0, 1, 0, and the same page token is asked again 100 ms
                        // later.
                        sharedPref.updateApiKeyPosition(sharedPref.getApiKeyPosition() >= maxIndex ? 0 : sharedPref.getApiKeyPosition() + 1);
                        sharedPref.updateRetryToken(sharedPref.getRetryToken() + 1);
                        new Handler(Looper.getMainLooper()).postDelayed(() -> cargarPaginaRefresh(pageToken), 100);
                    } else {
                        sharedPref.updateRetryToken(0);
                        // Reuses this callback's own onFailure with the HTTP code in the message;
                        // since the call was not cancelled, it shows what has piled up or the
                        // failure view.
                        onFailure(call, new IOException("HTTP " + response.code()));
                    }
                    return;
                }
                // A body arrived, so the retry count returns to 0 for the next page or a later
                // request.
                sharedPref.updateRetryToken(0);
                // An empty page ends the walk and shows whatever has piled up so far, which
                // may be nothing.
                if (resp != null && resp.items != null && !resp.items.isEmpty()) {
                    todosLosEventos.addAll(resp.items);
                    Log.d("REFRESH", "✅ Página cargada: " + resp.items.size() + " | Total acumulado: " + todosLosEventos.size());
                    // For example, pages of 10, 10 and 4 with tokens on the first two give 24
                    // events, shown when the third page comes back without a token.
                    if (resp.nextPageToken != null && !resp.nextPageToken.isEmpty()) {
                        // Hay más — esperar 150ms y seguir con la siguiente
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            // Pages follow each other with 150 ms between replies until the token
                            // runs out.
                            cargarPaginaRefresh(resp.nextPageToken);
                        }, 150);
                    } else {
                        // ✅ Esta fue la última página — mostrar todo
                        Log.d("REFRESH", "🏁 FIN: " + todosLosEventos.size() + " eventos totales cargados");
                        // With every page loaded there is nothing left to page, so load-more stops
                        // asking.
                        sharedPref.resetCategoryDetailToken();
                        mostrarTodosLosEventos();
                    }
                } else {
                    // Sin más resultados — mostrar lo acumulado
                    Log.w("REFRESH", "⚠️ Página vacía, mostrando: " + todosLosEventos.size());
                    mostrarTodosLosEventos();
                }
            }

            @Override
            public void onFailure(Call<CallbackPost> call, Throwable t) {
                if (call.isCanceled()) return;
                Log.e("REFRESH", "❌ Error: " + t.getMessage());
                // Si ya acumulamos algo, mostrarlo igual. Scrolling then goes on from the page that
                // failed.
                if (!todosLosEventos.isEmpty()) {
                    // The page that failed becomes the stored token, so scrolling after the
                    // partial list asks for that page again.
                    sharedPref.updateCategoryDetailToken(pageToken);
                    mostrarTodosLosEventos();
                } else {
                    // Nothing was gathered, so the flag is cleared here; otherwise swipes and
                    // load-more would stay blocked.
                    refreshEnProgreso = false;
                    swipeProgress(false);
                    showFailedView(true, getString(R.string.failed_text));
                }
            }
        });
    }

    private void mostrarTodosLosEventos() {
        refreshEnProgreso = false;
        adapterChannel.resetListData();
        if (!todosLosEventos.isEmpty()) {
            adapterChannel.insertDataWithNativeAd(new ArrayList<>(todosLosEventos));
            adapterChannel.removerEventosExpirados();
        }
        todosLosEventos.clear();
        swipeProgress(false);
        if (items.isEmpty()) {
            showNoItemView(true);
        }
    }

    private void initShimmerLayout() {
        ViewStub stub = findViewById(R.id.lytShimmerView);
        // The placeholder matches the column count; view type 0, or any other value, uses the
        // single-column list shimmer.
        if (sharedPref.getChannelViewType() == 2) {
            stub.setLayoutResource(R.layout.shimmer_channel_grid3);
        } else if (sharedPref.getChannelViewType() == 1) {
            stub.setLayoutResource(R.layout.shimmer_channel_grid2);
        } else {
            stub.setLayoutResource(R.layout.shimmer_channel_list);
        }
        stub.inflate();
    }

    /**
     * Lets other code trigger this screen's interstitial through its AdsManager.
     */
    public void showInterstitialAd() {
        adsManager.showInterstitialAd();
    }

    /**
     * Declared here but assigned at the start of onCreate, before any other use.
     */
    SharedPref sharedPref;

}
