package com.aldanex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ApplicationInstallBroadcastReceiver extends BroadcastReceiver {
    // Set when a package is installed. An install task clears it when it opens.
    public static boolean isSuccessfulInstall;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()))
            isSuccessfulInstall = true;
    }
}
