/*
 * Builds the drawer with a login status line, a sign-in entry and a settings entry, and makes sure
 * that one RefreshFragment exists with this fragment as its target. That worker calls onPreExecute
 * when a check starts, which hides the sign-in entry. It then calls onPostExecute with the
 * resulting LOGIN state, which sets the status text and shows sign-in again only when the user is
 * logged out. onCreateView must have run before either callback, since both use the views it
 * stores.
 */
package com.brinoto.ikoid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The drawer: the login status that RefreshFragment reports to it as its target, the way to sign
 * in when logged out, and the settings.
 */
public class NavigationDrawerFragment extends Fragment {
    private TextView loginStatus;
    private View signIn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        loginStatus = (TextView) view.findViewById(R.id.login_status);
        signIn = view.findViewById(R.id.sign_in);
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), LoginActivity.class));
            }
        });
        view.findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), Preferences.class));
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // RefreshFragment is retained, so it is only added once
        if (getFragmentManager().findFragmentByTag("refresh") == null) {
            RefreshFragment refresh = new RefreshFragment();
            // Setting the target is how RefreshFragment finds this fragment to call onPreExecute
            // and onPostExecute.
            refresh.setTargetFragment(this, 0);
            getFragmentManager().beginTransaction().add(refresh, "refresh").commit();
        }
    }

    /**
     * Hiding sign-in here means it stays hidden for every outcome except LOGGED_OUT.
     */
    public void onPreExecute() {
        loginStatus.setText("Refreshing...");
        signIn.setVisibility(View.GONE);
    }

    public void onPostExecute(WorkerFragment.LOGIN loggedIn) {
        switch (loggedIn) {
            case LOGGED_IN:
                loginStatus.setText("You are logged in.");
                break;
            case LOGGED_OUT:
                loginStatus.setText("You are logged out.");
                signIn.setVisibility(View.VISIBLE);
                break;
            case OFFLINE:
                loginStatus.setText("You are offline.");
                break;
            case MAINTENANCE:
                loginStatus.setText("ikoid.com is in maintenance,\nwe will be back shortly.");
                break;
        }
    }
}
