/*
 * Drives the sign-in flow end to end through the drawer, the login screen and a fresh
 * MainActivity, with one registered user who owns one game. signInOnScreen waits until the login
 * screen either finishes or shows an error. Each test can then check what was stored and what
 * MainActivity shows afterwards.
 */
package com.brinoto.ikoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTest {

    /** Opens the sign-in screen from the drawer, fills it in and signs in. */
    private LoginActivity signInOnScreen(String password, boolean rememberMe) {
        MainActivity main = startMain(null);
        // The drawer must report logged out, since only then is the sign-in entry visible to
        // click.
        assertEquals("You are logged out.", text(main, R.id.login_status));
        main.findViewById(R.id.sign_in).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText("ann@mail.test");
        ((EditText) login.findViewById(R.id.password)).setText(password);
        ((CheckBox) login.findViewById(R.id.remember_me)).setChecked(rememberMe);
        login.findViewById(R.id.sign_in).performClick();
        // Finishing signals success and a non-empty error signals failure; the wait ends on
        // whichever comes first.
        waitFor(() -> login.isFinishing() || !text(login, R.id.error).isEmpty());
        return login;
    }

    private static int listed(MainActivity main) {
        return ((ListView) main.findViewById(android.R.id.list)).getAdapter().getCount();
    }

    /** ann@mail.test owns one game. */
    @Before
    @Override
    public void startServer() throws IOException {
        super.startServer();
        new RESTcall(ctx).register("ann@mail.test", "secret");
        server.grant("ann@mail.test", "com.northpier.racer");
    }

    @Test
    public void signingInOnTheScreenBringsTheUsersList() {
        LoginActivity login = signInOnScreen("secret", false);
        assertTrue(login.isFinishing());
        // The default of true makes this check fail if the flag was never written.
        assertFalse(Preferences.getSettings(ctx).getBoolean("rememberMe", true));
        // The intent that LoginActivity started is used to start MainActivity, which then loads
        // with the stored session.
        MainActivity main = startMain(shadowOf(login).getNextStartedActivity());
        assertEquals("You are logged in.", text(main, R.id.login_status));
        assertEquals(1, listed(main));
    }

    @Test
    public void aWrongPasswordShowsTheError() {
        LoginActivity login = signInOnScreen("wrong", false);
        assertFalse(login.isFinishing());
        assertEquals("Wrong username or password.", text(login, R.id.error));
    }

    @Test
    public void aRememberedLoginIsReplayedWhenTheServerEndedTheSession() {
        signInOnScreen("secret", true);
        String cookie = Preferences.getSettings(ctx).getString("cookie", null);
        // Logging out ends the stored session on the server. The next start must log in again with
        // the remembered credentials, which yields the list and a new cookie.
        assertTrue(new RESTcall(ctx).logout());
        MainActivity main = startMain(null);
        assertEquals(1, listed(main));
        assertNotEquals(cookie, Preferences.getSettings(ctx).getString("cookie", null));
    }
}
