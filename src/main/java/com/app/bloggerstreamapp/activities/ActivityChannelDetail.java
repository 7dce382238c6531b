/*
 * Shows one Post received as a Serializable intent extra: its title, its publish time as relative
 * text, and its HTML content in a WebView, with a star button backed by DbFavorite. After each tap
 * the icon is recomputed from the database through showFavoriteState, so it follows what is stored
 * rather than a local flag. The toolbar's home arrow finishes the activity.
 */
package com.app.bloggerstreamapp.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.app.bloggerstreamapp.R;
import com.app.bloggerstreamapp.database.sqlite.DbFavorite;
import com.app.bloggerstreamapp.models.Post;
import com.app.bloggerstreamapp.utils.Tools;
import com.google.android.material.snackbar.Snackbar;

/**
 * Shows one post (extra "key.EXTRA_OBJC") with a star that saves it to or removes it from the
 * favorites.
 */
public class ActivityChannelDetail extends AppCompatActivity {

    Post post;
    DbFavorite dbFavorite;
    ImageButton btnFavorite;
    View parentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.getTheme(this);
        setContentView(R.layout.activity_channel_detail);
        Tools.setNavigation(this);

        // Callers must put the Post under this key; without it post is null and the first field
        // access below throws.
        post = (Post) getIntent().getSerializableExtra("key.EXTRA_OBJC");
        dbFavorite = new DbFavorite(this);
        parentView = findViewById(R.id.parent_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        Tools.setupToolbar(this, toolbar, "", true);

        ((TextView) findViewById(R.id.post_title)).setText(post.title);
        ((TextView) findViewById(R.id.date_time)).setText(Tools.getTimeAgo(post.published));

        WebView webView = findViewById(R.id.webView);
        // With a null base URL, relative links and images in the post content have nothing to
        // resolve against; the content is treated as UTF-8 HTML.
        webView.loadDataWithBaseURL(null, post.content, "text/html", "UTF-8", null);

        btnFavorite = findViewById(R.id.btn_favorite);
        showFavoriteState();
        // The toggle asks the database each time, by post id, whether the post is stored, then
        // deletes or adds it, and confirms with a snackbar anchored to the parent view.
        btnFavorite.setOnClickListener(v -> {
            if (dbFavorite.isFavoritesExist(post.id)) {
                dbFavorite.deleteFavorites(post);
                Snackbar.make(parentView, R.string.msg_favorite_removed, Snackbar.LENGTH_SHORT).show();
            } else {
                dbFavorite.addOneData(post);
                Snackbar.make(parentView, R.string.msg_favorite_added, Snackbar.LENGTH_SHORT).show();
            }
            showFavoriteState();
        });
    }

    private void showFavoriteState() {
        // Filled star when a row for this id exists, outlined star otherwise.
        btnFavorite.setImageResource(dbFavorite.isFavoritesExist(post.id) ? R.drawable.ic_star_filled : R.drawable.ic_star_border);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the toolbar's up arrow; it closes this screen instead of relying on
        // a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
