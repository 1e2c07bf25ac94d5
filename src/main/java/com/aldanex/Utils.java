/*
 * Holds the app's shared state as unsynchronized static fields, which App fills at start and which
 * the ad listeners and screens change. It also gives helpers for a no-title error dialog, a Wi-Fi
 * check, a stored timer start and a full-screen ad that shows itself once loaded.
 */
package com.aldanex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.json.JSONArray;

public class Utils {
    // Null keeps the system font.
    public static Typeface font;
    public static int screenWidth, screenHeight;
    public static String balance = "0";
    public static String userId;
    public static JSONArray bannerIds, fullScreenIds;

    /**
     * These flags are read and set across screens; isClickedOnFullScreen is true only between a
     * full-screen ad's open and close callbacks.
     */
    public static boolean isAdsClickable, isClickable, isClickedOnFullScreen, isDialogCancelable;

    public static final String internetErrorTitle = "No Internet";
    public static final String internetErrorMessage = "Please check your internet connection and try again.";
    public static final String exceptionErrorTitle = "Error";
    public static final String exceptionErrorMessage = "Something went wrong. Please try again.";

    /**
     * Shows a title and a message in dialog_main. Only "Okay" closes it.
     */
    public static void showErrorDialog(Context mContext, String title, String message) {
        final Dialog dialog = new Dialog(mContext, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_main);
        // getWindow can return null, and the transparent background leaves only the layout's own
        // background visible.
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);

        TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        // With font null, setTypeface falls back to the default family but still applies bold.
        txtTitle.setTypeface(font, Typeface.BOLD);
        txtTitle.setText(title);

        TextView txtMessage = dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(font, Typeface.BOLD);
        txtMessage.setText(message);
        txtMessage.setGravity(Gravity.CENTER);

        TextView txtOkay = dialog.findViewById(R.id.txtOkay);
        txtOkay.setTypeface(font, Typeface.BOLD);
        txtOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * "1" when the active network is Wi-Fi, else "0".
     */
    public static String getWiFiStatus(Context mContext) {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no network, so an offline device reports "0",
        // the same as a mobile one.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI ? "1" : "0";
    }

    /**
     * Keeps the timer's start time with the app's settings.
     */
    public static void setTimer(Context mContext, long startTime) {
        // apply writes in the background, so the value can be read from the same preferences at
        // once but may not yet be on disk.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putLong("timer", startTime).apply();
    }

    /**
     * Loads the full-screen ad whose unit id is entry index of fullScreenIds and shows it once
     * loaded. Nothing happens when there is no such entry.
     */
    public static void ShowFullScreenAds(Activity activity, int index) {
        // Example: with two ids, index 1 loads the second one and index 2 returns here.
        if (fullScreenIds == null || index >= fullScreenIds.length())
            return;

        final InterstitialAd interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(fullScreenIds.optString(index));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The ad shows itself as soon as it loads, so the caller gets no handle to it and
                // cannot stop it from appearing.
                interstitialAd.show();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                isClickedOnFullScreen = true;
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                isClickedOnFullScreen = false;
            }
        });
        // Loading is asynchronous, so this call returns before any listener method runs.
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }
}
