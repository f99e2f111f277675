/*
 * Loads the game list in a background thread for the support-library loader framework, and keeps
 * the last delivered list so a restarted loader can hand it back without fetching again. On the
 * first start with a cached list, that list is delivered at once and a network fetch is also
 * forced, so fresher data replaces it. Before each fetch, when "remember me" is set and the
 * session is logged out, it logs in again with the stored credentials and saves the new session
 * cookie. The previous and cached lists are both passed to RESTcall.getGameList.
 */
package com.brinoto.ikoid;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

public class FetchGamesTask extends AsyncTaskLoader<List<Game>> {

    private RESTcall restcall;
    private OnLoadDataListener mListener;
    /**
     * True until the first start, so the cached list is shown only once per loader instance.
     */
    private boolean firstLoad;
    /**
     * The last delivered list: null before the first delivery and after reset, and non-null means
     * onStartLoading can skip the fetch.
     */
    private GameList gameList = null;
    private GameList cachedGameList = null;
    private Context ctx;

    public FetchGamesTask(Context ctx, GameList cachedGameList) {
        super(ctx);
        this.ctx = ctx;
        this.cachedGameList = cachedGameList;
        restcall = new RESTcall(ctx);
        firstLoad = true;
    }

    @Override
    public List<Game> loadInBackground() {
        WorkerFragment.LOGIN status = restcall.isLoggedIn();
        if ( Preferences.getSettings(ctx).getBoolean("rememberMe", false) && status == WorkerFragment.LOGIN.LOGGED_OUT ){
            LoginResult lr = new RESTcall(ctx).login(Preferences.getSettings(ctx).getString("username", null), Preferences.getSettings(ctx).getString("password", null));
            if ( lr.getSuccess() ){
                // The new session is stored and a RESTcall built on it, so that this fetch and
                // later loads use the new cookie.
                Preferences.setSetting(ctx, "cookie", lr.getSession());
                restcall = new RESTcall(ctx);
                restcall.isLoggedIn();
            }
        }
        return restcall.getGameList(gameList, cachedGameList);

    }

    @Override
    public void deliverResult(List<Game> gameListLocal) {
        if (isReset() && gameListLocal != null) {
            onReleaseResources(gameListLocal);
        }
        // The old list is released only after the new one is stored and delivered, so the consumer
        // never holds a released list.
        List<Game> oldGameList = gameList;
        // The cast needs every delivered list to be a GameList, as cachedGameList is.
        gameList = (GameList) gameListLocal;
        if (isStarted()) {
            super.deliverResult(gameListLocal);
        }
        if (oldGameList != null) {
            onReleaseResources(oldGameList);
        }
    }

    public void setListener(OnLoadDataListener onLoadDataListener) {
        mListener = onLoadDataListener;

    }

    @Override
    protected void onStartLoading() {
        // Showing the cache while forcing a load gives an immediate screen that the fetched list
        // then replaces.
        if (firstLoad && cachedGameList != null  ) {
            deliverResult(cachedGameList);
            forceLoad();
            firstLoad = false;
        } else
        if (gameList != null)
            deliverResult(gameList);
        else
            forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(List<Game> gameList) {
        super.onCanceled(gameList);
        onReleaseResources(gameList);
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Cancels any load still running so its result does not arrive after the stored list is
        // cleared.
        onStopLoading();
        if (gameList != null) {
            onReleaseResources(gameList);
            gameList = null;
        }
    }

    protected void onReleaseResources(List<Game> gameList) {
    }
}
