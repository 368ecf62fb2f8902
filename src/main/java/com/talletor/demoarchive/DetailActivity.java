/*
 * Shows one demo's details, read from string extras on the launching intent: its title, image,
 * size, release date, region flag and average rating. From here the user can open its comments,
 * open its description link in a custom tab, rate it, download its zip archive or share it.
 * Ratings are posted to the server through Volley only when the session reports a login; otherwise
 * a login dialog opens. Downloads are queued with the system DownloadManager, with a confirmation
 * dialog first when Wi-Fi is not available. onCreate stores demoID and dlImg for the later Share
 * call, and it binds the custom tab service that onDestroy unbinds.
 */
package com.talletor.demoarchive;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.talletor.demoarchive.ntutils.Constants;
import com.talletor.demoarchive.usrutils.SQLiteHandler;
import com.talletor.demoarchive.usrutils.SessionManager;
import com.talletor.demoarchive.vwutils.dialogs.LoginDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.SharingHelper;
import io.branch.referral.util.LinkProperties;
import io.branch.referral.util.ShareSheetStyle;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects the intent to carry demo_id, title, image, size, date, desc, regn, zip and demo_rating
 * as strings; each is read once in onCreate and captured by the listeners.
 */
public class DetailActivity extends BaseActivity {

    /**
     * Shows the average rating and also takes the user's new rating; its change listener is what
     * posts ratings.
     */
    private RatingBar detailRating;
    private ImageView regionView;
    private NetworkImageView imageView;
    private SessionManager session;
//  Detail view container
    RelativeLayout detVw;

