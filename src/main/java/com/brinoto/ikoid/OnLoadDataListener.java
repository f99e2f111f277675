package com.brinoto.ikoid;

/**
 * Marks the listener that FetchGamesTask may be handed.
 */
public interface OnLoadDataListener {
}
