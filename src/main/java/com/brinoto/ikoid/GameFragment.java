/*
 * Shows the user's games in a list, marks each one installed, updatable or uninstalled by
 * comparing the device's installed version code with the listed one, and drives downloads through
 * DownloadManager and installs through the system package installer. A loader seeded with the
 * serialized cache delivers the list. Two broadcast receivers, registered in onCreate and
 * unregistered in onDestroyView, react to download completion and package changes. Each receiver
 * updates the matching Game, re-sorts the adapter and rewrites the cache. The hosting activity
 * must implement OnFragmentInteractionListener, which is told when a load finishes.
 */
package com.brinoto.ikoid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Comparator;
import java.util.List;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnFragmentInteractionListener}
 * interface.
 */
public class GameFragment extends Fragment implements OnLoadDataListener, LoaderManager.LoaderCallbacks<List<Game>>, AdapterView.OnItemLongClickListener {
    static final String TAG = "ikoid:GameFragment";
    /**
     * Host activity captured in onCreate; used for system services, receiver registration, toasts
     * and package lookups.
     */
    private FragmentActivity ctx;
    /**
     * The list delivered by the loader after version states are applied; shared by both receivers
     * and the button handlers; null until the first non-empty load.
     */
    private GameList gameList;
    private GameListAdapter mAdapter;
    /**
     * Obtained in onCreate; used to enqueue, query by id and remove downloads.
     */
    private DownloadManager downloadManager;
    private TextView emptyText;
    private ProgressBar progressBar;

    // Container Activity must implement this interface
    private OnFragmentInteractionListener mListener;

    /**
     * The fragment's ListView/GridView.
     */
    private AbsListView mListView;

    public GameFragment() {
    }

    /**
     * Returns null before the first non-empty load finishes.
     */
    public GameList getGameList() {
        return gameList;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Both receivers were registered on this same activity in onCreate, so they must be
        // unregistered from it here.
        ctx.unregisterReceiver(onDownloadEvent);
        ctx.unregisterReceiver(onPackageEvent);
        super.onDestroyView();
    }

    /**
     * Re-sorting after the notify moves games that just changed to or from the update state to
     * their new position.
     */
    public void updateView() {
        mAdapter.notifyDataSetChanged();
        mAdapter.sort(GAME_COMPARATOR);
    }

