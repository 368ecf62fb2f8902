/*
 * Drives DetailActivity's rating bar as a user would. A star tap while logged out opens
 * LoginDialog, and a tap after logging in posts the rating, whose result appears in a snackbar.
 * The tests check the dialog, the session flag, the stored user and the server's stored rating.
 */
package com.talletor.demoarchive;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.MotionEvent;
import android.widget.*;

import com.talletor.demoarchive.usrutils.*;
import com.talletor.demoarchive.vwutils.dialogs.LoginDialog;

import java.net.URL;
import java.util.Scanner;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.*;

public class RatingTest extends AppTest {

    private static void tapStar(RatingBar bar, int star) {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // x lands in the middle of the chosen star out of five. With width 500 and star 2, x
            // is 500 × 1.5 / 5 = 150. DOWN then UP makes one tap.
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, bar.getWidth() * (star - 0.5f) / 5, 10, 0));
        }
    }

    private static Dialog logIn(DetailActivity detail, String password) {
        // Tapping any star while logged out should open the login dialog.
        tapStar(detail.findViewById(R.id.detailRating), 2);
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login instanceof LoginDialog && login.isShowing());
        ((EditText) login.findViewById(R.id.loginEmail)).setText("ada@example.com");
        ((EditText) login.findViewById(R.id.loginPassword)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        return login;
    }

    private static String snackbar(final DetailActivity detail) throws Exception {
        // The snackbar's text view exists only once the snackbar is shown, which happens after the
        // server's reply.
        await(() -> detail.findViewById(R.id.snackbar_text) != null);
        return ((TextView) detail.findViewById(R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void loginRefusesAnEmptyFieldAndAWrongPassword() throws Exception {
        DetailActivity detail = openDemo("Star Racer");
        // An empty password is refused before any request, so the toast is there at once.
        logIn(detail, "");
        assertEquals("Enter your email and password", ShadowToast.getTextOfLatestToast());
        // A wrong password reaches the server, and its "error_msg" comes back as a toast after a
        // reply.
        Dialog login = logIn(detail, "wrong");
        await(() -> "Wrong email or password".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(login.isShowing() && !new SessionManager(detail).isLoggedIn());
        // A refused login neither sets the flag nor stores a row.
        assertTrue(new SQLiteHandler(detail).getUserDetails().isEmpty());
    }

    @Test
    public void aStarTapAfterLoggingInPostsTheRating() throws Exception {
        DetailActivity detail = openDemo("Star Racer");
        // The server accepts this password, and the dialog dismisses itself.
        final Dialog login = logIn(detail, "lovelace");
        await(() -> !login.isShowing());
        assertTrue(new SessionManager(detail).isLoggedIn());
        assertEquals("5a1f0c", new SQLiteHandler(detail).getUserDetails().get("uid"));

        RatingBar bar = detail.findViewById(R.id.detailRating);
        tapStar(bar, 4);
        assertEquals("Rating posted successfully", snackbar(detail));
        // The "\\A" delimiter makes next() return the whole response as one token.
        String demos = new Scanner(new URL("http://localhost:8080/demos").openStream()).useDelimiter("\\A").next();
        // The server's first demo should now hold the rating the bar shows after the tap.
        assertEquals(bar.getRating(), new JSONArray(demos).getJSONObject(0).getDouble("demo_rating"), 0.001);
    }

    @Test
    public void showsTheServersRefusal() throws Exception {
        DetailActivity detail = openDemo("Star Racer");
        // The server refuses demo id "99", and its message is shown in the snackbar.
        detail.updateRating("99", "5a1f0c", "3.0");
        assertEquals("Unknown demo", snackbar(detail));
    }
}
