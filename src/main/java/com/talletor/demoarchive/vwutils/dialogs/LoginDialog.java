/*
 * Shows an email and password form over the given activity. The button checks both fields, then
 * POSTs them as form parameters to LOGIN_URL. If the reply's "error" is false, the user is stored
 * through SQLiteHandler, SessionManager is set to logged in, and the dialog closes. Otherwise the
 * server's "error_msg" is toasted and the dialog stays open for another try.
 */
package com.talletor.demoarchive.vwutils.dialogs;

import android.app.Activity;
import android.support.v7.app.AppCompatDialog;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.talletor.demoarchive.R;
import com.talletor.demoarchive.VolleyController;
import com.talletor.demoarchive.ntutils.Constants;
import com.talletor.demoarchive.usrutils.SQLiteHandler;
import com.talletor.demoarchive.usrutils.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginDialog extends AppCompatDialog {

    public LoginDialog(final Activity activity) {
        super(activity);
        setTitle(R.string.login);
        setContentView(R.layout.login_dialog);
        final EditText inputEmail = findViewById(R.id.loginEmail);
        final EditText inputPassword = findViewById(R.id.loginPassword);
        findViewById(R.id.loginButton).setOnClickListener(v -> {
            // The email is trimmed but the password isn't, so an email of only spaces counts as
            // empty.
            final String email = inputEmail.getText().toString().trim();
            final String password = inputPassword.getText().toString();
            if (email.isEmpty() || password.isEmpty()) {
                Toast.makeText(activity, R.string.login_empty, Toast.LENGTH_LONG).show();
                return;
            }
            // Volley delivers the response on the main thread, which is why it can toast and
            // dismiss here.
            StringRequest strReq = new StringRequest(Request.Method.POST, Constants.LOGIN_URL, response -> {
                try {
                    JSONObject jObj = new JSONObject(response);
                    // If "error" is missing, getBoolean throws, the catch below takes it, and the
                    // dialog stays open without a message.
                    if (!jObj.getBoolean("error")) {
                        JSONObject user = jObj.getJSONObject("user");
                        // The uid is read from the top level of the reply, while name and email
                        // come from its "user" object. The application context keeps the database
                        // helper from holding the activity.
                        new SQLiteHandler(activity.getApplicationContext()).addUser(user.getString("name"), user.getString("email"), jObj.getString("uid"));
                        new SessionManager(activity.getApplicationContext()).setLogin(true);
                        dismiss();
                    } else {
                        Toast.makeText(activity, jObj.getString("error_msg"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }, null) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("email", email);
                    params.put("password", password);
                    return params;
                }
            };
            VolleyController.getInstance().addToRequestQueue(strReq, "req_login");
        });
    }
}
