package com.app.bloggerstreamapp.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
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
import com.app.bloggerstreamapp.activities.ActivityChannelDetail;
import com.app.bloggerstreamapp.activities.MainActivity;
import com.app.bloggerstreamapp.adapters.AdapterChannel;
import com.app.bloggerstreamapp.callbacks.CallbackPost;
import com.app.bloggerstreamapp.database.prefs.SharedPref;
import com.app.bloggerstreamapp.database.sqlite.DbFavorite;
import com.app.bloggerstreamapp.models.Post;
import com.app.bloggerstreamapp.rests.RestAdapter;
import com.app.bloggerstreamapp.utils.AdsManager;
import com.app.bloggerstreamapp.utils.Tools;
import com.facebook.shimmer.ShimmerFrameLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FragmentChannel extends Fragment {

    DbFavorite db;
    private Activity activity;
    private View rootView;
    private RecyclerView recyclerView;
    private AdapterChannel adapterChannel;
    private SwipeRefreshLayout swipeRefreshLayout = null;
    private ShimmerFrameLayout lytShimmer;
    SharedPref sharedPref;
    AdsManager adsManager;
    Tools tools;

    // Handler para refresh automático
    private Handler autoRefreshHandler = new Handler();
    /**
     * Rebuilt in each onResume and removed in onPause, so only one chain of 30 s ticks runs while
     * the fragment is visible.
     */
    private Runnable autoRefreshRunnable;

    /**
     * Request for the next paging page; cancelled when a full refresh starts or on destroy.
     */
    private Call<CallbackPost> callbackCall = null;
    /**
     * Request for the current page of a full refresh.
     */
    private Call<CallbackPost> refreshCall = null;
    /**
     * This list is handed to the adapter at construction, and the emptiness checks below read it
     * rather than asking the adapter.
     */
    List<Post> items = new ArrayList<>();

    // lista temporal para acumular durante refresh
    private List<Post> todosLosEventos = new ArrayList<>();
    /**
     * True from iniciarRefreshCompleto until mostrarTodosLosEventos runs, or until a failure with
     * nothing gathered. While true, load-more, a second refresh and the expiry tick are skipped,
     * and late page replies are dropped.
     */
    private boolean refreshEnProgreso = false;

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // The context is later cast to MainActivity for the ad calls, so a tap needs the host to
        // be a MainActivity.
        activity = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_channel, container, false);

        // Iniciar SharedPref, DB, admob
        sharedPref = new SharedPref(activity);
        db = new DbFavorite(activity);
        adsManager = new AdsManager(activity);
        tools = new Tools(activity);

        recyclerView = rootView.findViewById(R.id.recycler_view);
        lytShimmer = rootView.findViewById(R.id.shimmer_view_container);
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.color_light_primary);

        // ⚡ APLICAR LAYOUT MANAGER DINÁMICAMENTE
        aplicarLayoutManager();

        // Set padding recyclerview
        int dimen = getResources().getDimensionPixelOffset(R.dimen.recycler_view_padding);
        if (sharedPref.getChannelViewType() == 0) {
            recyclerView.setPadding(0, dimen, 0, dimen);
        } else {
            recyclerView.setPadding(dimen, dimen, dimen, dimen);
        }

        adapterChannel = new AdapterChannel(activity, recyclerView, items);
        recyclerView.setAdapter(adapterChannel);

        // Detectar clic en item
        adapterChannel.setOnItemClickListener((view, obj, position) -> {
            Intent intent = new Intent(activity, ActivityChannelDetail.class);
            // Passing the Post itself as an extra needs Post to be Serializable or Parcelable; its
            // id is then saved as the last opened post.
            intent.putExtra("key.EXTRA_OBJC", obj);
            startActivity(intent);
            sharedPref.savePostId(obj.id);
            ((MainActivity) activity).showInterstitialAd();
            ((MainActivity) activity).destroyBannerAd();
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                super.onScrollStateChanged(rv, newState);
            }
        });

        // Detectar scroll
        adapterChannel.setOnLoadMoreListener(current_page -> {
            // During a full refresh the scroll trigger is released at once so the adapter does not
            // stay in its loading state; the refresh fills the list itself.
            if (refreshEnProgreso) {
                adapterChannel.setLoaded();
                return;
            }
            // A non-null token means another page exists; the first load and the last page reset
            // it.
            if (sharedPref.getPostToken() != null) {
                requestAction();
            } else {
                adapterChannel.setLoaded();
            }
        });

        // refresh completo de todas las páginas
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // A swipe during a refresh is ignored; the refresh already in flight ends the spinner.
            if (!refreshEnProgreso) {
                iniciarRefreshCompleto();
            }
        });

        // The token is reset so this first request asks for page one and shows the shimmer rather
        // than a footer.
        sharedPref.resetPostToken();
        requestAction();

        initShimmerLayout();

        return rootView;
    }

    // solicitar todas las páginas antes de mostrar
    private void iniciarRefreshCompleto() {
        // Both calls are cancelled so that no earlier reply reaches the list mid-refresh; a
        // cancelled call reaches onFailure, which checks isCanceled and does nothing.
        if (refreshCall != null && refreshCall.isExecuted()) refreshCall.cancel();
        if (callbackCall != null && callbackCall.isExecuted()) callbackCall.cancel();

        refreshEnProgreso = true;
        // Rows left from an earlier run are dropped so the buffer starts empty.
        todosLosEventos.clear();
        showFailedView(false, "");
        showNoItemView(false);
        swipeProgress(true);

        // Carga todas las páginas sin mostrar en pantalla
        cargarPaginaRefresh(null);
    }

    private void cargarPaginaRefresh(final String page_token) {
        // A reply or retry can arrive after the fragment is detached; the chain stops here in that
        // case.
        if (!isAdded() || activity == null) return;

        // Keys are one comma list with ", " normalised to ",": "a, b,c" gives [a, b, c] and
        // maxIndex 2. A stored position past the end uses key 0 without saving it.
        List<String> keys = Arrays.asList(sharedPref.getAPIKey().replace(", ", ",").split(","));
        int maxIndex = keys.size() - 1;
        String api_key = sharedPref.getApiKeyPosition() > maxIndex ? keys.get(0) : keys.get(sharedPref.getApiKeyPosition());

        // Pages hold 12 published posts; a null page_token asks for the first page.
        refreshCall = RestAdapter.createApiPosts(sharedPref.getBloggerId()).getPosts(
                "published",
                api_key,
                12,
                page_token
        );

        refreshCall.enqueue(new Callback<CallbackPost>() {
            @Override
            public void onResponse(Call<CallbackPost> call, Response<CallbackPost> response) {
                // Replies that arrive after the fragment is gone, or after the refresh has ended,
                // are dropped.
                if (!isAdded() || !refreshEnProgreso) return;
                CallbackPost resp = response.body();
                // An error reply has no body, as when the key's quota is spent: this page is asked
                // again with the next key, as requestPostAPI does, and after 10 tries it fails.
                if (resp == null) {
                    if (sharedPref.getRetryToken() < 10) {
                        sharedPref.updateApiKeyPosition(sharedPref.getApiKeyPosition() >= maxIndex ? 0 : sharedPref.getApiKeyPosition() + 1);
                        sharedPref.updateRetryToken(sharedPref.getRetryToken() + 1);
                        new Handler().postDelayed(() -> cargarPaginaRefresh(page_token), 100);
                    } else {
                        sharedPref.updateRetryToken(0);
                        onFailure(call, new IOException("HTTP " + response.code()));
                    }
                    return;
                }
                // A reply with a body clears the shared counter, so later retries count again from
                // zero.
                sharedPref.updateRetryToken(0);

                // Items are buffered rather than shown, so the list keeps its old rows until the
                // whole run finishes.
                if (resp != null && resp.items != null && !resp.items.isEmpty()) {
                    // Acumular silenciosamente
                    todosLosEventos.addAll(resp.items);
                    Log.d("REFRESH", "Página cargada: " + resp.items.size() + " | Acumulados: " + todosLosEventos.size());

                    // A non-empty next token continues the chain after 150 ms. For example, 30
                    // posts arrive as pages of 12, 12 and 6, and only the third page, which has no
                    // token, triggers the display.
                    if (resp.nextPageToken != null && !resp.nextPageToken.isEmpty()) {
                        // Hay más páginas, seguir cargando con pequeña pausa
                        new Handler().postDelayed(() -> cargarPaginaRefresh(resp.nextPageToken), 150);
                    } else {
                        // ✅ Última página — AHORA mostrar todo junto
                        Log.d("REFRESH", "✅ COMPLETO: " + todosLosEventos.size() + " eventos totales");
                        // Paging is reset as for a fresh load, since the refresh has already
                        // fetched every page.
                        sharedPref.resetPostToken();
                        mostrarTodosLosEventos();
                    }
                } else {
                    // Sin más datos, mostrar lo acumulado
                    Log.w("REFRESH", "Página vacía, mostrando acumulados");
                    // An empty page ends the refresh with whatever was gathered, even nothing.
                    mostrarTodosLosEventos();
                }
            }

            @Override
            public void onFailure(Call<CallbackPost> call, Throwable t) {
                // Partial results are still shown, and scrolling goes on from the page that failed;
                // only an empty buffer leads to the error view.
                if (!call.isCanceled() && isAdded()) {
                    Log.e("REFRESH", "Error: " + t.getMessage());
                    // Si falla pero ya hay eventos acumulados, los muestra
                    if (!todosLosEventos.isEmpty()) {
                        sharedPref.updatePostToken(page_token);
                        mostrarTodosLosEventos();
                    } else {
                        // With nothing gathered, the flag is cleared here because
                        // mostrarTodosLosEventos is not reached.
                        refreshEnProgreso = false;
                        swipeProgress(false);
                        showFailedView(true, getString(R.string.failed_text));
                    }
                }
            }
        });
    }

    // mostrar todos los eventos de una vez
    private void mostrarTodosLosEventos() {
        if (!isAdded()) return;

        // The flag is cleared first so load-more and the expiry tick work again once the new rows
        // are in.
        refreshEnProgreso = false;
        // Old rows are cleared even when the buffer is empty, so a refresh that gathered nothing
        // ends with an empty list and the no-item view.
        adapterChannel.resetListData();

        if (!todosLosEventos.isEmpty()) {
            // A copy is passed because the buffer is cleared right after.
            adapterChannel.insertDataWithNativeAd(
                    new ArrayList<>(todosLosEventos)
            );
        }

        todosLosEventos.clear();
        swipeProgress(false);

        if (items.isEmpty()) {
            showNoItemView(true);
        }
    }

    private void requestAction() {
        showFailedView(false, "");
        showNoItemView(false);
        // A null token means the first page, which uses the full-screen shimmer; a later page
        // shows the adapter's loading footer instead.
        if (sharedPref.getPostToken() == null) {
            swipeProgress(true);
        } else {
            adapterChannel.setLoading();
        }
        // The request runs 100 ms later; the failed view's retry button also comes back through
        // here.
        new Handler().postDelayed(this::requestPostAPI, 100);
    }

    private void requestPostAPI() {
        if (!isAdded()) return;
        List<String> keys = Arrays.asList(sharedPref.getAPIKey().replace(", ", ",").split(","));
        int maxIndex = keys.size() - 1;
        String api_key;
        // Unlike the refresh path, an out-of-range position is also saved back as 0. For example,
        // position 3 with keys [a, b] uses a and stores 0.
        if (sharedPref.getApiKeyPosition() > maxIndex) {
            api_key = keys.get(0);
            sharedPref.updateApiKeyPosition(0);
        } else {
            api_key = keys.get(sharedPref.getApiKeyPosition());
        }

        callbackCall = RestAdapter.createApiPosts(sharedPref.getBloggerId()).getPosts(
                "published",
                api_key,
                12,
                sharedPref.getPostToken()
        );
        callbackCall.enqueue(new Callback<CallbackPost>() {
            @Override
            public void onResponse(Call<CallbackPost> call, Response<CallbackPost> response) {
                CallbackPost resp = response.body();
                // An items list that is present but empty still counts as success; only a missing
                // body or a missing items list leads to key rotation.
                boolean success = resp != null && resp.items != null;
                if (success) {
                    displayApiResult(resp.items);
                    String page_token = resp.nextPageToken;
                    // A null next token ends paging, so later scrolls stop requesting.
                    if (page_token != null) {
                        sharedPref.updatePostToken(page_token);
                    } else {
                        sharedPref.resetPostToken();
                    }
                    sharedPref.updateRetryToken(0);
                } else {
                    // reintentar con la siguiente API key
                    if (sharedPref.getRetryToken() < 10) {
                        // Keys rotate with wrap-around, so with three keys the position goes 0, 1,
                        // 2, 0. Retries are allowed while the counter is 0 to 9, so starting from
                        // zero, ten retries follow a first failure before the failed view appears.
                        if (sharedPref.getApiKeyPosition() >= maxIndex) {
                            sharedPref.updateApiKeyPosition(0);
                        } else {
                            sharedPref.updateApiKeyPosition(sharedPref.getApiKeyPosition() + 1);
                        }
                        // The retry runs after 100 ms with the same page token, because the token
                        // changes only on success.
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
                // Network errors are not retried with another key, and a cancelled call, as after
                // iniciarRefreshCompleto or onDestroy, shows nothing.
                if (!call.isCanceled()) onFailRequest();
            }
        });
    }

    private void displayApiResult(final List<Post> posts) {
        // Pages are appended rather than replaced, and the spinner or shimmer is cleared after
        // each one.
        adapterChannel.insertDataWithNativeAd(posts);
        swipeProgress(false);
        // An empty list, not just an empty further page, swaps the list for the no-item message.
        if (items.isEmpty()) {
            showNoItemView(true);
        }
    }

    public void refreshList() {
        // Public entry for the host; ignored while a refresh is already running.
        if (!refreshEnProgreso) {
            iniciarRefreshCompleto();
        }
    }

    private void aplicarLayoutManager() {
        if (recyclerView == null) return;
        // Same mapping as the padding and the shimmer use: 0 gives one column, 1 gives two and 2
        // gives three.
        if (sharedPref.getChannelViewType() == 0) {
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        } else if (sharedPref.getChannelViewType() == 1) {
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        } else if (sharedPref.getChannelViewType() == 2) {
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
        }
    }

    private void onFailRequest() {
        // The adapter's load-more state is released so a later scroll can ask again.
        adapterChannel.setLoaded();
        swipeProgress(false);
        showFailedView(true, getString(R.string.failed_text));
    }

    private void showFailedView(boolean show, String message) {
        View lyt_failed = rootView.findViewById(R.id.lyt_failed);
        ((TextView) rootView.findViewById(R.id.failed_message)).setText(message);
        if (show) {
            recyclerView.setVisibility(View.GONE);
            lyt_failed.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            lyt_failed.setVisibility(View.GONE);
        }
        // The retry handler is rebound on every call and resumes from the stored token, so a
        // failed later page is asked again rather than page one.
        rootView.findViewById(R.id.failed_retry).setOnClickListener(view -> requestAction());
    }

    private void showNoItemView(boolean show) {
        View lyt_no_item = rootView.findViewById(R.id.lyt_no_item);
        ((TextView) rootView.findViewById(R.id.no_item_message)).setText(R.string.no_category_found);
        if (show) {
            recyclerView.setVisibility(View.GONE);
            lyt_no_item.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            lyt_no_item.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike the category screen, this leaves the list's visibility alone; showing is posted to
     * the refresh layout's queue so it runs after the current pass.
     */
    private void swipeProgress(final boolean show) {
        if (!show) {
            swipeRefreshLayout.setRefreshing(false);
            lytShimmer.setVisibility(View.GONE);
            lytShimmer.stopShimmer();
            return;
        }
        swipeRefreshLayout.post(() -> {
            swipeRefreshLayout.setRefreshing(true);
            lytShimmer.setVisibility(View.VISIBLE);
            lytShimmer.startShimmer();
        });
    }

    private void initShimmerLayout() {
        ViewStub stub = rootView.findViewById(R.id.lytShimmerView);
        // Types 1 and 2 get grid placeholders; any other value falls back to the list placeholder.
        if (sharedPref.getChannelViewType() == 2) {
            stub.setLayoutResource(R.layout.shimmer_channel_grid3);
        } else if (sharedPref.getChannelViewType() == 1) {
            stub.setLayoutResource(R.layout.shimmer_channel_grid2);
        } else {
            stub.setLayoutResource(R.layout.shimmer_channel_list);
        }
        stub.inflate();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adapterChannel != null && recyclerView != null) {
            // Logos are reloaded each time the fragment comes back to the front.
            adapterChannel.recargarLogos(recyclerView);
        }

        // Every 30 s, expired events are removed and the whole list is redrawn, except during a
        // refresh, so the buffer swap is left alone. The runnable posts itself again in either
        // case.
        autoRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                if (adapterChannel != null && isAdded() && !refreshEnProgreso) {
                    adapterChannel.removerEventosExpirados();
                    adapterChannel.notifyDataSetChanged();
                }
                autoRefreshHandler.postDelayed(this, 30_000);
            }
        };
        autoRefreshHandler.postDelayed(autoRefreshRunnable, 30_000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the tick chain; onResume builds a new one.
        autoRefreshHandler.removeCallbacks(autoRefreshRunnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling makes each callback's onFailure see isCanceled and skip its UI updates.
        if (callbackCall != null && callbackCall.isExecuted()) {
            callbackCall.cancel();
        }
        if (refreshCall != null && refreshCall.isExecuted()) {
            refreshCall.cancel();
        }
        lytShimmer.stopShimmer();
    }

    public void recargarImagenes() {
        if (recyclerView != null && adapterChannel != null) {
            // The redraw is posted to the view's queue so it runs on the UI thread after the
            // current pass.
            recyclerView.post(() -> {
                adapterChannel.notifyDataSetChanged();
            });
        }
    }
}
