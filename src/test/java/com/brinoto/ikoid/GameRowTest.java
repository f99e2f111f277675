/*
 * Exercises a single game row in MainActivity's list against the test store server, with one user
 * who owns one game. Setup signs in, starts MainActivity and waits for the list. Each test then
 * drives the row through clicks, pop-up items, download-complete and package broadcasts and the
 * package manager shadow. It checks the button text, started intents, toasts, dialogs and the
 * cache.
 */
package com.brinoto.ikoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** ann@mail.test owns one game, listed in MainActivity. */
public class GameRowTest extends AppTest {
    static final String RACER = "com.northpier.racer";
    private MainActivity main;
    private ListView list;

    @Before
    @Override
    public void startServer() throws IOException {
        super.startServer();
        signIn("ann@mail.test", RACER);
        main = startMain(null);
        list = (ListView) main.findViewById(android.R.id.list);
    }

    /**
     * Builds a fresh view for position 0 on each call, so the button text reflects the game's
     * state at that moment rather than a stale row.
     */
    private View row() {
        return list.getAdapter().getView(0, null, list);
    }

    private Game game() {
        return (Game) list.getAdapter().getItem(0);
    }

    private String button() {
        return ((Button) row().findViewById(R.id.button)).getText().toString();
    }

    /**
     * Opens the row's pop-up and invokes its listener directly with the chosen item, which reaches
     * GameFragment.onPopupClick with the menu view.
     */
    private void popup(int item) {
        row().findViewById(R.id.menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * Returns the request shadow for the game's current download id, so a download must have been
     * enqueued first.
     */
    private ShadowDownloadManager.ShadowRequest download() {
        return Shadow.extract(downloads().getRequest(game().getDownload()));
    }

    /**
     * Idling the main looper delivers the broadcast to registered receivers before the test goes
     * on.
     */
    private void broadcast(Intent intent) {
        ctx.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Marks the game's download as successful, then sends the completion broadcast carrying its
     * id, as the download manager does.
     */
    private void complete() {
        download().setStatus(DownloadManager.STATUS_SUCCESSFUL);
        broadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, game().getDownload()));
    }

    /**
     * Installs the game at the given version code in the package manager shadow, then announces it
     * with a package: URI the way the system does.
     */
    private void install(int versionCode, String action) {
        PackageInfo info = new PackageInfo();
        info.packageName = RACER;
        info.versionCode = versionCode;
        shadowOf(ctx.getPackageManager()).installPackage(info);
        broadcast(new Intent(action, Uri.parse("package:" + RACER)));
    }

    @Test
    public void installDownloadsWithTheCookieAndCancelRemovesIt() {
        // Install starts a download that sends the stored session cookie and allows both Wi-Fi and
        // mobile networks; a second click cancels it, removes the request and restores Install.
        row().findViewById(R.id.button).performClick();
        assertEquals("Cancel", button());
        assertTrue(download().getRequestHeaders().contains(Pair.create("Cookie", Preferences.getSettings(ctx).getString("cookie", null))));
        assertEquals(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE, download().getAllowedNetworkTypes());
        row().findViewById(R.id.button).performClick();
        assertEquals(0, downloads().getRequestCount());
        assertEquals("Install", button());
    }

    @Test
    public void playLaunchesAnInstalledGame() {
        // A launcher activity with MAIN and LAUNCHER is registered so that Play has something to
        // start.
        ComponentName launcher = new ComponentName(RACER, RACER + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // Version 3 counts as current: in packageEventsSetTheStateAndRewriteTheCache, version 2
        // shows Update and version 3 shows Play.
        install(3, Intent.ACTION_PACKAGE_ADDED);
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        assertEquals("Play", button());
        row().findViewById(R.id.button).performClick();
        assertEquals(launcher, shadowOf(main).getNextStartedActivity().getComponent());
    }

    @Test
    public void aFinishedDownloadOpensTheInstaller() {
        row().findViewById(R.id.button).performClick();
        // The completed download opens the package installer on the APK file, and the row goes
        // back to Install.
        complete();
        Intent installer = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue(installer.getData().getPath().endsWith("/ikoid.com/racer.apk"));
        assertEquals("Install", button());
    }

    @Test
    public void aNotificationClickBringsMainActivityBack() {
        // Clicking the download notification must start MainActivity again.
        broadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void packageEventsSetTheStateAndRewriteTheCache() {
        GameFragment fragment = (GameFragment) main.getSupportFragmentManager().findFragmentById(R.id.game_fragment);
        // Version 2 is older than the store's, so the row shows Update, and the same state is
        // written to the cache that readCache returns.
        install(2, Intent.ACTION_PACKAGE_ADDED);
        assertEquals("Update", button());
        assertEquals(Game.State.GAME_STATE_UPDATE, fragment.readCache().get(0).getState());
        install(3, Intent.ACTION_PACKAGE_REPLACED);
        assertEquals("Play", button());
        // The package is removed from the shadow before the REMOVED broadcast, so the package
        // manager agrees with the event when it is handled.
        shadowOf(ctx.getPackageManager()).removePackage(RACER);
        broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + RACER)));
        assertEquals("Install", button());
        assertEquals(Game.State.GAME_STATE_UNINSTALLED, fragment.readCache().get(0).getState());
    }

