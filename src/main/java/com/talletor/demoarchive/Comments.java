/*
 * Sets up the screen from the intent extras that open it: "name" becomes the title, "image" is
 * loaded through the shared Volley image loader, and "rating" is parsed into the rating bar. It
 * then asks the server for the comments on "demo_id" and adds them to the list as they arrive.
 */
package com.talletor.demoarchive;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RatingBar;

import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.talletor.demoarchive.ntutils.Constants;

import org.json.JSONException;
import org.json.JSONObject;

// A demo's name, image and rating, and the server's comments on it
public class Comments extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comments);

        Intent cmntInt = getIntent();
        setTitle(cmntInt.getStringExtra("name"));

        NetworkImageView imageView = findViewById(R.id.commentsImage);
        imageView.setDefaultImageResId(R.drawable.netload);
        imageView.setErrorImageResId(R.drawable.netimgerror);
        // Until the image arrives the view shows netload, and if the load fails it shows
        // netimgerror.
        imageView.setImageUrl(cmntInt.getStringExtra("image"), VolleyController.getInstance().getImageLoader());
        ((RatingBar) findViewById(R.id.commentsRating)).setRating(Float.valueOf(cmntInt.getStringExtra("rating")));

        final ArrayAdapter<String> cmnts = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.commentsList)).setAdapter(cmnts);

        // The id is appended after "comments?demo_id=", so demo_id "3" requests
        // ".../comments?demo_id=3". Volley runs this listener on the main thread, so it can add to
        // the adapter directly.
        JsonArrayRequest cmntsReq = new JsonArrayRequest(Constants.COMMENTS_URL + cmntInt.getStringExtra("demo_id"), response -> {
            try {
                // A JSONException on one element stops the loop, and rows already added stay in
                // the list.
                for (int i = 0; i < response.length(); i++) {
                    JSONObject cmnt = response.getJSONObject(i);
                    // Each row reads "name: comment", for example "Grace: Great caves.".
                    cmnts.add(cmnt.getString("name") + ": " + cmnt.getString("comment"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, null);
        VolleyController.getInstance().addToRequestQueue(cmntsReq, "req_comments");
    }
}
