/*
 * Keeps the logged-in user's name, email and uid in a one-table SQLite database. LoginDialog
 * writes a row after the server accepts a login, and getUserDetails reads it back as a map.
 */
package com.talletor.demoarchive.usrutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

public class SQLiteHandler extends SQLiteOpenHelper {

    private static final String TABLE_USER = "user";

    public SQLiteHandler(Context context) {
        // Version 1 of the "demoarchive_login" database. onCreate runs only when the file doesn't
        // exist yet.
        super(context, "demoarchive_login", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id INTEGER PRIMARY KEY is assigned by SQLite on insert, so addUser never sets it.
        db.execSQL("CREATE TABLE " + TABLE_USER + " (id INTEGER PRIMARY KEY, name TEXT, email TEXT, uid TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addUser(String name, String email, String uid) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("email", email);
        values.put("uid", uid);
        // Nothing checks for duplicates, so each successful login adds another row.
        getWritableDatabase().insert(TABLE_USER, null, values);
    }

    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<>();
        // There is no ORDER BY or WHERE, so only the first row SQLite returns is read.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT name, email, uid FROM " + TABLE_USER, null);
        // An empty table leaves the map empty rather than holding null values. The tests rely on
        // this after a refused login.
        if (cursor.moveToFirst()) {
            user.put("name", cursor.getString(0));
            user.put("email", cursor.getString(1));
            user.put("uid", cursor.getString(2));
        }
        cursor.close();
        return user;
    }
}
