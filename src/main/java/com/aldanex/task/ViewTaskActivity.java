package com.aldanex.task;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.aldanex.ApplicationInstallBroadcastReceiver;
import com.aldanex.R;
import com.aldanex.Utils;

/**
 * Runs one task: shows the task's ad and returns the "task" extra with RESULT_OK once the user has
 * opened the ad and come back, or with RESULT_CANCELED on back.
 */
public class ViewTaskActivity extends AppCompatActivity {
    private String type;
    private boolean isAdOpened;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_task);

        type = getIntent().getStringExtra("type");
        // An install task starts unmarked, so the flag tells only of an install made during it.
        if ("install".equals(type))
            ApplicationInstallBroadcastReceiver.isSuccessfulInstall = false;

        AdView adView = new AdView(ViewTaskActivity.this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(Utils.bannerIds.optString(0));
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                super.onAdOpened();
                isAdOpened = true;
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                if (isAdOpened)
                    finishTask(Activity.RESULT_OK);
            }
        });
        adView.loadAd(new AdRequest.Builder().build());

        LinearLayout adContainer = findViewById(R.id.adView);
        adContainer.addView(adView);
    }

    @Override
    public void onBackPressed() {
        finishTask(Activity.RESULT_CANCELED);
    }

    private void finishTask(int resultCode) {
        Intent data = new Intent();
        data.putExtra("task", type);
        setResult(resultCode, data);
        finish();
    }
}
