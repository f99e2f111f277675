/*
 * Calls RESTcall directly against the test store server to pin down each result: login and
 * register outcomes, the LOGIN state for each server condition, the game list and its cache
 * fallback, and device token registration. It also checks the list as MainActivity shows it. Each
 * RESTcall is made anew and reads the session that signIn stored in the default shared
 * preferences.
 */
package com.brinoto.ikoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;

public class RESTcallTest extends AppTest {

    @Test
    public void loginGivesTheSessionOrTheServersError() {
        new RESTcall(ctx).register("ann@mail.test", "secret");
        LoginResult login = new RESTcall(ctx).login("ann@mail.test", "secret");
        assertTrue(login.getSuccess());
        assertEquals(1, login.getUid());
        assertEquals("ann@mail.test", login.getUser());
        // The session holds the cookie name together with its value, as stored for later requests.
        assertTrue(login.getSession().startsWith("SESSikoid="));
        assertEquals("Wrong username or password.", new RESTcall(ctx).login("ann@mail.test", "wrong").getError());
        // Under maintenance the login answer is the same maintenance text that the drawer shows.
        server.setMaintenance(true);
        assertEquals("ikoid.com is in maintenance,\nwe will be back shortly.", new RESTcall(ctx).login("ann@mail.test", "secret").getError());
    }

    @Test
    public void isLoggedInTellsTheSessionsState() {
        // Each server condition maps to one LOGIN value: no session gives LOGGED_OUT, a signed-in
        // session LOGGED_IN, maintenance MAINTENANCE, and a stopped server OFFLINE.
        assertEquals(WorkerFragment.LOGIN.LOGGED_OUT, new RESTcall(ctx).isLoggedIn());
        signIn("ann@mail.test");
        assertEquals(WorkerFragment.LOGIN.LOGGED_IN, new RESTcall(ctx).isLoggedIn());
        server.setMaintenance(true);
        assertEquals(WorkerFragment.LOGIN.MAINTENANCE, new RESTcall(ctx).isLoggedIn());
        server.stop();
        assertEquals(WorkerFragment.LOGIN.OFFLINE, new RESTcall(ctx).isLoggedIn());
    }

    @Test
    public void getGameListGivesTheGrantedGamesWithIconsOrTheCache() {
        signIn("ann@mail.test", "com.pixelforge.zap", "com.northpier.racer");
        // The two granted games come back in name order, the racer before the zap game, each with
        // its own decoded icon.
        GameList games = new RESTcall(ctx).getGameList(null, null);
        assertEquals(2, games.size());
        assertEquals("Rock & Roll Racer", games.get(0).getName());
        assertEquals(0xFFD03030, games.get(0).getBitmap(ctx).getPixel(0, 0));
        assertEquals("com.pixelforge.zap", games.get(1).getPackageName());
        assertEquals(Integer.valueOf(2), games.get(1).getVersionCode());
        // With the server stopped, the very list passed in as cache comes back, not a copy of it.
        server.stop();
        GameList cached = new GameList();
        assertSame(cached, new RESTcall(ctx).getGameList(null, cached));
    }

    @Test
    public void logoutEndsTheSession() {
        signIn("ann@mail.test");
        assertTrue(new RESTcall(ctx).logout());
        assertEquals(WorkerFragment.LOGIN.LOGGED_OUT, new RESTcall(ctx).isLoggedIn());
    }

    @Test
    public void registerGivesTheUidOrTheFormErrorsAsText() {
        RegisterResult registered = new RESTcall(ctx).register("ann@mail.test", "secret");
        assertTrue(registered.getSuccess());
        assertEquals(1, registered.getUid());
        // A taken address and an empty password fail in one call, each with its own field message.
        RegisterResult refused = new RESTcall(ctx).register("ann@mail.test", "");
        assertFalse(refused.getSuccess());
        assertEquals("The e-mail address ann@mail.test is already taken.", refused.getMailError());
        assertEquals("Password field is required.", refused.getPassError());
    }

    @Test
    public void registerAndUnregisterDevice() {
        signIn("ann@mail.test");
        GCMResult registered = new RESTcall(ctx).registerDevice("device-1");
        assertTrue(registered.getSuccess());
        assertEquals("This device token was successfully stored in the database.", registered.getMessage());
        assertTrue(new RESTcall(ctx).unregisterDevice("device-1").getSuccess());
        // Unregistering the same token a second time fails with a not-found message.
        GCMResult unknown = new RESTcall(ctx).unregisterDevice("device-1");
        assertFalse(unknown.getSuccess());
        assertEquals("This device token was not found.", unknown.getMessage());
    }

    @Test
    public void theListShowsTheUsersGamesUpdatesFirstThenByName() {
        // The garden game installed at version 5 is behind the store, so as an update it sorts
        // first; the other two follow by name.
        signIn("ann@mail.test", "com.pixelforge.zap", "com.greenleaf.garden", "com.northpier.racer");
        PackageInfo older = new PackageInfo();
        older.packageName = "com.greenleaf.garden";
        older.versionCode = 5;
        shadowOf(ctx.getPackageManager()).installPackage(older);
        MainActivity main = startMain(null);
        assertEquals("You are logged in.", text(main, R.id.login_status));
        ListView list = (ListView) main.findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        assertEquals(3, rows.getCount());
        assertEquals("Puzzle Garden", ((Game) rows.getItem(0)).getName());
        assertEquals("Rock & Roll Racer", ((Game) rows.getItem(1)).getName());
        assertEquals("Zap Invaders", ((Game) rows.getItem(2)).getName());
        assertEquals("Update", ((Button) rows.getView(0, null, list).findViewById(R.id.button)).getText().toString());
        // The pixel check shows each game received its own icon rather than a shared one.
        assertEquals(0xFF3050D0, ((Game) rows.getItem(2)).getBitmap(ctx).getPixel(0, 0));
    }

    @Test
    public void aUserWithoutGamesIsToldSo() {
        // A user with no granted games gets the empty-list text instead of rows.
        signIn("bob@mail.test");
        MainActivity main = startMain(null);
        assertEquals("You have not purchased or redeemed any bundles yet", text(main, android.R.id.empty));
    }
}
