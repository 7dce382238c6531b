/*
 * Keeps saved posts in a SQLite table whose post_id column is unique, so each post is stored at
 * most once. Saving inserts with conflict replacement, and deleting and existence checks both
 * match on post_id. getAllData rebuilds Post objects newest first by ordering on the autoincrement
 * key. Every cursor is closed by try-with-resources.
 */
package com.app.bloggerstreamapp.database.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.app.bloggerstreamapp.models.Post;

import java.util.ArrayList;
import java.util.List;

/**
 * Saved posts, one row per post id.
 */
public class DbFavorite extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "db_favorite";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "favorite";

    public DbFavorite(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps _id growing even after deletes, which lets "_id DESC" stand for the
        // order in which posts were saved.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, post_id TEXT UNIQUE, "
                + "title TEXT, content TEXT, published TEXT, url TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Raising the version drops the table, so every saved post is lost on upgrade.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /**
     * Saving a post that is already there replaces it and moves it to the top of the list.
     */
    public void addOneData(Post post) {
        ContentValues values = new ContentValues();
        values.put("post_id", post.id);
        values.put("title", post.title);
        values.put("content", post.content);
        values.put("published", post.published);
        values.put("url", post.url);
        // When the post_id already exists, SQLite deletes the old row and inserts a fresh one with
        // a new, higher _id. That is how a re-saved post rises to the top.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteFavorites(Post post) {
        getWritableDatabase().delete(TABLE, "post_id = ?", new String[]{post.id});
    }

    public boolean isFavoritesExist(String id) {
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"_id"}, "post_id = ?", new String[]{id}, null, null, null)) {
            // Only _id is fetched, because just the row count matters.
            return cursor.getCount() > 0;
        }
    }

    /**
     * Newest saved first.
     */
    public List<Post> getAllData() {
        List<Post> posts = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE, null, null, null, null, null, "_id DESC")) {
            while (cursor.moveToNext()) {
                Post post = new Post();
                // Columns are looked up by name, so an unknown name throws
                // IllegalArgumentException instead of returning wrong data.
                post.id = cursor.getString(cursor.getColumnIndexOrThrow("post_id"));
                post.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                post.content = cursor.getString(cursor.getColumnIndexOrThrow("content"));
                post.published = cursor.getString(cursor.getColumnIndexOrThrow("published"));
                post.url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
                posts.add(post);
            }
        }
        return posts;
    }

}
