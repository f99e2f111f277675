package com.brinoto.ikoid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The settings screen, and the app's access to the default shared preferences where the settings
 * and the session (cookie, uid, remembered login) are kept.
 */
public class Preferences extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    /**
     * Settings and the session share this one file, so keys such as cookie and uid must not clash
     * with the keys in R.xml.preferences.
     */
    public static SharedPreferences getSettings(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public static void setSetting(Context ctx, String key, String value) {
        // commit blocks until the value is written, so it can be read right after.
        getSettings(ctx).edit().putString(key, value).commit();
    }
}
