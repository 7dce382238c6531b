/*
 * Searches the blog's posts and lists the results page by page. searchAction checks the input,
 * cancels any running call, clears the list and the stored page token, then calls
 * requestSearchApi, which fetches one page using a key taken from a comma-separated list. The
 * adapter's load-more callback asks for further pages while SharedPref holds a next-page token. A
 * reply without a body moves to the next key and retries after 100 ms, up to 10 times in a row;
 * that count lives in SharedPref and is reset on success or when the search gives up.
 */
package com.app.bloggerstreamapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.app.bloggerstreamapp.R;
import com.app.bloggerstreamapp.adapters.AdapterChannel;
import com.app.bloggerstreamapp.callbacks.CallbackPost;
import com.app.bloggerstreamapp.database.prefs.SharedPref;
import com.app.bloggerstreamapp.models.Post;
import com.app.bloggerstreamapp.rests.RestAdapter;
import com.app.bloggerstreamapp.utils.Tools;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Searches the blog's posts and lists the matches like the events list, one page at a time with
 * the next-page token kept in SharedPref.
 */
public class ActivitySearch extends AppCompatActivity {

    private RecyclerView recyclerView;
    private AdapterChannel adapterChannel;
    private EditText etSearch;
    private View btClear;
    private ProgressBar progressBar;
    private View lytNoResult;
    /**
     * Kept so that a new search and onDestroy can cancel the request still in flight.
     */
    private Call<CallbackPost> callbackCall = null;
    SharedPref sharedPref;
    /**
     * Handed to the adapter, and read after each page to decide whether the no-result view shows.
     */
    List<Post> items = new ArrayList<>();
    /**
     * Empty until the first search; while it is empty, load-more requests nothing.
     */
    String query = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.getTheme(this);
        setContentView(R.layout.activity_search);
        Tools.setNavigation(this);

        sharedPref = new SharedPref(this);
        // Reset on open, so that a token left over from an earlier search is not used for the
        // first page.
        sharedPref.resetSearchToken();

        Toolbar toolbar = findViewById(R.id.toolbar);
        Tools.setupToolbar(this, toolbar, "", true);

        etSearch = findViewById(R.id.et_search);
        btClear = findViewById(R.id.bt_clear);
        progressBar = findViewById(R.id.progress_bar);
        lytNoResult = findViewById(R.id.lyt_no_item);
        recyclerView = findViewById(R.id.recycler_view);

        // Same columns (view types 0, 1 and 2 are 1, 2 and 3) and padding as the events list; the
        // layout manager must be set before the adapter is built so that it can detect the end of
        // the list.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(sharedPref.getChannelViewType() + 1, StaggeredGridLayoutManager.VERTICAL));
        // Single-column lists get vertical padding only; grids with two or three columns get it on
        // every side.
        int dimen = getResources().getDimensionPixelOffset(R.dimen.recycler_view_padding);
        if (sharedPref.getChannelViewType() == 0) {
            recyclerView.setPadding(0, dimen, 0, dimen);
        } else {
            recyclerView.setPadding(dimen, dimen, dimen, dimen);
        }

        adapterChannel = new AdapterChannel(this, recyclerView, items);
        recyclerView.setAdapter(adapterChannel);

        adapterChannel.setOnItemClickListener((view, obj, position) -> {
            Intent intent = new Intent(getApplicationContext(), ActivityChannelDetail.class);
            intent.putExtra("key.EXTRA_OBJC", obj);
            startActivity(intent);
            // The post id is saved after the detail screen has been started.
            sharedPref.savePostId(obj.id);
        });

        // A null token means the last page of the current query is already shown.
        adapterChannel.setOnLoadMoreListener(current_page -> {
            if (sharedPref.getSearchToken() != null && !query.isEmpty()) {
                requestSearchApi();
            } else {
                adapterChannel.setLoaded();
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is shown only while there is text to clear.
                btClear.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The keyboard's search key does the same as the search button; returning true consumes
        // the action.
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchAction();
                return true;
            }
            return false;
        });

