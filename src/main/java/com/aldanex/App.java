/*
 * Fills the shared statics in Utils when the application starts: the screen size in pixels, a user
 * id kept across starts, and the banner and full-screen ad unit ids from the app's string arrays,
 * which other code then reads from Utils.
 */
package com.aldanex;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import org.json.JSONArray;

import java.util.Arrays;
import java.util.UUID;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Utils.screenWidth = metrics.widthPixels;
        Utils.screenHeight = metrics.heightPixels;

        // One user id for this install, made on the first start and kept with the settings.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Utils.userId = preferences.getString("user_id", null);
        if (Utils.userId == null) {
            Utils.userId = UUID.randomUUID().toString();
            preferences.edit().putString("user_id", Utils.userId).apply();
        }

        // Each string array is wrapped in a JSONArray, and Utils.ShowFullScreenAds later picks
        // from fullScreenIds by index.
        Utils.bannerIds = new JSONArray(Arrays.asList(getResources().getStringArray(R.array.banner_ids)));
        Utils.fullScreenIds = new JSONArray(Arrays.asList(getResources().getStringArray(R.array.full_screen_ids)));
    }
}
