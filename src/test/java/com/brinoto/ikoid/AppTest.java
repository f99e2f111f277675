package com.brinoto.ikoid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import store.StoreServer;

/** Runs each test against a fresh store stand-in at R.string.SERVER. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final Context ctx = RuntimeEnvironment.getApplication();
    protected StoreServer server;

    @Before
    public void startServer() throws IOException {
        // The server listens at the address the app reads from R.string.SERVER, so RESTcall
        // reaches it unchanged.
        server = new StoreServer(ctx.getString(R.string.SERVER));
        server.start();
    }

    @After
    public void stopServer() {
        // A new server is made for each test, so no users or sessions carry over.
        server.stop();
    }

    /** Registers a user who owns these games, and keeps the session as the sign-in screen does. */
    protected void signIn(String mail, String... packages) {
        // Always uses the password "secret"; signing in on a screen in other tests relies on it.
        RESTcall call = new RESTcall(ctx);
        call.register(mail, "secret");
        for (String packageName : packages)
            server.grant(mail, packageName);
        LoginResult login = call.login(mail, "secret");
        // Only cookie and uid are stored, without rememberMe, so no login is kept for replaying.
        Preferences.getSettings(ctx).edit().putString("cookie", login.getSession()).putInt("uid", login.getUid()).commit();
    }

    /** The loaders and tasks run on real threads: run the main looper until done holds. */
    static void waitFor(BooleanSupplier done) {
        // A 20 s ceiling, so a condition that never holds fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the main-thread work, such as onPostExecute, that the background threads have
            // posted.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts MainActivity (with this intent, or none) and waits until the list and the drawer have loaded. */
    static MainActivity startMain(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // A GONE progress view marks the list as loaded. The pattern matches every final drawer
        // status but not "Refreshing...".
        waitFor(() -> main.findViewById(android.R.id.progress).getVisibility() == View.GONE
                && text(main, R.id.login_status).matches("You .*|.*maintenance.*"));
        return main;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