        findViewById(R.id.btn_search).setOnClickListener(v -> searchAction());
        // Clearing only empties the field and hides the button through the watcher; the query and
        // the listed results stay.
        btClear.setOnClickListener(v -> etSearch.setText(""));
    }

    private void searchAction() {
        // Input is trimmed, so a query of spaces only counts as empty.
        String input = etSearch.getText().toString().trim();
        if (input.isEmpty()) {
            Toast.makeText(this, R.string.msg_search_input, Toast.LENGTH_SHORT).show();
            return;
        }
        // A new query starts again from its first page; a request still running for the old
        // one is cancelled and its answer ignored.
        if (callbackCall != null && callbackCall.isExecuted()) callbackCall.cancel();
        query = input;
        // The token is reset before the request, so the first page is asked for with a null token.
        sharedPref.resetSearchToken();
        adapterChannel.resetListData();
        lytNoResult.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        requestSearchApi();
    }

    private void requestSearchApi() {
        // The key is picked as the events list picks it: the stored position in the comma list,
        // or the first key (saved back) when the position is past its end.
        List<String> keys = Arrays.asList(sharedPref.getAPIKey().replace(", ", ",").split(","));
        // Example: "k1, k2,k3" becomes "k1,k2,k3" and splits into three keys, so maxIndex is 2; a
        // stored position of 5 uses k1 and saves 0. Only ", " with a single space is normalised.
        int maxIndex = keys.size() - 1;
        String api_key;
        if (sharedPref.getApiKeyPosition() > maxIndex) {
            api_key = keys.get(0);
            sharedPref.updateApiKeyPosition(0);
        } else {
            api_key = keys.get(sharedPref.getApiKeyPosition());
        }

        // The call is stored in the field before it is enqueued, so a later cancel reaches this
        // request or its retry.
        callbackCall = RestAdapter.createApiPosts(sharedPref.getBloggerId()).getSearchPosts(query, api_key, sharedPref.getSearchToken());
        callbackCall.enqueue(new Callback<CallbackPost>() {
            @Override
            public void onResponse(Call<CallbackPost> call, Response<CallbackPost> response) {
                // Retrofit returns a null body for non-2xx replies; that is what triggers the key
                // rotation below.
                CallbackPost resp = response.body();
                if (resp != null) {
                    progressBar.setVisibility(View.GONE);
                    adapterChannel.insertDataWithNativeAd(resp.items);
                    // A null nextPageToken means this was the last page; resetting the token stops
                    // load-more from asking again.
                    if (resp.nextPageToken != null) {
                        sharedPref.updateSearchToken(resp.nextPageToken);
                    } else {
                        sharedPref.resetSearchToken();
                    }
                    lytNoResult.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                    // A success clears the retry count, so each later page gets its own 10 tries.
                    sharedPref.updateRetryToken(0);
                } else if (sharedPref.getRetryToken() < 10) {
                    // No body: the key was refused, so the next key is tried, as the events list
                    // does, up to 10 times.
                    sharedPref.updateApiKeyPosition(sharedPref.getApiKeyPosition() >= maxIndex ? 0 : sharedPref.getApiKeyPosition() + 1);
                    // Example: with three keys and position 2, the next try uses index 0. The
                    // retry is posted to the main looper after 100 ms.
                    sharedPref.updateRetryToken(sharedPref.getRetryToken() + 1);
                    new Handler(Looper.getMainLooper()).postDelayed(() -> requestSearchApi(), 100);
                } else {
                    // After the tenth try the count is reset, so the next search starts with a
                    // full set of retries.
                    sharedPref.updateRetryToken(0);
                    onFailRequest();
                }
            }

            @Override
            public void onFailure(Call<CallbackPost> call, Throwable t) {
                // Cancelled calls also report through onFailure; skipping them keeps a new search
                // or a closed screen from showing the error.
                if (!call.isCanceled()) onFailRequest();
            }
        });
    }

    private void onFailRequest() {
        // On failure the results already listed stay, the spinner is hidden and a snackbar reports
        // it.
        adapterChannel.setLoaded();
        progressBar.setVisibility(View.GONE);
        Snackbar.make(findViewById(R.id.parent_view), R.string.failed_text, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isExecuted is true once the call has been enqueued; cancelling here stops the callback
        // from working with views that are being torn down.
        if (callbackCall != null && callbackCall.isExecuted()) {
            callbackCall.cancel();
        }
    }
}
