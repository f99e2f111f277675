/*
 * Starts MainActivity under Robolectric with no active network and no store server running, then
 * checks that the drawer layout and game fragment are present and that the login status and the
 * list's empty view both show the offline text.
 */
package com.brinoto.ikoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsWithDrawerAndListAndShowsOfflineWithoutServer() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Done before startMain so that the activity is created with no active network already in
        // place.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity main = AppTest.startMain(null);
        assertNotNull(main.findViewById(R.id.drawer_layout));
        assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.game_fragment));
        assertEquals("You are offline.", AppTest.text(main, R.id.login_status));
        assertEquals("You are offline", AppTest.text(main, android.R.id.empty));
    }
}
