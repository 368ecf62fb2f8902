/*
 * Stores the logged-in flag in the private "DemoArchiveLogin" preferences. isLoggedIn stays false
 * until setLogin(true) has been called.
 */
package com.talletor.demoarchive.usrutils;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionManager {

    private static final String KEY_IS_LOGGED_IN = "isLoggedIn";
    private SharedPreferences pref;

    public SessionManager(Context context) {
        pref = context.getSharedPreferences("DemoArchiveLogin", Context.MODE_PRIVATE);
    }

    public void setLogin(boolean isLoggedIn) {
        // apply writes to disk later, but isLoggedIn sees the new value at once.
        pref.edit().putBoolean(KEY_IS_LOGGED_IN, isLoggedIn).apply();
    }

    public boolean isLoggedIn() {
        return pref.getBoolean(KEY_IS_LOGGED_IN, false);
    }
}
