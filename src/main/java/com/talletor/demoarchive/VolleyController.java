package com.talletor.demoarchive;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import io.branch.referral.Branch;

import java.util.ArrayList;

/**
 * Application subclass that, in onCreate, publishes itself as the singleton and builds one request
 * queue and one image loader for every screen to share. getInstance returns null until onCreate
 * has run, so callers rely on the platform creating the Application before any activity. It also
 * holds the static list of download ids.
 */
public class VolleyController extends Application {

    // Ids of DetailActivity's downloads
    public static ArrayList<Long> demoDLlist = new ArrayList<>();

    /**
     * This is assigned only in onCreate.
     */
    private static VolleyController mInstance;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        // DetailActivity's share sheet needs Branch's instance
        Branch.getAutoInstance(this);
        mRequestQueue = Volley.newRequestQueue(this);
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            // LruCache's default sizeOf counts each entry as 1, so it holds at most 20 bitmaps,
            // keyed by URL, and evicts the least recently used.
            private final LruCache<String, Bitmap> cache = new LruCache<>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    public static synchronized VolleyController getInstance() {
        return mInstance;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // The tag lets requests be found by name later, for example "req_demos" or "req_login".
        req.setTag(tag);
        mRequestQueue.add(req);
    }
}
