/*
 * Signs the user in with the email and password fields through a LoginTask, which calls
 * RESTcall.login on a background thread and handles the answer on the main thread. On failure the
 * server's error text is shown and the screen stays open. On success the session cookie, uid and
 * remember-me choice go to the default shared preferences, then MainActivity is started with
 * CLEAR_TOP and this screen finishes.
 */
package com.brinoto.ikoid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The sign-in screen. It logs in off the main thread and stores the session that RESTcall and
 * FetchGamesTask read back, then brings MainActivity back anew, so that it loads with the session.
 */
public class LoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field values are read here on the main thread and passed in, since the
                // task's background step must not touch views.
                new LoginTask().execute(getField(R.id.email), getField(R.id.password));
            }
        });
    }

    private String getField(int id) {
        return ((EditText) findViewById(id)).getText().toString();
    }

    private class LoginTask extends AsyncTask<String, Void, LoginResult> {
        private String username;
        private String password;

        @Override
        protected LoginResult doInBackground(String... params) {
            // The credentials are kept in the task so that onPostExecute can store them when
            // remember-me is checked.
            username = params[0];
            password = params[1];
            return new RESTcall(getApplicationContext()).login(username, password);
        }

        @Override
        protected void onPostExecute(LoginResult result) {
            // A failed login returns before the editor is opened, so the stored session stays as
            // it was and the user can try again.
            if (!result.getSuccess()) {
                ((TextView) findViewById(R.id.error)).setText(result.getError());
                return;
            }
            boolean rememberMe = ((CheckBox) findViewById(R.id.remember_me)).isChecked();
            SharedPreferences.Editor editor = Preferences.getSettings(LoginActivity.this).edit();
            editor.putString("cookie", result.getSession());
            editor.putInt("uid", result.getUid());
            editor.putBoolean("rememberMe", rememberMe);
            // The credentials are stored only when remember-me is checked.
            if (rememberMe) {
                editor.putString("username", username);
                editor.putString("password", password);
            }
            // commit writes synchronously, so the session is in place before MainActivity starts
            // and reads it.
            editor.commit();
            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
            // CLEAR_TOP finishes the activities above an existing MainActivity and recreates it,
            // so the list loads again with the new session.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }
}