    @Test
    public void aLongClickAsksToUninstallAnInstalledGame() {
        install(3, Intent.ACTION_PACKAGE_ADDED);
        // A long click on an installed game asks the system to delete its package through
        // ACTION_DELETE.
        list.getOnItemLongClickListener().onItemLongClick(list, row(), 0, 0);
        Intent uninstall = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + RACER, uninstall.getDataString());
    }

    @Test
    public void downloadOnlyDownloadsWithoutInstalling() {
        // Download only marks the game, so on completion a toast names the game and no installer
        // is started.
        popup(R.id.download_only);
        assertTrue(game().downloadOnly());
        complete();
        assertEquals("Downloaded Rock & Roll Racer", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aboutShowsTheSizeAndOffersToEraseADownloadedApk() throws IOException {
        popup(R.id.about);
        // Before any download the dialog gives only the size; once an APK exists at the game's
        // path, it also offers to erase the file, and its positive button deletes it and confirms
        // with a toast.
        assertEquals("The size of this APK is 12.4 MB.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        popup(R.id.download_only);
        complete();
        File apk = new File(game().getPath());
        // The APK is created here because the completed download leaves no file in the test.
        assertTrue(apk.createNewFile());
        popup(R.id.about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The size of this APK is 12.4 MB.\nWould you like to erase this file?", shadowOf(about).getMessage());
        about.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the erase and its toast run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(apk.exists());
        assertEquals("Erased successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theWifiOnlySettingKeepsDownloadsToWifi() {
        // Opens the real settings screen from the drawer and checks Wi-Fi only, so the next
        // download allows the Wi-Fi network type alone.
        main.findViewById(R.id.settings).performClick();
        Preferences settings = Robolectric.buildActivity(Preferences.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((CheckBoxPreference) settings.findPreference("general_download_wifi_only")).setChecked(true);
        row().findViewById(R.id.button).performClick();
        assertEquals(DownloadManager.Request.NETWORK_WIFI, download().getAllowedNetworkTypes());
    }

    @Test
    public void theCachedListIsShownFirstOnTheNextStart() {
        // A second game is granted after the cache was written. The next start therefore shows the
        // single cached game with its decoded icon first, then grows to two rows once the server's
        // list arrives.
        server.grant("ann@mail.test", "com.greenleaf.garden");
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView cached = (ListView) next.findViewById(android.R.id.list);
        assertEquals(1, cached.getAdapter().getCount());
        assertEquals(0xFFD03030, ((Game) cached.getAdapter().getItem(0)).getBitmap(ctx).getPixel(0, 0));
        waitFor(() -> cached.getAdapter().getCount() == 2);
    }
}
