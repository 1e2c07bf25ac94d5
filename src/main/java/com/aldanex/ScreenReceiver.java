/*
 * Keeps the last screen-off or screen-on broadcast in a static flag that other code can read; the
 * flag starts true, and any other action leaves it unchanged.
 */
package com.aldanex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenReceiver extends BroadcastReceiver {
    // Whether the last broadcast turned the screen on.
    public static boolean wasScreenOn = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
            wasScreenOn = false;
        else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
            wasScreenOn = true;
    }
}
