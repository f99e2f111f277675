package com.brinoto.ikoid;

/**
 * Holds the login states that the background workers (RefreshFragment, FetchGamesTask) report.
 */
public class WorkerFragment {
    /**
     * NavigationDrawerFragment handles each of these four. A new value would leave its status text
     * unchanged.
     */
    public enum LOGIN {LOGGED_IN, LOGGED_OUT, OFFLINE, MAINTENANCE}
}
