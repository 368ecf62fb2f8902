package com.talletor.demoarchive;

import android.support.v7.app.AppCompatActivity;

/**
 * The app's activities share the AppCompat action bar support through this class.
 */
public class BaseActivity extends AppCompatActivity {
}
