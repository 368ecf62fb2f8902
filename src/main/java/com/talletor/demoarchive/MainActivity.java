/*
 * Fetches the demo array from DEMOS_URL, keeps each demo's JSON and shows its title in a plain
 * list. A tap copies the tapped demo's fields into extras and starts DetailActivity.
 */
package com.talletor.demoarchive;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.volley.toolbox.JsonArrayRequest;
import com.talletor.demoarchive.ntutils.Constants;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

// Lists the server's demos; a tap opens one in DetailActivity
public class MainActivity extends BaseActivity {

    /**
     * These keys are read from the tapped demo's JSON and passed on under the same names.
     */
    private static final String[] DEMO_EXTRAS = {"demo_id", "title", "image", "size", "date", "desc", "regn", "zip", "demo_rating"};
    /**
     * The list position indexes this list, so it must stay in the same order as the titles in the
     * adapter.
     */
    private final ArrayList<JSONObject> demos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView demoList = new ListView(this);
        setContentView(demoList);

        final ArrayAdapter<String> titles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        demoList.setAdapter(titles);
        demoList.setOnItemClickListener((parent, view, position, id) -> {
            Intent detInt = new Intent(this, DetailActivity.class);
            for (String key : DEMO_EXTRAS) {
                // optString gives "" for a missing key, so every extra in DEMO_EXTRAS is always
                // set.
                detInt.putExtra(key, demos.get(position).optString(key));
            }
            startActivity(detInt);
        });

        JsonArrayRequest demosReq = new JsonArrayRequest(Constants.DEMOS_URL, response -> {
            try {
                for (int i = 0; i < response.length(); i++) {
                    JSONObject demo = response.getJSONObject(i);
                    // The demo is stored before its title is read, so a demo with no title stays
                    // last in demos, past the end of the visible list, and the loop stops. Earlier
                    // positions still match.
                    demos.add(demo);
                    titles.add(demo.getString("title"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, null);
        VolleyController.getInstance().addToRequestQueue(demosReq, "req_demos");
    }
}
