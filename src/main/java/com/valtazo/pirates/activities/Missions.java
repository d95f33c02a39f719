/*
 * Shows the missions page in a WebView and lets the page's JavaScript start jobs through
 * callAndroid, exposed under the name "android". Each job is sent to the server's complete_job.php
 * on a worker thread. The JSON reply is read on the UI thread and leads to a payout dialog or to a
 * dialog naming the missing item, energy or crew. The energy and crew dialogs can buy the missing
 * resource through an async HTTP request whose reply opens a success or not-enough-points dialog.
 * Every request takes the user id from the "MyPref" preferences, defaulting to "0", and most add
 * the token from getLoginToken.
 */
package com.valtazo.pirates.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.valtazo.pirates.Dialogs;
import com.valtazo.pirates.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

import java.net.URLEncoder;

import timber.log.Timber;

public class Missions extends BaseActivity {


    /**
     * Built when the activity is created, so it is bound to the main looper and its posted
     * runnables run on the UI thread.
     */
    private final Handler handler = new Handler();

    static final int DIALOG_PAUSED_ID = 0;
    static final int DIALOG_GAMEOVER_ID = 1;

    /**
     * "Do it again" calls doJob with the same id, so the job repeats without a new call from the
     * page; Cancel only closes the dialog.
     */
    private void showJobCompletedDialog(final String jobId, String cashPayout) {
        Log.d("ok", "job completed");
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Job Completed");
        alert.setMessage("You earned " + cashPayout + " gold.");


        alert.setPositiveButton("Do it again", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                doJob(jobId);
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });

        alert.show();
    }

    /**
     * Name and cost come straight from the server reply, e.g. "Cutlass" and "500" give "You need a
     * Cutlass ... for 500 gold."; the positive button opens Market with request code 0.
     */
    private void showItemRequiredDialog(String itemName, String itemCost) {
        Log.d("ok", "22showDialog");
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Can't Complete Job");
        alert.setMessage("You need a " + itemName + " to complete this job.  You can buy this item for " + itemCost
                + " gold.");


        alert.setPositiveButton("Go to Market", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent myIntent = new Intent(getApplicationContext(), Market.class);
                startActivityForResult(myIntent, 0);
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });

        alert.show();
    }

    /**
     * The 10 points in the text is only a label: the request sends offer=3 and no amount.
     */
    private void showEnergyRequiredDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Can't Complete Job");
        alert.setMessage("You don't have enough energy to complete this job. Spend 10 points to restore your energy?");


        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                spendPointsForEnergy();
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });

        alert.show();
    }

    /**
     * As with energy, the 15 points is only shown; the request sends offer=2.
     */
    private void mobRequiredDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Can't Complete Job");
        alert.setMessage("You don't have enough crew to complete this job. Spend 15 points to buy a crew member?");

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                spendPointsForCrew();
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });

        alert.show();
    }


    /**
     * A status of "failure" opens the not-enough-points dialog for this user; any other status
     * opens the success dialog. A reply without "status" throws, is logged, and shows nothing.
     */
    private void spendPointsForCrewResponse(final JSONObject json) {
        try {
            SharedPreferences settings = getSharedPreferences("MyPref", MODE_PRIVATE);
            String userid = settings.getString("userid", "0");

            String status = json.getString("status");

            if (status.equals("failure")) {
                Dialogs.notEnoughPointsDialog(Missions.this, userid);
            } else {
                Dialogs.successDialog(Missions.this);
            }
        } catch (Exception e) {
            Log.e("error", e.toString());
        }
    }

    /**
     * Only onSuccess is overridden for a JSON object reply, so an HTTP or parse failure shows the
     * user nothing.
     */
    private void spendPointsForCrew() {
        SharedPreferences settings = getSharedPreferences("MyPref", MODE_PRIVATE);
        final String userid = settings.getString("userid", "0");

        String urlString = getString(R.string.base_url) + "/buy_bonus_popup.php?user=" + userid + "&offer=2&login_token=" + getLoginToken();

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(urlString, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] header, JSONObject json) {
                spendPointsForCrewResponse(json);
            }
        });

    }

    /**
     * Handles the reply the same way as the crew purchase: "failure" opens the not-enough-points
     * dialog, anything else the success dialog.
     */
    private void spendPointsForEnergyResponse(final JSONObject json) {
        final SharedPreferences settings = getSharedPreferences("MyPref", MODE_PRIVATE);
        final String userid = settings.getString("userid", "0");

        try {
            String status = json.getString("status");

            if (status.equals("failure")) {
                Dialogs.notEnoughPointsDialog(Missions.this, userid);
            } else {
                Dialogs.successDialog(Missions.this);
            }

        } catch (Exception e) {
            Log.e("error", e.toString());
        }
    }

    /**
     * The energy purchase uses offer=3 and leads to spendPointsForEnergyResponse; it also handles
     * only a successful JSON object reply.
     */
    private void spendPointsForEnergy() {
        final SharedPreferences settings = getSharedPreferences("MyPref", MODE_PRIVATE);
        final String userid = settings.getString("userid", "0");


        String urlString = getString(R.string.base_url) + "buy_bonus_popup.php?user=" + userid + "&offer=3&login_token=" + getLoginToken();

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(urlString, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] header, JSONObject json) {
                spendPointsForEnergyResponse(json);
            }
        });
    }

    public void doPositiveClick() {
        Log.i("FragmentAlertDialog", "Positive click!");
    }

    public void doNegativeClick() {
        Log.i("FragmentAlertDialog", "Negative click!");
    }

    /**
     * Called from the page's JavaScript with a job id; runs the job from the main thread.
     */
    @JavascriptInterface
    public void callAndroid(final String arg) {
        // JavaScript bridge calls arrive on a WebView background thread, so the work is posted to
        // the UI thread; doJob then starts its own worker thread for the network call.
        handler.post(new Runnable() {
            public void run() {
                Log.d("js", "my callAndroid(" + arg + ")");
                doJob(arg);
            }
        });
    }

    /**
     * Uses runOnUiThread because it is called from both the worker thread and the UI runnable in
     * doJob.
     */
    private void jobFailed() {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(Missions.this, "Could not complete the mission, please try again", Toast.LENGTH_LONG).show();
            }
        });
    }

    // Completes the job on a background thread and shows the outcome on the UI thread.
    private void doJob(final String jobId) {

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {

                    SharedPreferences settings = getSharedPreferences("MyPref", MODE_PRIVATE);
                    String userid = settings.getString("userid", "0");
                    // getJSONfromURL blocks on the network, so it must stay off the UI thread.
                    // jobId comes from page JavaScript and is URL-encoded so characters such as &
                    // cannot add query parameters.
                    final String jsonString = Home.getJSONfromURL(getString(R.string.base_url) + "complete_job.php?user="
                            + userid + "&jobId=" + URLEncoder.encode(jobId, "UTF-8") + "&login_token=" + getLoginToken());
                    Timber.d(jsonString);

                    // Dialogs must be built on the UI thread, so parsing and branching move there
                    // with the fetched string.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                JSONObject json = new JSONObject(jsonString);

                                String status = json.getString("status");

                                // For {"status":"error","reason":"energy_required"} the energy
                                // dialog opens. An "error" with any other reason shows nothing at
                                // all.
                                if (status.equals("error")) {
                                    String reason = json.getString("reason");

                                    if (reason.equals("item_required")) {

                                        String itemName = json.getString("item_name");
                                        String itemCost = json.getString("item_cost");
                                        showItemRequiredDialog(itemName, itemCost);
                                    } else if (reason.equals("energy_required")) {
                                        showEnergyRequiredDialog();
                                    } else if (reason.equals("mob_required")) {
                                        mobRequiredDialog();
                                    }
                                } else {
                                    // Any status other than "error" counts as success and must
                                    // carry cash_payout. Without it, getString throws and the user
                                    // sees the retry toast instead of a dialog.
                                    String cashPayout = json.getString("cash_payout");
                                    showJobCompletedDialog(jobId, cashPayout);
                                }
                            } catch (Exception e) {
                                // Catches malformed JSON or missing keys in the reply, so a bad
                                // reply ends in the toast and not a crash.
                                Log.e("error", e.toString());
                                jobFailed();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Catches failures before the UI step, such as the fetch throwing, and reports
                    // them with the same toast.
                    Log.e("error", e.toString());
                    jobFailed();
                }

            }
        };
        thread.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.missions);

        WebView myWebView = findViewById(R.id.webview);

        // Sets up the interstitial through Home with this activity before the page loads.
        Home.setUpInterstitial(this);


        SharedPreferences settings = getSharedPreferences("MyPref", MODE_PRIVATE);
        String userid = settings.getString("userid", "0");
        // The page URL carries only the user id; the login token is added to the job and purchase
        // requests but not to this one.
        String urlString = getString(R.string.base_url) + "android/missions.php?user=" + userid;
        Timber.e(urlString);


        myWebView.loadUrl(urlString);

        WebSettings webSettings = myWebView.getSettings();
        // JavaScript must be on for the page to run its scripts and reach the bridge.
        webSettings.setJavaScriptEnabled(true);

        // Exposes this activity as window.android; only methods marked @JavascriptInterface, here
        // callAndroid, can be called from the page.
        myWebView.addJavascriptInterface(this, "android");
    }
}