    /**
     * The four region names are matched exactly against the regn extra to pick a flag drawable. A
     * value matching none of them leaves the layout's default image.
     */
    String us = "United States";
    String eu = "Europe";
    String jp = "Japan";
    String kr = "Korea";
    /**
     * Copied from the intent in onCreate so that Share, which runs later from the menu, can build
     * its link from them.
     */
    public String demoID;
    public String dlImg;
    /**
     * Static and reassigned on every onCreate; downloadAndUnzipContent enqueues through it.
     */
    public static DownloadManager downloadManager;
    /**
     * Id returned by the last enqueue, also placed in VolleyController.demoDLlist.
     */
    private long refid;
    private String TAG = DetailActivity.class.getSimpleName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // add back arrow to toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // When the service connects, warmup and newSession prepare the browser before any link is
        // opened. On disconnect only the client is cleared; the session field keeps its last
        // value.
        mCustomTabsServiceConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                mClient = client;
                mClient.warmup(0L);
                mCustomTabsSession = mClient.newSession(null);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mClient = null;
            }
        };
        // Fetched before any click listener can run, because downloadAndUnzipContent relies on it
        // being set.
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        // The bind uses the application context, and onDestroy unbinds through the same context;
        // the two calls must stay paired.
        CustomTabsClient.bindCustomTabsService(this.getApplicationContext(), CUSTOM_TAB_PACKAGE_NAME, mCustomTabsServiceConnection);
        // Built once here and reused by the more-info button; the colours, animations and close
        // icon apply to every description page opened from this screen.
        customTabsIntent = new CustomTabsIntent.Builder(mCustomTabsSession)
                .setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setStartAnimations(this, R.anim.slide_in_right, R.anim.slide_out_left)
                .setExitAnimations(this, R.anim.slide_in_left, R.anim.slide_out_right)
                .setCloseButtonIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_close))
                .setShowTitle(true)
                .build();

        // SnackBar Container
        detVw = findViewById(R.id.detailView);

        AdView adView = findViewById(R.id.adView);

        // Each addTestDevice id marks a device that gets test ads, not live ones.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("671864EA341F76B2F353794860C35BBA")
                .addTestDevice("7F6ADEA2AD1FF0B19639A0BF62B56090")
                .addTestDevice("1F77DB6D1723921145B09F849B2AB3F7")
                .build();

        adView.loadAd(adRequest);

        Intent detInt = getIntent();
        final String demo_id = detInt.getStringExtra("demo_id");
        final String title = detInt.getStringExtra("title");
        final String image = detInt.getStringExtra("image");
        final String size = detInt.getStringExtra("size");
        final String date = detInt.getStringExtra("date");
        final String desc = detInt.getStringExtra("desc");
        final String regn = detInt.getStringExtra("regn");
        final String zip = detInt.getStringExtra("zip");
        Log.d(TAG, "File URL: " + zip);
        final String rating = detInt.getStringExtra("demo_rating");

        getSupportActionBar().setTitle(title);
        // demoID and dlImg keep the demo id and image URL after onCreate returns.
        demoID = demo_id;
        dlImg = image;

        // One handler serves every rating event, so each rating reads the current stored user.
        final SQLiteHandler db = new SQLiteHandler(getApplicationContext());
        session = new SessionManager(getApplicationContext());

        TextView sizeTextView = findViewById(R.id.detailSize);
        TextView dateTextView = findViewById(R.id.detailDate);

        imageView = findViewById(R.id.detailImageView);
        regionView = findViewById(R.id.regionImageView);
        detailRating = findViewById(R.id.detailRating);

        FloatingActionButton detailCmnts = findViewById(R.id.commentsfab);
        // Passes the demo's id, title, image and rating string on to the comments screen, so it
        // can show its header without fetching them again.
        detailCmnts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent cmntInt = new Intent(DetailActivity.this, Comments.class);
                cmntInt.putExtra("demo_id", demo_id);
                cmntInt.putExtra("name", title);
                cmntInt.putExtra("image", image);
                cmntInt.putExtra("rating", rating);
                startActivity(cmntInt);
            }
        });
        Button descView = findViewById(R.id.moreInfo);

        ImageView zDwnld = findViewById(R.id.zDlImg);
        // On Wi-Fi the download is queued at once. Otherwise dlConfirm asks first, and its
        // Continue button calls the same downloadAndUnzipContent, so both paths queue an identical
        // request.
        zDwnld.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Download URL: " + zip);
                if (Constants.isWifiAvailable(DetailActivity.this)){
                downloadAndUnzipContent(title, zip);
                }
                else
                {
                    dlConfirm(title, zip);
                }
            }
        });

        // The resource strings hold placeholders: a size extra of "12 MB" replaces ":size:" in
        // R.string.sz, and the date extra replaces ":date:" in R.string.rd.
        String szTxt = getResources().getString(R.string.sz).replace(":size:", size);
        String rdTxt = getResources().getString(R.string.rd).replace(":date:", date);
        sizeTextView.setText(szTxt);
        dateTextView.setText(rdTxt);


        // The netload drawable shows while Volley fetches the image, and netimgerror shows if the
        // fetch fails.
        imageView.setDefaultImageResId(R.drawable.netload);
        imageView.setErrorImageResId(R.drawable.netimgerror);
        imageView.setImageUrl(image, VolleyController.getInstance().getImageLoader());

        // A step of 0.01 lets an average such as 3.47 show as a partly filled star instead of
        // being rounded to a half or whole star.
        detailRating.setNumStars(5);
        detailRating.setMax(5);
        detailRating.setStepSize(.01f);
        detailRating.setRating(Float.valueOf(rating));
        // The listener is attached after setRating, so showing the stored average does not post a
        // rating. Only later changes, usually the user's touch, reach the listener.
        detailRating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // check if the user is not logged in
                if (!session.isLoggedIn()) {
                    // custom log in dialog
                    LoginDialog login = new LoginDialog(DetailActivity.this);
                    login.show();
                }
                else {
                    // The bar's own value is sent as text; a touch on the fourth star gives "4.0".
                    String updateRate = String.valueOf(ratingBar.getRating());
                    // uid is read from the local user table at each rating, so that a login made on
                    // this screen counts. It is only sent to the server when the session reports a login.
                    updateRating(demo_id, db.getUserDetails().get("uid"), updateRate);
                }
            }
        });

        descView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // desc is treated as a URL and opened in the custom tab built above.
                customTabsIntent.launchUrl(DetailActivity.this, Uri.parse(desc));
            }
        });

        // The four checks are independent, but the names differ, so at most one of them sets the
        // flag.
        if (regn.equals(us))
        {
            regionView.setImageResource(R.drawable.us);
        }
        if (regn.equals(eu))
        {
            regionView.setImageResource(R.drawable.eu);
        }
        if (regn.equals(jp))
        {
            regionView.setImageResource(R.drawable.jp);
        }
        if (regn.equals(kr))
        {
            regionView.setImageResource(R.drawable.kr);
        }

    }
    /**
     * The browser package that the custom tab service is bound to in onCreate.
     */
    public static final String CUSTOM_TAB_PACKAGE_NAME = "com.android.chrome";
    CustomTabsSession mCustomTabsSession;
    CustomTabsClient mClient;
    CustomTabsServiceConnection mCustomTabsServiceConnection;
    CustomTabsIntent customTabsIntent;
    /**
     * Builds a Branch content object for this demo and opens Branch's share sheet for it. It
     * depends on demoID, dlImg and the action bar title set in onCreate.
     */
    public void Share() {

        final String gotTry = getString(R.string.gotta_try);
        final CharSequence fromApp = getString(R.string.from_app);
        final String chkThs = getString(R.string.check_this);
        final String funDemo = getString(R.string.fun_demo);
        final String cpyTxt = getString(R.string.copy);
        final String addClip = getString(R.string.add_clip);
        final String morOpt = getString(R.string.mor_opts);
        /**
         * canonical identifier built from the demo_id
         * so the demo can be retrieved from it
         */
        BranchUniversalObject buo = new BranchUniversalObject()
                .setCanonicalIdentifier("item/12"+demoID)
                .setTitle(gotTry)
                .setContentDescription(getSupportActionBar().getTitle().toString()+fromApp)
                .setContentImageUrl(dlImg)
                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                .addContentMetadata("demo_id", demoID);
                Log.d("DL Image: ", dlImg);
        // Both the desktop and the iOS fallback parameters point to the same store listing.
        LinkProperties lp = new LinkProperties()
                .setChannel("facebook")
                .setChannel("email")
                .setChannel("twitter")
                .setChannel("instagram")
                .setChannel("gmail")
                .setFeature("sharing")
                .addControlParameter("$desktop_url", "https://play.google.com/store/apps/details?id=com.talletor.demoarchive")
                .addControlParameter("$ios_url", "https://play.google.com/store/apps/details?id=com.talletor.demoarchive");

        // The short URL made here is only logged; the share sheet below builds its own link from
        // the same object and properties.
        buo.generateShortUrl(getApplicationContext(), lp, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                if (error == null) {
                    Log.i("MyApp", "got my Branch link to share: " + url);
                }
            }
        });

        // The copy and more-options entries use platform drawables; the preferred options set
        // which targets the sheet lists first.
        ShareSheetStyle ss = new ShareSheetStyle(this, chkThs, funDemo)
                .setCopyUrlStyle(getResources().getDrawable(android.R.drawable.ic_menu_send), cpyTxt, addClip)
                .setMoreOptionStyle(getResources().getDrawable(android.R.drawable.ic_menu_search), morOpt)
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.FACEBOOK)
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.TWITTER)
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.FLICKR)
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.WHATS_APP)
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.EMAIL);

        // Marks the demo as publicly indexable, in line with the PUBLIC indexing mode set above.
        buo.listOnGoogleSearch(this);
        // Every share callback is empty, so the result of sharing is not acted on here.
        buo.showShareSheet(this, lp, ss,  new Branch.BranchLinkShareListener() {
            @Override
            public void onShareLinkDialogLaunched() {
            }
            @Override
            public void onShareLinkDialogDismissed() {
            }
            @Override
            public void onLinkShareResponse(String sharedLink, String sharedChannel, BranchError error) {
            }
            @Override
            public void onChannelSelected(String channelName) {
            }
        });
    }

    /**
     * Queues the zip at url with DownloadManager; the system then runs the download and shows its
     * progress notification.
     */
    private void downloadAndUnzipContent(String dName, String url) {
        // The list is cleared before the new id is added, so afterwards it holds only this
        // download's id.
        VolleyController.demoDLlist.clear();
        //Create Download Request
        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));

        //Allow Wifi and mobile networks, no roaming
        req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        // With roaming off, a mobile download waits until the device is no longer roaming.
        req.setAllowedOverRoaming(false);
        req.setTitle(dName);
        req.setDescription("Downloading "+dName);

        // The notification, the running-notification flag and the downloads UI setting all keep
        // the download visible to the user while it runs.
        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        req.setShowRunningNotification(true);
        req.setVisibleInDownloadsUi(true);

        // A title of "Foo" saves to DemoArchive/Foo.zip under the public Downloads directory; the
        // title is used as the file name exactly as given.
        req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "/DemoArchive/"+dName+".zip");

       refid = downloadManager.enqueue(req);   //enqueue puts the download request in the queue.
        Log.e("OUT", refid + "");
        VolleyController.demoDLlist.add(refid);
    }

    /**
     * Asks before downloading when Wi-Fi is not available. Continue queues the download and Cancel
     * only closes the dialog.
     */
    public void dlConfirm(final String dName, final String pkg){
        String contBtn = getResources().getString(R.string.btn_continue);
        String cnclBtn = getResources().getString(R.string.btn_cancel);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
//     Set the message to display
        alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
        alertDialogBuilder.setTitle(R.string.confTtl);
        alertDialogBuilder.setMessage(R.string.confMsg);
//     Set the Continue|Cancel button click handler
        alertDialogBuilder.setPositiveButton(contBtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                Log.d(TAG, "Dialog Zip: " + pkg);
                downloadAndUnzipContent(dName, pkg);
            }
        });
        alertDialogBuilder.setNegativeButton(cnclBtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Posts the demo id, user id and rating as form fields to Constants.RATING_URL. A reply whose
     * "error" is false shows a success Snackbar; otherwise its error_msg is shown.
     */
    public void updateRating(final String sid, final String userid, final String strNewRating) {
        StringRequest strReq = new StringRequest(Request.Method.POST, Constants.RATING_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(Constants.NEW_RATING, "Update Rating Response: " + response.toString());
                try {
                    // A body that is not JSON or lacks "error" throws JSONException; that is only
                    // printed, and the user sees no message.
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean("error");
                    // Check for error node in json
                    if (!error) {
                        // rating posted successfully
                        Snackbar.make(detVw, "Rating posted successfully", Snackbar.LENGTH_SHORT).show();
                    } else {
                        // Display the error message
                        String errorMsg = jObj.getString("error_msg");
                        Snackbar.make(detVw, errorMsg, Snackbar.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures are only logged; no Snackbar appears for them.
                Log.e(Constants.NEW_RATING, "Rating Update Error: " + error.getMessage());
            }
        }) {
            /**
             * Passing the request parameters
             * */
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to url
                Map<String, String> params = new HashMap<>();
                // The parameter names must match what the rating endpoint reads.
                params.put("demo_id", sid);
                params.put("userid", userid);
                params.put("rating", strNewRating);

                return params;
            }
        };
        // Adding request to request queue
        VolleyController.getInstance().addToRequestQueue(strReq, Constants.NEW_RATING_REQ);
    }
    /**
     * Returns true for the up and share items it handles itself; any other item goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retVal = true;

        switch (item.getItemId()){

            // home as up
            case android.R.id.home:
                // Goes to the parent activity declared for this screen instead of just finishing
                // it.
                NavUtils.navigateUpFromSameTask(this);
                break;
            case R.id.detail_share:
                Share();
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_detail, menu);

        return true;
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Unbinding comes before super.onDestroy and must use the application context that
        // onCreate bound with.
        getApplicationContext().unbindService(mCustomTabsServiceConnection);
        super.onDestroy();
    }
}
