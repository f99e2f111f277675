package com.brinoto.ikoid;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * The game list (GameFragment) with the navigation drawer (NavigationDrawerFragment) beside it.
 */
public class MainActivity extends FragmentActivity implements GameFragment.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout declares game_fragment, which the tests look up by id.
        setContentView(R.layout.activity_main);
    }

    @Override
    public void onGameFragmentLoaded() {
        // nothing else on this screen waits for the list
    }
}
