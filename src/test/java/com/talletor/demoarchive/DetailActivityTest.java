/*
 * Opens demos from the local server through the launcher and checks DetailActivity's screen,
 * downloads, links, sharing, up navigation and comments. Each test waits with await wherever the
 * screen depends on a network reply.
 */
package com.talletor.demoarchive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.widget.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

public class DetailActivityTest extends AppTest {

    @Test
    public void theLauncherOpensTheTappedDemoWithItsImageFromTheServer() throws Exception {
        DetailActivity detail = openDemo("Cave Quest");
        assertEquals("Cave Quest", detail.getSupportActionBar().getTitle());
        // These texts come from the server's record for Cave Quest.
        assertEquals("Size: 8 MB", ((TextView) detail.findViewById(R.id.detailSize)).getText());
        assertEquals("Released: 2015-11-02", ((TextView) detail.findViewById(R.id.detailDate)).getText());
        assertEquals(4.25f, ((RatingBar) detail.findViewById(R.id.detailRating)).getRating(), 0.001f);
        // The region extra selects this drawable.
        assertEquals(R.drawable.jp, shadowOf(((ImageView) detail.findViewById(R.id.regionImageView)).getDrawable()).getCreatedFromResId());
        final ImageView image = detail.findViewById(R.id.detailImageView);
        // Right after setup the image is still the netload default, because Volley hasn't answered
        // yet.
        assertEquals(R.drawable.netload, shadowOf(image.getDrawable()).getCreatedFromResId());
        // cave.png is 100 pixels wide
        await(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 100);
    }

    @Test
    public void showsTheErrorImageForAnImageTheServerLacks() throws Exception {
        final ImageView image = openDemo("Sky Pilot").findViewById(R.id.detailImageView);
        // Sky Pilot's image URL has no file on the server, so the loader ends on netimgerror.
        await(() -> shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable.netimgerror);
    }

    @Test
    public void downloadsAtOnceOnWifiAndAsksFirstOnOtherNetworks() throws Exception {
        DetailActivity detail = openDemo("Cave Quest");
        ShadowDownloadManager downloads = shadowOf((DownloadManager) detail.getSystemService(Context.DOWNLOAD_SERVICE));
        // With no Wi-Fi, each click asks first. The negative answer queues nothing and the
        // positive one queues one download, so the count is 1.
        for (int button : new int[] {Dialog.BUTTON_NEGATIVE, Dialog.BUTTON_POSITIVE}) {
            detail.findViewById(R.id.zDlImg).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            // This runs the work the dialog click posted to the main looper before the next round.
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, downloads.getRequestCount());

        // A connected Wi-Fi network makes isWifiAvailable true, so the next click downloads
        // without asking and the count becomes 2.
        shadowOf((ConnectivityManager) detail.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        detail.findViewById(R.id.zDlImg).performClick();
        assertEquals(2, downloads.getRequestCount());
        // The first stored id belongs to the download from the positive answer in the loop above.
        ShadowDownloadManager.ShadowRequest req = shadowOf(downloads.getRequest(VolleyController.demoDLlist.get(0)));
        assertEquals("http://localhost:8080/files/cave.zip", req.getUri().toString());
        assertEquals("Cave Quest", req.getTitle());
        assertEquals("Downloading Cave Quest", req.getDescription());
        assertTrue(req.getDestination().getPath().endsWith("Download//DemoArchive/Cave Quest.zip"));
    }

    @Test
    public void moreInfoOpensTheDescUrlInACustomTab() throws Exception {
        DetailActivity detail = openDemo("Cave Quest");
        detail.findViewById(R.id.moreInfo).performClick();
        // Opening the page in a custom tab carries the customtabs session extra on the intent.
        Intent tab = shadowOf(detail).getNextStartedActivity();
        assertEquals("https://en.wikipedia.org/wiki/Platform_game", tab.getDataString());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
        // After recreating, exactly one service connection stays bound, not one for each instance.
        detail.recreate();
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowOf(detail.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void shareOpensBranchsShareSheet() throws Exception {
        // The Branch instance comes from VolleyController.onCreate.
        shadowOf(openDemo("Cave Quest")).clickMenuItem(R.id.detail_share);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.getClass().getName().startsWith("io.branch.") && sheet.isShowing());
    }

    @Test
    public void upGoesToTheLauncher() throws Exception {
        DetailActivity detail = openDemo("Cave Quest");
        // ShadowUpActivity turns navigateUpTo into a start of MainActivity that can be checked.
        shadowOf(detail).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void commentsShowTheServersCommentsForTheDemo() throws Exception {
        DetailActivity detail = openDemo("Cave Quest");
        detail.findViewById(R.id.commentsfab).performClick();
        // Comments is built from the intent DetailActivity started, which carries the name, rating
        // and demo id.
        Comments comments = Robolectric.buildActivity(Comments.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        assertEquals("Cave Quest", comments.getTitle().toString());
        assertEquals(4.25f, ((RatingBar) comments.findViewById(R.id.commentsRating)).getRating(), 0.001f);
        final ListView list = comments.findViewById(R.id.commentsList);
        await(() -> list.getCount() == 1);
        // Cave Quest has a single comment on the server, shown as "name: comment".
        assertEquals("Grace: Great caves.", list.getItemAtPosition(0));
    }
}
