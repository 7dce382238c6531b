/*
 * Stores category lists in SQLite and returns them in the order they were written.
 * replaceAllCategory clears a table and inserts the whole list inside one transaction, and
 * getAllCategory reads that table back sorted by its autoincrement key. Both take the table name
 * from the caller, and that name must be "label", the only table onCreate makes.
 */
package com.app.bloggerstreamapp.database.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.app.bloggerstreamapp.models.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * Category lists, one table each; the app keeps its Blogger labels in the "label" table.
 */
public class DbLabel extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "db_label";
    private static final int DATABASE_VERSION = 1;

    public DbLabel(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE label (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, term TEXT, url TEXT, image TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops every stored category and recreates an empty table.
        db.execSQL("DROP TABLE IF EXISTS label");
        onCreate(db);
    }

    /**
     * Replaces the whole table with the given list, keeping its order, in one transaction.
     */
    public void replaceAllCategory(List<Category> categories, String table) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The delete and the inserts share one transaction. A failure that throws before
            // setTransactionSuccessful therefore rolls back to the old list instead of leaving the
            // table half empty.
            db.delete(table, null, null);
            for (Category category : categories) {
                ContentValues values = new ContentValues();
                values.put("type", category.type);
                values.put("term", category.term);
                values.put("url", category.url);
                values.put("image", category.image);
                db.insert(table, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            // Ending without the success mark rolls everything back. With an empty input list, the
            // table is simply left empty.
            db.endTransaction();
        }
    }

    /**
     * In stored order.
     */
    public List<Category> getAllCategory(String table) {
        List<Category> categories = new ArrayList<>();
        // "_id ASC" gives insertion order because AUTOINCREMENT ids only grow, even after the
        // delete.
        try (Cursor cursor = getReadableDatabase().query(table, null, null, null, null, null, "_id ASC")) {
            while (cursor.moveToNext()) {
                Category category = new Category();
                category.type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
                category.term = cursor.getString(cursor.getColumnIndexOrThrow("term"));
                category.url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
                category.image = cursor.getString(cursor.getColumnIndexOrThrow("image"));
                categories.add(category);
            }
        }
        return categories;
    }

}
