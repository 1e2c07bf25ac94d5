/*
 * Checks ViewTaskActivity on its own. open builds it with a "type" extra and runs it through
 * setup, and the test then reads the result code, the "task" extra in the result, and whether the
 * install mark was cleared.
 */
package com.aldanex.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;

import com.aldanex.ApplicationInstallBroadcastReceiver;
import com.aldanex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ViewTaskActivityTest {
    private static ViewTaskActivity open(String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewTaskActivity.class).putExtra("type", type);
        return Robolectric.buildActivity(ViewTaskActivity.class, intent).setup().get();
    }

    @Test
    public void openedAdFinishesOkAndBackCancelsWithTheTask() {
        // The mark is set before open, so the test can see onCreate clear it for an install task.
        ApplicationInstallBroadcastReceiver.isSuccessfulInstall = true;
        ViewTaskActivity activity = open("install");
        assertFalse(ApplicationInstallBroadcastReceiver.isSuccessfulInstall);

        ((LinearLayout) activity.findViewById(R.id.adView)).getChildAt(0).performClick();
        // The click by itself does not finish the task; the result arrives when the idle runs the
        // ad's close callback, which follows the open one.
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("install", shadow.getResultIntent().getStringExtra("task"));

        // Only an install task clears the install mark.
        ApplicationInstallBroadcastReceiver.isSuccessfulInstall = true;
        activity = open("impression");
        assertTrue(ApplicationInstallBroadcastReceiver.isSuccessfulInstall);
        // Back finishes with RESULT_CANCELED even when no ad was opened, and the result still
        // names the task type.
        activity.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("impression", shadowOf(activity).getResultIntent().getStringExtra("task"));
    }
}
