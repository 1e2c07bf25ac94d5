/*
 * Drives TaskActivity under Robolectric against FakeApi, and each test sets the server's reply and
 * status before the request it is meant for. Each test launches the screen, waits for the post the
 * server received, and then checks the views, the dialog shown last and the fields that were
 * posted. A task result arrives either through a ViewTaskActivity run from the intent the screen
 * started (runTask) or through a direct call to onActivityResult. Utils and the receivers keep
 * static state across tests, so setUp resets it.
 */
package com.aldanex.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldanex.ApplicationInstallBroadcastReceiver;
import com.aldanex.FakeApi;
import com.aldanex.R;
import com.aldanex.ScreenReceiver;
import com.aldanex.Utils;
import com.google.android.gms.ads.AdView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TaskActivityTest {
    /**
     * These counter fields are added to replies; in a success reply they show as "3 2 1 / 4 1 3"
     * in the order used by counters, impressions first, then installs.
     */
    private static final String COUNTERS = "\"totalImpression\":3,\"successImpression\":2,\"failImpression\":1,"
            + "\"totalInstall\":4,\"successInstall\":1,\"failInstall\":3";

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // FakeApi.start clears the recorded posts and restores status 200 and the default success
        // reply, while the server itself stays up across tests.
        FakeApi.start();
        // These statics outlive any activity, so each test starts with them false.
        Utils.isAdsClickable = false;
        Utils.isClickedOnFullScreen = false;
        ApplicationInstallBroadcastReceiver.isSuccessfulInstall = false;
    }

    /** Opens the screen the way the launcher does and waits for its first reply. */
    private TaskActivity launch() throws Exception {
        TaskActivity activity = Robolectric.buildActivity(TaskActivity.class).setup().get();
        // awaitPost also takes the request the screen makes during setup off the queue, so any
        // later post belongs to the test's own actions.
        FakeApi.awaitPost();
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String counters(Activity activity) {
        return text(activity, R.id.txtTotalImpression) + " " + text(activity, R.id.txtSuccessImpression) + " "
                + text(activity, R.id.txtFailImpression) + " / " + text(activity, R.id.txtTotalInstall) + " "
                + text(activity, R.id.txtSuccessInstall) + " " + text(activity, R.id.txtFailInstall);
    }

    /** The title and message of the dialog shown last, or null when it is closed. */
    private static String dialog() {
        // Only the latest dialog is checked, so an earlier dialog still showing beneath it is not
        // seen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!dialog.isShowing())
            return null;
        return ((TextView) dialog.findViewById(R.id.txtTitle)).getText() + ": "
                + ((TextView) dialog.findViewById(R.id.txtMessage)).getText();
    }

    private static Map<String, String> post(String... pairs) {
        Map<String, String> post = new HashMap<>();
        // Pairs run key then value, so post("path", "/impression") maps path to /impression; an
        // odd count throws on the last key.
        for (int i = 0; i < pairs.length; i += 2)
            post.put(pairs[i], pairs[i + 1]);
        return post;
    }

    private static void idle() {
        // Runs every task queued on the main looper, which includes delivering broadcasts sent
        // through the context.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps the view, runs the ViewTaskActivity that it opens (opening its ad, or pressing back) and
     * hands its result back to the task screen.
     */
    private static void runTask(TaskActivity activity, int viewId, String type, boolean openAd) {
        activity.findViewById(viewId).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The screen must start ViewTaskActivity for a result, with the task's type and request
        // code 100, and this is the code later passed to onActivityResult.
        assertEquals(ViewTaskActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(type, started.intent.getStringExtra("type"));
        assertEquals(100, started.requestCode);

        // setup runs onCreate through onResume, so the banner exists and has been loaded before
        // the tap.
        ViewTaskActivity task = Robolectric.buildActivity(ViewTaskActivity.class, started.intent).setup().get();
        if (openAd) {
            ((LinearLayout) task.findViewById(R.id.adView)).getChildAt(0).performClick();
            // The idle lets the ad's close callback run after the open, so the task finishes with
            // RESULT_OK, as ViewTaskActivityTest also shows.
            idle();
        } else {
            task.onBackPressed();
        }
        assertTrue(task.isFinishing());
        // receiveResult hands the result to the screen's onActivityResult, matched to the started
        // intent, as the system would on return.
        shadowOf(activity).receiveResult(started.intent, shadowOf(task).getResultCode(), shadowOf(task).getResultIntent());
    }

    @Test
    public void opensWithTitleLayoutAndServerCounters() throws Exception {
        // This reply carries a message, so besides updating the counters the screen shows that
        // message in a "Response" dialog.
        FakeApi.reply = "{\"status\":\"success\",\"message\":\"Welcome\",\"balance\":\"1.50\"," + COUNTERS + "}";
        // The "task" extra picks which layout shows, and "name" becomes the title.
        Intent intent = new Intent(context, TaskActivity.class).putExtra("task", "impression").putExtra("name", "Impressions");
        TaskActivity activity = Robolectric.buildActivity(TaskActivity.class, intent).setup().get();

        assertEquals("Impressions", text(activity, R.id.txtName));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutImpression).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutInstall).getVisibility());

        // The first request goes to click_config with only user_id; because the whole map is
        // compared, the check also proves that no other field was posted.
        assertEquals(post("path", "/click_config", "user_id", Utils.userId), FakeApi.awaitPost());
        assertEquals("1.50", text(activity, R.id.txtBalance));
        assertEquals("3 2 1 / 4 1 3", counters(activity));
        assertEquals("Response: Welcome", dialog());

        // Without a "task" extra the title is "Task" and the install layout shows.
        activity = launch();
        assertEquals("Task", text(activity, R.id.txtName));
        assertEquals(View.GONE, activity.findViewById(R.id.layoutImpression).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutInstall).getVisibility());
    }

    @Test
    public void failedReplyShowsMessageButKeepsCounters() throws Exception {
        // A reply with status "fail" still updates the balance and shows its message, but the
        // counters keep their placeholder dashes.
        FakeApi.reply = "{\"status\":\"fail\",\"message\":\"Account blocked\",\"balance\":\"2.00\"," + COUNTERS + "}";
        TaskActivity activity = launch();

        assertEquals("2.00", text(activity, R.id.txtBalance));
        assertEquals("---- ---- ---- / ----------- ----------- -----------", counters(activity));
        assertEquals("Response: Account blocked", dialog());
    }

    @Test
    public void badRepliesAndNetworkErrorsShowTheirErrorDialogs() throws Exception {
        String internetError = Utils.internetErrorTitle + ": " + Utils.internetErrorMessage;
        String exceptionError = Utils.exceptionErrorTitle + ": " + Utils.exceptionErrorMessage;

        // At launch, a reply without a status, like one that is not JSON, gets the internet error
        // dialog, while a 500 status gets the exception one.
        FakeApi.reply = "{\"message\":\"no status\"}";
        TaskActivity activity = launch();
        assertEquals(internetError, dialog());

        FakeApi.reply = "<html>not json</html>";
        launch();
        assertEquals(internetError, dialog());

        FakeApi.status = 500;
        launch();
        assertEquals(exceptionError, dialog());

        FakeApi.status = 200;
        FakeApi.reply = "{\"message\":\"no status\"}";
        // The same status-less reply, when it answers an impression report, gets the exception
        // dialog instead of the internet one.
        runTask(activity, R.id.btnImpression, "impression", true);
        FakeApi.awaitPost();
        assertEquals(exceptionError, dialog());

        FakeApi.status = 500;
        // A cancelled install task shows no dialog, so onActivityResult is called by hand with
        // RESULT_OK; the 500 reply then shows "Error" with the HTTP reason phrase as its message.
        runTask(activity, R.id.btnInstall, "install", false);
        activity.onActivityResult(100, Activity.RESULT_OK, new Intent().putExtra("task", "install"));
        FakeApi.awaitPost();
        assertEquals("Error: Internal Server Error", dialog());
    }

    @Test
    public void impressionTaskReportsItsResult() throws Exception {
        TaskActivity activity = launch();
        // The reply is set after launch, so only the task's report receives it.
        FakeApi.reply = "{\"status\":\"success\",\"message\":\"Impression done\",\"balance\":\"5.05\"," + COUNTERS + "}";

        runTask(activity, R.id.btnImpression, "impression", true);
        // An opened ad reports impression_status 1, and wifi_status is 0 because this test sets no
        // Wi-Fi network.
        assertEquals(post("path", "/impression", "user_id", Utils.userId, "impression_status", "1", "wifi_status", "0"),
                FakeApi.awaitPost());
        assertEquals("5.05", text(activity, R.id.txtBalance));
        assertEquals("3 2 1 / 4 1 3", counters(activity));
        assertEquals("Response: Impression done", dialog());

        // The image view starts the same task, and backing out of it reports status 0.
        runTask(activity, R.id.imageViewImpression, "impression", false);
        assertEquals("0", FakeApi.awaitPost().get("impression_status"));
    }

    @Test
    public void installTaskReportsAFailedClickOrRefreshesAfterAnInstall() throws Exception {
        TaskActivity activity = launch();
        // The dialogs shown so far are counted, to prove that a cancelled install task adds none.
        int dialogs = ShadowDialog.getShownDialogs().size();

        runTask(activity, R.id.btnInstall, "install", false);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        runTask(activity, R.id.imageViewInstall, "install", true);
        // An install task whose ad was opened but where no install was marked reports click_status
        // 0 and package_name "invalid" to ads_app.
        assertEquals(post("path", "/ads_app", "user_id", Utils.userId, "click_status", "0", "package_name", "invalid",
                "wifi_status", "0"), FakeApi.awaitPost());

        // A package installed while the task runs: the receiver from the manifest marks it (this
        // host registers it without the filter's "package" scheme, so the broadcast has no data).
        activity.findViewById(R.id.btnInstall).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The task is set up before the broadcast, because its onCreate clears the install mark;
        // the broadcast sent afterwards sets the mark again.
        Robolectric.buildActivity(ViewTaskActivity.class, started.intent).setup();
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED));
        idle();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("task", "install"));
        // After a marked install, RESULT_OK makes the screen request click_config again instead of
        // reporting to ads_app.
        assertEquals(post("path", "/click_config", "user_id", Utils.userId), FakeApi.awaitPost());
    }

    @Test
    public void videoResultReportsItsStatusOnWifi() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the active network a connected Wi-Fi one, so getWiFiStatus returns "1".
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        TaskActivity activity = launch();
        FakeApi.reply = "{\"status\":\"success\",\"message\":\"Video done\",\"balance\":\"6.00\"}";

        // A video result goes straight into onActivityResult: RESULT_OK posts video_status 1, and
        // RESULT_CANCELED below posts 0.
        activity.onActivityResult(100, Activity.RESULT_OK, new Intent().putExtra("task", "video"));
        assertEquals(post("path", "/video_task", "user_id", Utils.userId, "video_status", "1", "wifi_status", "1"),
                FakeApi.awaitPost());
        // This reply has no counters, yet the balance still updates.
        assertEquals("6.00", text(activity, R.id.txtBalance));
        assertEquals("Response: Video done", dialog());

        activity.onActivityResult(100, Activity.RESULT_CANCELED, new Intent().putExtra("task", "video"));
        assertEquals("0", FakeApi.awaitPost().get("video_status"));
    }

    @Test
    public void bannerLoadsSecondIdUnderTheOverlay() throws Exception {
        TaskActivity activity = launch();
        AdView adView = (AdView) ((LinearLayout) activity.findViewById(R.id.adView)).getChildAt(0);
        // The screen's banner uses the second id, index 1, while ViewTaskActivity uses index 0.
        assertEquals(Utils.bannerIds.getString(1), adView.getAdUnitId());
        // The overlay stays VISIBLE while Utils.isAdsClickable is false and becomes INVISIBLE on a
        // launch where it is true.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView).getVisibility());

        // The tap on the banner sets isClickedOnFullScreen at once, and the next idle clears it
        // again.
        adView.performClick();
        assertTrue(Utils.isClickedOnFullScreen);
        idle();
        assertFalse(Utils.isClickedOnFullScreen);

        Utils.isAdsClickable = true;
        activity = launch();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageView).getVisibility());

        // With one banner id there is no banner.
        Utils.bannerIds = new JSONArray().put("only");
        activity = launch();
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.adView)).getChildCount());
    }

    @Test
    public void dialogsCloseOnOkayAndResponseShowsFullScreenAd() throws Exception {
        FakeApi.reply = "{\"status\":\"success\",\"message\":\"Welcome\"}";
        launch();
        Dialog response = ShadowDialog.getLatestDialog();
        // Tapping Okay closes the Response dialog and sets isClickedOnFullScreen, which the next
        // idle clears, matching the open and close callbacks in Utils.ShowFullScreenAds.
        response.findViewById(R.id.txtOkay).performClick();
        assertFalse(response.isShowing());
        assertTrue(Utils.isClickedOnFullScreen);
        idle();
        assertFalse(Utils.isClickedOnFullScreen);

        FakeApi.reply = "not json";
        launch();
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        error.findViewById(R.id.txtOkay).performClick();
        assertFalse(error.isShowing());
    }

    @Test
    public void watchersFollowHomePressesAndTheScreen() throws Exception {
        Utils.isClickable = false;
        long before = System.currentTimeMillis();
        // setup by itself sets Utils.isClickable and stores a timer start no earlier than the time
        // taken just before.
        ActivityController<TaskActivity> controller = Robolectric.buildActivity(TaskActivity.class).setup();
        FakeApi.awaitPost();
        assertTrue(Utils.isClickable);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getLong("timer", 0) >= before);

        // A home press and a long press both clear isClickable through the HomeWatcher that the
        // screen registers.
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle();
        assertFalse(Utils.isClickable);

        Utils.isClickable = true;
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        idle();
        assertFalse(Utils.isClickable);

        // ScreenReceiver gets these broadcasts because the screen registers it, and the last block
        // shows that destroying the screen unregisters it.
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertFalse(ScreenReceiver.wasScreenOn);
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertTrue(ScreenReceiver.wasScreenOn);

        // Once the screen is destroyed, neither watcher hears its broadcasts.
        controller.destroy();
        // Both flags are set to the values the ignored broadcasts would change, so any delivery
        // would fail the assertion.
        Utils.isClickable = true;
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle();
        assertTrue(ScreenReceiver.wasScreenOn && Utils.isClickable);
    }

    @Test
    public void toolbarAndUpArrowCloseTheScreen() throws Exception {
        TaskActivity activity = launch();
        // A click on the toolbar itself closes the screen.
        activity.findViewById(R.id.toolbar).performClick();
        assertTrue(activity.isFinishing());

        activity = launch();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The up arrow has no id, so it is found as the toolbar's ImageButton child.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
        assertTrue(activity.isFinishing());
    }
}
