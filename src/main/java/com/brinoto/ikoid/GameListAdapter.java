/*
 * Binds each Game to a row, setting its text, icon and listeners again on every getView call,
 * recycled rows included. Clicks go back to GameFragment: the main button to onButtonClick, and a
 * pop-up menu item to onPopupClick along with the menu view, so the fragment finds the Game
 * through the tag set at the end of getView. setData replaces the whole content at once.
 */
package com.brinoto.ikoid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

/**
 * The rows of GameFragment's list: icon, name, developer, a button worded by the game's state and
 * a button that opens the pop-up menu. The row and both buttons carry their Game as tag, where
 * GameFragment's handlers read it.
 */
public class GameListAdapter extends ArrayAdapter<Game> {
    private GameFragment fragment;

    public GameListAdapter(Context ctx, GameFragment fragment) {
        super(ctx, R.layout.game_row);
        this.fragment = fragment;
    }

    /**
     * Clears first, so a reload never appends to the old list; a null list leaves the adapter
     * empty.
     */
    public void setData(GameList gameList) {
        clear();
        if (gameList != null)
            addAll(gameList);
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // Reuses a recycled row when one is given; every field and listener below is set again, so
        // nothing from the Game it showed before remains.
        if (row == null)
            row = LayoutInflater.from(getContext()).inflate(R.layout.game_row, parent, false);
        Game game = getItem(position);
        ((ImageView) row.findViewById(R.id.icon)).setImageBitmap(game.getBitmap(getContext()));
        ((TextView) row.findViewById(R.id.name)).setText(game.getName());
        ((TextView) row.findViewById(R.id.developer)).setText(game.getDeveloper());
        Button button = (Button) row.findViewById(R.id.button);
        button.setText(buttonText(game));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.onButtonClick(view);
            }
        });
        View menu = row.findViewById(R.id.menu);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                PopupMenu popup = new PopupMenu(getContext(), view);
                popup.inflate(R.menu.game_popup);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return fragment.onPopupClick(view, item);
                    }
                });
                popup.show();
            }
        });
        // Tags are set on each call because a recycled row and its buttons still hold the Game
        // they showed before.
        row.setTag(game);
        button.setTag(game);
        menu.setTag(game);
        return row;
    }

    /**
     * A running download takes precedence over the install state, so the same button cancels it;
     * an uninstalled game, or any state not named here, gets Install.
     */
    private String buttonText(Game game) {
        if (game.isDownloading())
            return "Cancel";
        switch (game.getState()) {
            case GAME_STATE_INSTALLED:
                return "Play";
            case GAME_STATE_UPDATE:
                return "Update";
            default:
                return "Install";
        }
    }
}
