/*
 * Holds one game's catalogue data, such as name, developer, package, version and image, together
 * with its local state: install state, download flags and the path of its file. The name is
 * decoded from numeric HTML entities when set. The image is wrapped in a CachedBitmap, and a
 * default icon is returned when none has been set. A new game starts with version code 0, an empty
 * package name and the uninstalled state.
 */
package com.brinoto.ikoid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.Serializable;

public class Game implements Serializable {
    String name;
    String apk;
    String developer;
    String path;
    String size;
    String image;
    CachedBitmap bitmap;
    String packageName;
    long download;
    State state;
    boolean downloading;
    boolean downloadOnly;

    Integer versionCode = 0;

    /**
     * Install state: installed, not installed, or installed with an update available.
     */
    enum State {GAME_STATE_INSTALLED, GAME_STATE_UNINSTALLED, GAME_STATE_UPDATE};



    public String getName() {
        return name;
    }

    public void setName(String name) {
        // The name passes through convertHTMLChars, so a null name throws here.
        this.name = convertHTMLChars(name);
    }

    public String getDeveloper() {
        return developer;
    }

    public void setDeveloper(String developer) {
        this.developer = developer;
    }

    public String getApk() {
        return apk;
    }

    public void setApk(String apk) {
        this.apk = apk;
    }

    public String getPath() {
        return (path != null) ? Uri.parse(path).getPath() : null;
    }

    public Uri getUri() { return Uri.parse(path); }
    public void setPath(String path) {
        this.path = path;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Bitmap getBitmap(Context ctx) {
        Bitmap bitmap;
        try {
            // A null bitmap field makes this call throw, and the catch then supplies the default
            // game icon.
            bitmap = this.bitmap.getBitmap();
        } catch (NullPointerException e) {
            Drawable drawable = ctx.getResources().getDrawable(R.drawable.ic_game_default);
            // The cast assumes the default icon resource is a plain bitmap drawable.
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        }
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = new CachedBitmap(bitmap);
    }

    public Integer getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(Integer versionCode) {
        this.versionCode = versionCode;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public long getDownload() {
        return download;
    }

    public void setDownload(long download) {
        this.download = download;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public boolean downloadOnly() {
        return downloadOnly;
    }

    public void setDownloadOnly(boolean downloadOnly) {
        this.downloadOnly = downloadOnly;
    }

    public Game () {
        versionCode = 0;
        // An empty package name rather than null, so a game with no package set still prints and
        // compares without a null.
        packageName = "";
        state = State.GAME_STATE_UNINSTALLED;


    }

    @Override
    public String toString (){
        // The state is only null after setState(null), because the constructor sets it. In that
        // case it is left out of the text.
        if ( state !=null)
            return name + " " + developer + " " + packageName + " " + versionCode + " " + state ;
        return name + " " + developer + " " + packageName + " " + versionCode;
    }

    /**
     * Only entities of exactly the form "&#" plus three digits plus ";" are decoded, for
     * example "&#038;" becomes '&' (code 38). Named entities such as "&amp;", and shorter ones
     * like "&#38;" or "&#x26;", are copied unchanged. A null input throws.
     */
    public static String convertHTMLChars (String input){
        final StringBuilder output = new StringBuilder();
        final char[] inputCharArray = input.toCharArray();
        for (int i = 0; i < inputCharArray.length; i++) {
            if ( inputCharArray[i] == '&' ) {
                // decodes three-digit numeric entities such as "&#038;"
                if (i + 5 < inputCharArray.length && inputCharArray[i + 1] == '#' && inputCharArray[i + 5] == ';') {
                    try {
                        // The three characters are parsed as a decimal number and cast to a char,
                        // so "&#065;" gives 'A'.
                        output.append((char) Integer.parseInt("" + inputCharArray[i + 2] + inputCharArray[i + 3] + inputCharArray[i + 4]));
                    } catch (NumberFormatException e) {
                        // When the three characters are not a number, as in "&#abc;", all six
                        // characters are copied unchanged.
                        output.append(inputCharArray, i, 6);
                    }
                    // Jumps to the ';'. The loop's own increment then moves past it, so "A&#038;B"
                    // becomes "A&B".
                    i += 5;
                } else {
                    output.append(inputCharArray[i]);
                }
            } else {
                output.append(inputCharArray[i]);
            }
        }
        return output.toString();
    }
}
