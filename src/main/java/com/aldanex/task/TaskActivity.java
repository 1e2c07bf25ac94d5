/*
 * Shows the user's impression or install task counters and balance, opens a task screen for either
 * kind, and reports each outcome to a server. onCreate reads the "task" extra to pick which layout
 * is visible, wires the buttons and images to launch ViewTaskActivity, sets up ads and watchers,
 * then calls getData for the first counter load. Each network method shows a translucent progress
 * dialog, posts form fields through one shared Volley queue, and passes the reply to a parse
 * method. The parse methods update the shared Utils.balance, refresh the counters through setData
 * when the status is "success", and show any server message. onActivityResult turns the returned
 * task and result code into the matching request, and onDestroy releases the receiver, the watcher
 * and the queue.
 */
package com.aldanex.task;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.aldanex.APIConstant;
import com.aldanex.ApplicationInstallBroadcastReceiver;
import com.aldanex.HomeWatcher;
import com.aldanex.R;
import com.aldanex.ScreenReceiver;
import com.aldanex.Utils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskActivity extends AppCompatActivity {
    private TextView txtTotalImpression, txtSuccessImpression, txtFailImpression, txtBalance;
    private TextView txtTotalInstall, txtSuccessInstall, txtFailInstall;
    private LinearLayout layoutImpression, layoutInstall;
    private Button btnImpression, btnInstall;
    /**
     * False by default, and it stays false when there are no extras, no "task" key or a null task,
     * so the install layout is the one shown in those cases.
     */
    private boolean isImpression;

    /**
     * Registered for screen on and off in initAds and unregistered in onDestroy, so the two calls
     * must stay paired for the lifetime of the activity.
     */
    private BroadcastReceiver mReceiver = new ScreenReceiver();
    private HomeWatcher mHomeWatcher;
    /**
     * Null until the first request method creates it, which is why onDestroy checks it before
     * stopping it.
     */
    private RequestQueue requestQueue;
    /**
     * Empty until onActivityResult sets "1" or "0" just before sendImpression; getParams reads the
     * field when Volley builds the body, so the value at send time is what is posted.
     */
    private String impression_status = "";
    /**
     * Same pattern as impression_status: set to "1" or "0" in onActivityResult right before
     * sendVideo reads it in getParams.
     */
    private String video_status = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_task);

        // Default title, replaced by the "name" extra only when the extras also contain a "task"
        // key.
        String name = "Task";
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("task")) {
                String task = bundle.getString("task");
                name = bundle.getString("name");
                if (task != null)
                    isImpression = task.equals("impression");
            }
        }

        layoutImpression = findViewById(R.id.layoutImpression);
        // Both layouts are hidden first, so exactly one of them becomes visible below.
        layoutImpression.setVisibility(View.GONE);

        layoutInstall = findViewById(R.id.layoutInstall);
        layoutInstall.setVisibility(View.GONE);

        if (isImpression)
            layoutImpression.setVisibility(View.VISIBLE);
        else
            layoutInstall.setVisibility(View.VISIBLE);

        btnImpression = findViewById(R.id.btnImpression);
        btnImpression.setText("Impression");
        btnImpression.setTypeface(Utils.font, Typeface.BOLD);
        // The button and the image next to it start the same screen with type "impression" and
        // request code 100; onActivityResult ignores the request code and relies on the "task"
        // extra that comes back.
        btnImpression.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(TaskActivity.this, ViewTaskActivity.class);
                i.putExtra("type", "impression");
                startActivityForResult(i, 100);
            }
        });

        ImageView imageViewImpression = findViewById(R.id.imageViewImpression);
        // Square image sized to a third of the screen width with integer division, e.g. a width of
        // 1080 px gives a 360 x 360 px image; Utils.screenWidth must already be set when this
        // screen opens.
        imageViewImpression.getLayoutParams().width = Utils.screenWidth / 3;
        imageViewImpression.getLayoutParams().height = Utils.screenWidth / 3;
        imageViewImpression.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(TaskActivity.this, ViewTaskActivity.class);
                i.putExtra("type", "impression");
                startActivityForResult(i, 100);
            }
        });

        btnInstall = findViewById(R.id.btnInstall);
        btnInstall.setText("Install");
        btnInstall.setTypeface(Utils.font, Typeface.BOLD);
        // Same launch as the impression controls but with type "install", again under request code
        // 100.
        btnInstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(TaskActivity.this, ViewTaskActivity.class);
                i.putExtra("type", "install");
                startActivityForResult(i, 100);
            }
        });

        ImageView imageViewInstall = findViewById(R.id.imageViewInstall);
        imageViewInstall.getLayoutParams().width = Utils.screenWidth / 3;
        imageViewInstall.getLayoutParams().height = Utils.screenWidth / 3;
        imageViewInstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(TaskActivity.this, ViewTaskActivity.class);
                i.putExtra("type", "install");
                startActivityForResult(i, 100);
            }
        });

        txtTotalImpression = findViewById(R.id.txtTotalImpression);
        txtTotalImpression.setTypeface(Utils.font, Typeface.BOLD);
        // Each counter row is a tenth of the screen height, e.g. 1920 px gives 192 px rows.
        txtTotalImpression.getLayoutParams().height = Utils.screenHeight / 10;
        // Placeholder text that stays until setData receives all three impression keys.
        txtTotalImpression.setText("----");

        txtSuccessImpression = findViewById(R.id.txtSuccessImpression);
        txtSuccessImpression.setTypeface(Utils.font, Typeface.BOLD);
        txtSuccessImpression.getLayoutParams().height = Utils.screenHeight / 10;
        txtSuccessImpression.setText("----");

        txtFailImpression = findViewById(R.id.txtFailImpression);
        txtFailImpression.setTypeface(Utils.font, Typeface.BOLD);
        txtFailImpression.getLayoutParams().height = Utils.screenHeight / 10;
        txtFailImpression.setText("----");

        txtTotalInstall = findViewById(R.id.txtTotalInstall);
        txtTotalInstall.setTypeface(Utils.font, Typeface.BOLD);
        txtTotalInstall.getLayoutParams().height = Utils.screenHeight / 10;
        // Placeholder text that stays until setData receives all three install keys.
        txtTotalInstall.setText("-----------");

        txtSuccessInstall = findViewById(R.id.txtSuccessInstall);
        txtSuccessInstall.setTypeface(Utils.font, Typeface.BOLD);
        txtSuccessInstall.getLayoutParams().height = Utils.screenHeight / 10;
        txtSuccessInstall.setText("-----------");

        txtFailInstall = findViewById(R.id.txtFailInstall);
        txtFailInstall.setTypeface(Utils.font, Typeface.BOLD);
        txtFailInstall.getLayoutParams().height = Utils.screenHeight / 10;
        txtFailInstall.setText("-----------");

        txtBalance = findViewById(R.id.txtBalance);
        txtBalance.setTypeface(Utils.font, Typeface.NORMAL);
        // Shows the cached balance at once; each parse method overwrites it when a reply carries
        // "balance".
        txtBalance.setText(Utils.balance);

        TextView txtName = findViewById(R.id.txtName);
        txtName.setTypeface(Utils.font, Typeface.NORMAL);
        txtName.setText(name);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // A tap anywhere on the toolbar, as well as on its navigation icon, closes the screen.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Shows the up arrow, whose clicks reach the navigation listener set just above.
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Ads, the screen receiver and the home watcher are set up before the first request is
        // queued.
        initAds();

        // First counter load; its reply goes through parseDataResponse to setData.
        getData(APIConstant.API_CLICK_CONFIG);
    }

    /**
     * Sets up the ad overlay and banner, registers the screen receiver, starts the timer and the
     * home watcher. It runs once from onCreate, and the receiver and watcher it starts are both
     * released in onDestroy.
     */
    private void initAds() {
        ImageView imageView = findViewById(R.id.imageView);

        // While Utils.isAdsClickable is false the overlay is visible and its empty click listener
        // consumes the taps that land on it; when ads are clickable it is hidden but still takes
        // up its space.
        if (Utils.isAdsClickable)
            imageView.setVisibility(View.INVISIBLE);
        else
            imageView.setVisibility(View.VISIBLE);

        // Swallows taps on the ad overlay
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // No banner is created when Utils.bannerIds is null.
        if (Utils.bannerIds != null) {
            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                AdView adView = new AdView(TaskActivity.this);
                adView.setAdSize(AdSize.BANNER);
                // Takes the entry at index 1; if that lookup fails, the catch below logs it and
                // the rest of initAds still runs without a banner.
                adView.setAdUnitId(Utils.bannerIds.getString(1));
                if (adView.getAdSize() != null || adView.getAdUnitId() != null)
                    adView.loadAd(adRequest);

                LinearLayout adContainer = findViewById(R.id.adView);
                adContainer.addView(adView);
                // Utils.isClickedOnFullScreen is true only between the banner's opened and closed
                // callbacks.
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        Utils.isClickedOnFullScreen = true;
                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        Utils.isClickedOnFullScreen = false;
                    }
                });
            } catch (Exception ex) {
                // Any failure while building the banner is only logged, so the receiver, timer and
                // home watcher below are still set up.
                ex.printStackTrace();
            }
        }

        // One receiver handles both screen-on and screen-off broadcasts.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mReceiver, filter);

        // Passes the current wall-clock time in milliseconds as the timer's start.
        Utils.setTimer(TaskActivity.this, Calendar.getInstance().getTimeInMillis());
        // Set true when the screen starts; a home press or long press clears it, and nothing in
        // this class sets it back.
        Utils.isClickable = true;

        mHomeWatcher = new HomeWatcher(TaskActivity.this);
        mHomeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
            @Override
            public void onHomePressed() {
                Utils.isClickable = false;
            }

            @Override
            public void onHomeLongPressed() {
                Utils.isClickable = false;
            }
        });
        // Watching continues until onDestroy calls stopWatch.
        mHomeWatcher.startWatch();
    }

    /**
     * Handles the getData reply. A missing "status" key or unparsable text raises an exception
     * that is caught and shown as the internet error dialog; this method catches any Exception,
     * while the other three parse methods catch only JSONException.
     */
    private void parseDataResponse(String res) {
        try {
            JSONObject mainObj = new JSONObject(res);

            // The balance is written to the shared Utils field before the status check, so even a
            // non-success reply updates it; when the key is absent the old value is kept.
            Utils.balance = mainObj.has("balance") ? mainObj.getString("balance") : Utils.balance;
            txtBalance.setText(Utils.balance);

            // getString throws when "status" is missing, which jumps to the error dialog.
            String status = mainObj.getString("status");
            // Counters refresh only on an exact "success"; any other status leaves them unchanged.
            if (status.equals("success"))
                setData(mainObj);

            // A "message" is shown whatever the status, so a failed reply can still show its text.
            if (mainObj.has("message"))
                showDialog(TaskActivity.this, "Response", mainObj.getString("message"));
        } catch (Exception ex) {
            ex.printStackTrace();
            Utils.showErrorDialog(TaskActivity.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
        }
    }

    /**
     * Handles the sendImpression reply with the same steps as parseDataResponse, but a JSON error
     * shows the exception title and message.
     */
    private void parseImpressionResponse(String res) {
        try {
            JSONObject mainObj = new JSONObject(res);

            Utils.balance = mainObj.has("balance") ? mainObj.getString("balance") : Utils.balance;
            txtBalance.setText(Utils.balance);

            String status = mainObj.getString("status");
            if (status.equals("success"))
                setData(mainObj);

            if (mainObj.has("message"))
                showDialog(TaskActivity.this, "Response", mainObj.getString("message"));
        } catch (JSONException ex) {
            ex.printStackTrace();
            Utils.showErrorDialog(TaskActivity.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * Handles the sendVideo reply with the same steps; a JSON error shows the exception title and
     * message.
     */
    private void parseVideoResponse(String res) {
        try {
            JSONObject mainObj = new JSONObject(res);

            Utils.balance = mainObj.has("balance") ? mainObj.getString("balance") : Utils.balance;
            txtBalance.setText(Utils.balance);

            String status = mainObj.getString("status");
            if (status.equals("success"))
                setData(mainObj);

            if (mainObj.has("message"))
                showDialog(TaskActivity.this, "Response", mainObj.getString("message"));
        } catch (JSONException ex) {
            ex.printStackTrace();
            Utils.showErrorDialog(TaskActivity.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * Handles the sendClickInfo reply with the same steps; a JSON error shows the fixed "Error"
     * and "Internal Server Error" texts.
     */
    private void parseClickResponse(String res) {
        try {
            JSONObject mainObj = new JSONObject(res);

            Utils.balance = mainObj.has("balance") ? mainObj.getString("balance") : Utils.balance;
            txtBalance.setText(Utils.balance);

            String status = mainObj.getString("status");
            if (status.equals("success"))
                setData(mainObj);

            if (mainObj.has("message"))
                showDialog(TaskActivity.this, "Response", mainObj.getString("message"));
        } catch (JSONException ex) {
            ex.printStackTrace();
            Utils.showErrorDialog(TaskActivity.this, "Error", "Internal Server Error");
        }
    }

    /**
     * Posts only user_id to the given URL and passes the reply to parseDataResponse. The progress
     * dialog is shown before the request is queued and dismissed in both the success and the error
     * listener; whether the user can close it sooner depends on Utils.isDialogCancelable.
     */
    private void getData(String url) {
        // A translucent full-screen theme plus the transparent background below leaves only the
        // custom progress layout visible.
        final Dialog dialog = new Dialog(TaskActivity.this, android.R.style.Theme_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_progress_dialog);
        dialog.setCancelable(Utils.isDialogCancelable);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        // The text view comes from the dialog's own layout, so it can only be found after
        // setContentView.
        TextView txtPleaseWait = dialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                dialog.dismiss();
                parseDataResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                Utils.showErrorDialog(TaskActivity.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Volley calls getParams when it builds the body, so Utils.userId is read at send
                // time, not when the request is created.
                params.put("user_id", Utils.userId);

                return params;
            }

            @Override
            public String getBodyContentType() {
                // Declares form encoding to match the key/value map that getParams returns.
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        int socketTimeout = 0;
        // 0 ms is passed as the initial timeout, together with Volley's default retry count and
        // backoff multiplier.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy(policy);

        // One request queue serves every call of this screen and stops when the screen is destroyed.
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(TaskActivity.this);
        requestQueue.add(strReq);
    }

    /**
     * Posts user_id, impression_status and wifi_status to the given URL and passes the reply to
     * parseImpressionResponse; the dialog handling matches getData.
     */
    private void sendImpression(String url) {
        final Dialog dialog = new Dialog(TaskActivity.this, android.R.style.Theme_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_progress_dialog);
        dialog.setCancelable(Utils.isDialogCancelable);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        TextView txtPleaseWait = dialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                dialog.dismiss();
                parseImpressionResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                Utils.showErrorDialog(TaskActivity.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", Utils.userId);
                // The current field value is sent, so onActivityResult must set it before calling
                // this method.
                params.put("impression_status", impression_status);
                // The Wi-Fi status is looked up fresh for each request through
                // Utils.getWiFiStatus.
                params.put("wifi_status", Utils.getWiFiStatus(TaskActivity.this));

                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        int socketTimeout = 0;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy(policy);

        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(TaskActivity.this);
        requestQueue.add(strReq);
    }

    /**
     * Posts user_id, video_status and wifi_status and passes the reply to parseVideoResponse; the
     * dialog and error handling match sendImpression.
     */
    private void sendVideo(String url) {
        final Dialog dialog = new Dialog(TaskActivity.this, android.R.style.Theme_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_progress_dialog);
        dialog.setCancelable(Utils.isDialogCancelable);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        TextView txtPleaseWait = dialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                dialog.dismiss();
                parseVideoResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                Utils.showErrorDialog(TaskActivity.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", Utils.userId);
                params.put("video_status", video_status);
                params.put("wifi_status", Utils.getWiFiStatus(TaskActivity.this));

                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        int socketTimeout = 0;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy(policy);

        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(TaskActivity.this);
        requestQueue.add(strReq);
    }

    /**
     * Posts user_id, a fixed click_status of "0", a fixed package_name of "invalid" and
     * wifi_status, and passes the reply to parseClickResponse; a network error shows the fixed
     * "Internal Server Error" dialog.
     */
    private void sendClickInfo(String url) {
        final Dialog dialog = new Dialog(TaskActivity.this, android.R.style.Theme_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_progress_dialog);
        dialog.setCancelable(Utils.isDialogCancelable);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        TextView txtPleaseWait = dialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                dialog.dismiss();
                parseClickResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                Utils.showErrorDialog(TaskActivity.this, "Error", "Internal Server Error");
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", Utils.userId);
                params.put("click_status", "0");
                params.put("package_name", "invalid");
                params.put("wifi_status", Utils.getWiFiStatus(TaskActivity.this));

                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        int socketTimeout = 0;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy(policy);

        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(TaskActivity.this);
        requestQueue.add(strReq);
    }

    /**
     * Each group of three counters updates only when all three of its keys are present; e.g. a
     * reply with totalImpression and successImpression but no failImpression leaves all three
     * impression fields as they were. getString turns numbers into text, so 12 is shown as "12".
     */
    private void setData(JSONObject mainObj) {
        try {
            if (mainObj.has("totalImpression") && mainObj.has("successImpression") && mainObj.has("failImpression")) {
                txtTotalImpression.setText(mainObj.getString("totalImpression"));
                txtSuccessImpression.setText(mainObj.getString("successImpression"));
                txtFailImpression.setText(mainObj.getString("failImpression"));
            }

            if (mainObj.has("totalInstall") && mainObj.has("successInstall") && mainObj.has("failInstall")) {
                txtTotalInstall.setText(mainObj.getString("totalInstall"));
                txtSuccessInstall.setText(mainObj.getString("successInstall"));
                txtFailInstall.setText(mainObj.getString("failInstall"));
            }
        } catch (Exception ex) {
            // Errors are only logged; fields already set before the failure keep their new values.
            ex.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (data.getStringExtra("task").equals("impression")) {
                impression_status = "1";
                sendImpression(APIConstant.API_IMPRESSION);
            }

            if (data.getStringExtra("task").equals("video")) {
                video_status = "1";
                sendVideo(APIConstant.API_VIDEO_TASK);
            }

            if (data.getStringExtra("task").equals("install")) {
                // When the receiver's install flag is false, a click report is sent; when it is
                // true, the counters are reloaded from the click config endpoint instead.
                if (!ApplicationInstallBroadcastReceiver.isSuccessfulInstall) {
                    ApplicationInstallBroadcastReceiver.isSuccessfulInstall = false;
                    sendClickInfo(APIConstant.API_ADs_APP);
                } else {
                    getData(APIConstant.API_CLICK_CONFIG);
                }
            }
        }

        // A cancelled install falls through both branches and sends no request.
        if (resultCode == Activity.RESULT_CANCELED) {
            if (data.getStringExtra("task").equals("impression")) {
                impression_status = "0";
                sendImpression(APIConstant.API_IMPRESSION);
            }

            if (data.getStringExtra("task").equals("video")) {
                video_status = "0";
                sendVideo(APIConstant.API_VIDEO_TASK);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes what onCreate and initAds set up: the screen receiver, the home watcher and, if
        // any request ever created it, the Volley queue.
        super.onDestroy();
        unregisterReceiver(mReceiver);
        mHomeWatcher.stopWatch();
        if (requestQueue != null)
            requestQueue.stop();
    }

    /**
     * Builds a non-cancellable message dialog that only its Okay text can close. Okay first calls
     * Utils.ShowFullScreenAds with 0, then dismisses; any exception while building the dialog is
     * logged and no dialog appears.
     */
    private void showDialog(Context mContext, String title, String message) {
        try {
            final Dialog dialog = new Dialog(mContext, R.style.DialogSlideAnim);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_main);
            if (dialog.getWindow() != null)
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Back presses and outside taps do not close it, so the Okay handler with its ad call
            // is the only way out.
            dialog.setCancelable(false);

            TextView txtMessage = dialog.findViewById(R.id.txtMessage);
            txtMessage.setTypeface(Utils.font, Typeface.BOLD);
            txtMessage.setText(message);
            txtMessage.setGravity(Gravity.CENTER);

            TextView txtTitle = dialog.findViewById(R.id.txtTitle);
            txtTitle.setTypeface(Utils.font, Typeface.BOLD);
            txtTitle.setText(title);

            TextView txtOkay = dialog.findViewById(R.id.txtOkay);
            txtOkay.setTypeface(Utils.font, Typeface.BOLD);
            txtOkay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.ShowFullScreenAds(TaskActivity.this, 0);
                    dialog.dismiss();
                }
            });

            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