    // This event is triggered when a download completes
    BroadcastReceiver onDownloadEvent = new BroadcastReceiver() {
        // Handles only the two actions added to the filter in onCreate: a notification click and a
        // finished download.
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // when a notification is clicked
            if (intent.getAction().equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
                // Tapping a download notification brings MainActivity forward; CLEAR_TOP with
                // SINGLE_TOP reuses an existing instance instead of stacking a new one.
                Intent notificationIntent = new Intent(ctx, MainActivity.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(notificationIntent);
            } else {
                // when download complete
                if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE) && gameList != null) {
                    // The id is matched against the one stored by downloadAndInstall, so downloads
                    // whose id no game holds are ignored.
                    long downloadReference = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
                    for (final Game game : gameList) {
                        if (game.getDownload() == downloadReference) {
                            // Cleared whatever the outcome, so the game's button leaves its cancel
                            // mode.
                            game.setDownloading(false);
                            // Using DownloadManager to query download status
                            DownloadManager.Query q = new DownloadManager.Query();
                            q.setFilterById(downloadReference);
                            // Querying by the single id gives at most one row, which is read with
                            // moveToFirst.
                            Cursor c = downloadManager.query(q);
                            if (c.moveToFirst()) {
                                if (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                                    // The local URI is kept on the game so a later
                                    // downloadAndInstall can find the existing file instead of
                                    // downloading again.
                                    String path = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                                    game.setPath(path);
                                    Log.i("handleData()", "Download URI: " + path);
                                    // The downloadOnly flag recorded at enqueue time decides
                                    // between starting the installer and just reporting the
                                    // download.
                                    if (!game.downloadOnly())
                                        install(ctx, game);
                                    else
                                        Toast.makeText(ctx, "Downloaded " + game.getName(), Toast.LENGTH_SHORT).show();
                                } else {
                                    // Pending, running or paused statuses fall through here with
                                    // no change besides the cleared downloading flag.
                                    if (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
                                        Log.i("handleData()", "Reason: " + c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON)));
                                        Log.d(TAG, "download canceled");
                                    }
                                }
                            }
                            c.close();
                            updateView();
                            // Persisting lets the cleared flag and the new path survive a restart
                            // through readCache.
                            writeCache(getGameList());
                            // Only the first game holding this download id is handled.
                            break;
                        }
                    }
                }
            }
        }
    };

    BroadcastReceiver onPackageEvent = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Package changes that arrive before the first load are ignored.
            if (gameList != null) {
                // The broadcast data is a URI of the form package:name; for example
                // package:com.example.game yields com.example.game.
                String packageName = intent.getData().toString().substring("package:".length());
                // Null once the package has been removed, which maps to the uninstalled state
                // below.
                PackageInfo pInfo = getPackageInfo(context, packageName);
                for (final Game game : gameList) {
                    if (game.getPackageName().equals(packageName)) {
                        // update version
                        if (pInfo != null) {
                            // Example: installed versionCode 3 against a listed 5 gives UPDATE; an
                            // installed 5 or higher gives INSTALLED.
                            if (pInfo.versionCode < game.getVersionCode())
                                game.setState(Game.State.GAME_STATE_UPDATE);
                            else
                                game.setState(Game.State.GAME_STATE_INSTALLED);
                        } else {
                            game.setState(Game.State.GAME_STATE_UNINSTALLED);
                        }
                        updateView();
                        writeCache(getGameList());
                        break;
                    }
                }
            }
        }
    };

    /**
     * Starts the system installer on the game's URI, then sets a state from comparing the APK's
     * version with the installed one before the installer finishes; onPackageEvent sets it again
     * when the system reports the package added or replaced.
     */
    public void install(Context ctx, Game game) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setDataAndType(game.getUri(), "application/vnd.android.package-archive");
        startActivity(intent);
        // Reads package name and version code directly from the APK file at the game's path.
        PackageInfo pInfoAPK = ctx.getPackageManager().getPackageArchiveInfo(game.getPath(), 0);
        if (pInfoAPK != null) { // doublecheck just in case of a corrupt APK
            // The state is left untouched when the APK declares a different package than the game
            // entry.
            if (game.getPackageName().equals(pInfoAPK.packageName)) {
                PackageInfo pInfo = getPackageInfo(ctx, game.getPackageName());
                if (pInfo != null) { // Upgrade
                    // Example: APK versionCode 6 against installed 4 gives UPDATE; an APK at 4 or
                    // lower gives INSTALLED.
                    if (pInfoAPK.versionCode > pInfo.versionCode) {
                        game.setState(Game.State.GAME_STATE_UPDATE);
                    } else {
                        game.setState(Game.State.GAME_STATE_INSTALLED);
                    }
                } else { // New install
                    // Not installed yet, so the game stays uninstalled until the package-added
                    // broadcast arrives.
                    game.setState(Game.State.GAME_STATE_UNINSTALLED);
                }
            }
        }
    }

    /**
     * Returns null when the package is not installed; the swallowed NameNotFoundException is how
     * every caller here detects that case.
     */
    protected PackageInfo getPackageInfo(Context context, String packageName) {
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            Log.d(TAG, pInfo.packageName + " " + pInfo.versionName + " " + pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return pInfo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach has already run, so the activity is available here.
        ctx = getActivity();
        mAdapter = new GameListAdapter(getActivity(), this);
        // Loader id 0; onCreateLoader builds the task from the cached list and onLoadFinished
        // receives its result.
        getLoaderManager().initLoader(0, null, this);
        downloadManager = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        IntentFilter dlIntentFilter = new IntentFilter();
        dlIntentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        dlIntentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        ctx.registerReceiver(onDownloadEvent, dlIntentFilter);
        IntentFilter pkgIntentFilter = new IntentFilter();
        pkgIntentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        pkgIntentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        pkgIntentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a package: data URI, and without this scheme the filter would
        // match none of them.
        pkgIntentFilter.addDataScheme("package");
        ctx.registerReceiver(onPackageEvent, pkgIntentFilter);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must supply the list, empty and progress ids looked up below.
        View view = inflater.inflate(R.layout.fragment_game, container, false);

        // Set the adapter
        mListView = (AbsListView) view.findViewById(android.R.id.list);
        mListView.setAdapter(mAdapter);

        // Set OnItemLongClickListener so we can be notified on item long clicks
        mListView.setOnItemLongClickListener(this);
        emptyText = (TextView) view.findViewById(android.R.id.empty);
        // The list shows emptyText whenever the adapter is empty; its wording is set in
        // onLoadFinished.
        mListView.setEmptyView(emptyText);
        progressBar = (ProgressBar) view.findViewById(android.R.id.progress);
        // Stays visible until onLoadFinished hides it.
        progressBar.setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Rethrown with a message naming the activity so a host without the interface fails at
            // attach time.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the fragment stops holding the activity.
        mListener = null;
    }

    /**
     * Callback for Install Button
     */
    public void onButtonClick(View view) {
        // The clicked view's tag must hold the Game it stands for.
        Game game = (Game) view.getTag();
        // While a download runs the button acts as cancel: the download is removed and the state
        // recomputed from the device.
        if (game.isDownloading()) {
            // Cancel
            PackageInfo pInfo = getPackageInfo(ctx, game.getPackageName());
            // The list entry is found by package name, and its stored download id is the one
            // removed.
            for (final Game g : gameList) {
                if (game.getPackageName().equals(g.getPackageName())) {
                    int i = downloadManager.remove(g.getDownload());
                    Log.d(TAG, i+" "+game.toString());
                    // Same version rule as onLoadFinished, so cancelling restores the state the
                    // game had before the download.
                    if (pInfo != null) {
                        if (pInfo.versionCode < g.getVersionCode())
                            g.setState(Game.State.GAME_STATE_UPDATE);
                        else
                            g.setState(Game.State.GAME_STATE_INSTALLED);
                    } else
                        g.setState(Game.State.GAME_STATE_UNINSTALLED);
                    g.setDownloading(false);
                    updateView();
                    break;
                }
            }
        } else {
            // Otherwise the state picks the action: launch an installed game, or download an
            // uninstalled or updatable one.
            switch (game.getState()) {
                case GAME_STATE_INSTALLED:
                    // Launch
                    try {
                        Intent it = ctx.getPackageManager().getLaunchIntentForPackage(game.getPackageName());
                        // Null when the package has no launchable activity, in which case nothing
                        // happens.
                        if (it != null)
                            startActivity(it);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(ctx, "Could not launch this game", Toast.LENGTH_SHORT).show();
                        Log.d(TAG, "Could not launch this game");
                    }
                    break;
                case GAME_STATE_UNINSTALLED:
                case GAME_STATE_UPDATE:
                    // Download
                    downloadAndInstall(game, false);
                    break;
                default:
                    Log.d(TAG, "Button Error!!!");
            }
        }
    }

    /**
     * Reuses an existing file at the game's path; otherwise builds a DownloadManager request from
     * preferences and the stored cookie, enqueues it, and records the id on the list entry so
     * onDownloadEvent can match the completion broadcast.
     */
    protected void downloadAndInstall(Game game, boolean downloadOnly) {
        // check if file already exists
        if (game.getPath() != null) {
            File file = new File(game.getPath());
            if (file.exists()) {
                Log.d(TAG, "File exists, not downloading");
                if (!downloadOnly) {
                    install(ctx, game);
                } else {
                    Toast.makeText(ctx, "APK already downloaded", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
        // Download from Server
        Log.d(TAG, "Downloading file...");
        Uri Download_Uri = Uri.parse(game.getApk());
        DownloadManager.Request request = new DownloadManager.Request(Download_Uri);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Defaults to false, which allows both Wi-Fi and mobile data.
        Boolean wifiOnly = sharedPref.getBoolean("general_download_wifi_only", false);
        if (wifiOnly) {
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        } else {
            request.setAllowedNetworkTypes(
                    DownloadManager.Request.NETWORK_WIFI |
                            DownloadManager.Request.NETWORK_MOBILE);
        }
        // Roaming is excluded in both network settings.
        request.setAllowedOverRoaming(false);

        // Set Title as the game name
        request.setTitle(game.getName());
        // APK has a top level directory <myname.apk>
        // include the apk name as well
        request.setDestinationInExternalPublicDir("ikoid.com", game.getApk().substring(game.getApk().lastIndexOf('/') + 1));
        // Set Description as the game name
        request.setDescription(game.getName());
        // The notification stays visible while downloading; tapping it sends the click broadcast
        // handled in onDownloadEvent.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

        // Add cookies in the request
        SharedPreferences settings = Preferences.getSettings(ctx);
        // The stored cookie value is sent as a Cookie header with the APK request.
        String cookie = settings.getString("cookie", null);
        request.addRequestHeader("Cookie", cookie);
        // This id comes back as EXTRA_DOWNLOAD_ID in the completion broadcast.
        long downloadReference = downloadManager.enqueue(request);
        for (final Game g : gameList) {
            // Only the first entry with the same package name is marked downloading.
            if (g.getPackageName().equals(game.packageName)) {
                g.setDownloading(true);
                g.setDownload(downloadReference);
                g.setDownloadOnly(downloadOnly);
                // The toast explains any delay: offline first, then a Wi-Fi-only preference with
                // only mobile data connected, otherwise a plain downloading message.
                if (!hasNetwork())
                    Toast.makeText(ctx, "Download will start when you are online", Toast.LENGTH_SHORT).show();
                else
                    if (wifiOnly && hasMobileOnly())
                        Toast.makeText(ctx, "Download will start when Wi-Fi is available", Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(ctx, "Downloading " + g.getName(), Toast.LENGTH_SHORT).show();
                updateView();
                break;
            }
        }
        // Using DownloadManager to query download status
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(downloadReference);
        // Queried right after enqueue only to log the initial status; no state is changed from it.
        Cursor c = downloadManager.query(q);

        if (c.moveToFirst()) {
            Log.i("handleData()", "Download ID: " + downloadReference + " / " + c.getInt(c.getColumnIndex(DownloadManager.COLUMN_ID)));
            Log.i("handleData()", "Download Status: " + c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)));

            if (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                Log.i("handleData()", "Download URI: " + uriString);
            } else {
                if (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
                    Log.i("handleData()", "Reason: " + c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON)));
                }
            }
        }
        c.close();
    }

    private boolean hasNetwork() {
        ConnectivityManager cm =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // True only when an active network exists and is connected.
        return (ni != null && ni.isConnected());
    }

    private boolean hasMobileOnly() {
        ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean isWifiConn = false;
        if (networkInfo != null) {
            isWifiConn = networkInfo.isConnected();
        }
        networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean isMobileConn = false;
        if (networkInfo != null) {
            isMobileConn = networkInfo.isConnected();
        }
        Log.d(TAG, "Wifi connected: " + isWifiConn);
        Log.d(TAG, "Mobile connected: " + isMobileConn);
        // True only when mobile data is connected and Wi-Fi is not; paired with the Wi-Fi-only
        // preference to explain why a download waits.
        return isMobileConn && !isWifiConn;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // uninstall
        Game game = (Game) view.getTag();
        // Long press opens the system uninstall prompt for installed or updatable games; a removal
        // then reaches onPackageEvent, which marks the game uninstalled.
        switch (game.getState()) {
            case GAME_STATE_INSTALLED:
            case GAME_STATE_UPDATE:
                PackageInfo pInfo = getPackageInfo(ctx, game.getPackageName());
                Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + pInfo.packageName));
                startActivity(intent);
                break;
            case GAME_STATE_UNINSTALLED:
                // do nothing
                break;
            default:
                Log.d(TAG, "Long click Error!!!");
        }
        // Returning false reports the long press as not consumed.
        return false;
    }

    /**
     * Callback for ButtonBar pop-up menu
     */
    public boolean onPopupClick(View view, MenuItem item) {
        Game game = (Game) view.getTag();
        // The pop-up offers download-only, or an info dialog that can also erase an already
        // downloaded APK.
        switch (item.getItemId()) {
            case R.id.download_only:
                Log.d(TAG, "Download Only " + game.getName());
                // true keeps the file without installing; onDownloadEvent shows a toast instead.
                downloadAndInstall(game, true);
                break;
            case R.id.about:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // check if file already exists
                final File file = game.getPath() != null ? new File(game.getPath()) : null;
                if (file != null && file.exists()) {
                    Log.d(TAG, "File exists");
                    builder.setMessage("The size of this APK is " + game.getSize() + ".\nWould you like to erase this file?")
                            .setTitle(game.getName());
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The game keeps its path, but since downloadAndInstall checks that
                            // the file exists, the next request downloads again.
                            if (file.delete())
                                Toast.makeText(ctx, "Erased successfully", Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(ctx, "Could not erase this file", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // dismissed
                        }
                    });
                } else {
                    builder.setMessage("The size of this APK is " + game.getSize() + ".")
                            .setTitle(game.getName());
                    builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // dismissed
                        }
                    });
                }
                AlertDialog dialog = builder.create();
                dialog.show();
                break;
            default:
                break;
        }
        // Returns false whichever item was chosen.
        return false;
    }

    /**
     * Comparator for sorting data (games with updates first, then by name)
     */
    public static final Comparator<Game> GAME_COMPARATOR
            = new Comparator<Game>() {

        @Override
        public int compare(Game lhs, Game rhs) {
            // When exactly one game is UPDATE it sorts first; otherwise names compare ignoring
            // case. Example: beta(UPDATE) against Alpha(INSTALLED) gives -1, so beta comes first;
            // with both INSTALLED, Alpha comes first.
            if ((lhs.getState() != rhs.getState()) && (lhs.getState() == Game.State.GAME_STATE_UPDATE || rhs.getState() == Game.State.GAME_STATE_UPDATE)) {
                if (lhs.getState() == Game.State.GAME_STATE_UPDATE)
                    return -1;
                else
                    return 1;
            } else
                return lhs.getName().compareToIgnoreCase(rhs.getName());
        }
    };

    @Override
    public Loader<List<Game>> onCreateLoader(int id, Bundle args) {
        // readCache gives null when no cache can be read; the cached list is handed to the task.
        return new FetchGamesTask(ctx, readCache());
    }

    @Override
    public void onLoadFinished(Loader<List<Game>> loader, List<Game> gameList) {
        // A null or empty result clears the adapter but leaves the previous gameList field in
        // place.
        if (gameList == null || gameList.isEmpty()) {
            mAdapter.setData(null);
        } else {
            // States are recomputed from the device each time, since cached states may be stale
            // after installs or removals done elsewhere.
            for (final Game game : gameList) {
                PackageInfo pInfo = getPackageInfo(ctx, game.getPackageName());
                if (pInfo != null) {
                    if (pInfo.versionCode < game.getVersionCode())
                        game.setState(Game.State.GAME_STATE_UPDATE);
                    else
                        game.setState(Game.State.GAME_STATE_INSTALLED);
                } else {
                    game.setState(Game.State.GAME_STATE_UNINSTALLED);
                }
            }
            // The loader must deliver a GameList instance for this cast to succeed.
            this.gameList = (GameList)gameList;
            mAdapter.setData(this.gameList);
            mAdapter.sort(GAME_COMPARATOR);
            writeCache(this.gameList);
        }
        progressBar.setVisibility(View.GONE);
        // The empty text reports offline first, then no purchases, otherwise blank.
        if (!hasNetwork()) {
            emptyText.setText("You are offline");
        } else if (gameList == null || gameList.isEmpty())
            emptyText.setText("You have not purchased or redeemed any bundles yet");
        else
            emptyText.setText("");
        // mListener was set in onAttach and the activity is notified after every load, empty or
        // not.
        mListener.onGameFragmentLoaded();
    }

    @Override
    public void onLoaderReset(Loader<List<Game>> loader) {
        // Clears the adapter; the gameList field is kept.
        mAdapter.setData(null);
    }

    /**
     * Serializes the whole list with Java serialization into a file in the app cache directory,
     * replacing the previous contents; failures are only logged.
     */
    protected void writeCache(GameList gameList) {
        File file = new File(ctx.getCacheDir(), "ikoid.cache");
        try {
            // A no-op when the file already exists; the output stream truncates it anyway.
            file.createNewFile();
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeObject(gameList);
            out.close();
            Log.d(TAG, "writing cache to " + file.getAbsolutePath());
        } catch (IOException e) {
            Log.d(TAG, "Couldn't create cache file");
        }
    }

    /**
     * Deserializes the list written by writeCache; a missing file or any read failure is logged
     * and yields null.
     */
    protected GameList readCache() {
        GameList gameList = null;
        File file = new File(ctx.getCacheDir(), "ikoid.cache");
        try {
            ObjectInputStream reader = new ObjectInputStream(new FileInputStream(file));
            gameList = (GameList) reader.readObject();
            reader.close();
            Log.d(TAG, "reading cache from " + file.getAbsolutePath());
        } catch (IOException e) {
            Log.d(TAG, "Bug reading from cache");
        } catch (ClassNotFoundException e) {
            Log.d(TAG, "Bug reading from cache CNF");
        }
        return gameList;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     * See the Android Training lesson <a href="http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called at the end of every onLoadFinished.
         */
        public void onGameFragmentLoaded();
    }

}
