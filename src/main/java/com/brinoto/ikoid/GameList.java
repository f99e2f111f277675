/*
 * Holds games parsed from a JSON array of objects, one per game, and can fetch each game's image
 * over HTTP into a bitmap. parse appends entries to the list; downloadImages then fills bitmaps
 * for entries already present.
 */
package com.brinoto.ikoid;

import android.graphics.BitmapFactory;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class GameList extends ArrayList<Game> {
    static final String TAG = "ikoid:GameList";

    /**
     * Input that does not start with an array leaves the list unchanged, and an empty array adds
     * nothing. In each object title must come first, because it creates the Game the later keys
     * fill, and version must come last, because it closes the object and opens the next.
     */
    protected void parse(JsonReader jsr) throws IOException {
        Game game = null;
        if (jsr.peek() != JsonToken.BEGIN_ARRAY)
            return;
        jsr.beginArray();
        if (jsr.peek() != JsonToken.END_ARRAY)
            jsr.beginObject();
        while (jsr.hasNext()) {
            String name = jsr.nextName();
            if (name.equals("title")) {
                game = new Game();
                add(game);
                game.setName(jsr.nextString());
            } else if (name.equals("developer"))
                game.setDeveloper(jsr.nextString());
            else if (name.equals("apk"))
                game.setApk(jsr.nextString());
            else if (name.equals("img"))
                game.setImage(jsr.nextString());
            else if (name.equals("size"))
                game.setSize(jsr.nextString());
            else if (name.equals("package")) {
                // A null package value is skipped, leaving the game's package name unset.
                if (jsr.peek() != JsonToken.NULL)
                    game.setPackageName(jsr.nextString());
                else
                    jsr.skipValue();
            } else if (name.equals("version")) {
                if (jsr.peek() != JsonToken.NULL)
                    game.setVersionCode(jsr.nextInt());
                else
                    jsr.skipValue();
                // Closing here after version is what moves parsing on to the next object in the
                // array.
                jsr.endObject(); // finished parsing file info
                Log.d(TAG, game.toString());
                if (jsr.peek() != JsonToken.END_ARRAY)
                    jsr.beginObject(); // begin next file
            } else { // skip unknown keys
                jsr.skipValue();
            }
        }
    }

    /**
     * Each image is fetched over a blocking HTTP connection; a game whose fetch throws an
     * IOException keeps no bitmap and the loop continues.
     */
    protected void downloadImages() {
        for (final Game game: this) {
            try {
                URL url = new URL(game.getImage());
                HttpURLConnection connection = (HttpURLConnection) url
                        .openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                game.setBitmap(BitmapFactory.decodeStream(input));
                input.close();
                connection.disconnect();
            } catch (IOException e) {

            }
        }
    }
}
