/*
 * Shows the doctor page in a WebView, whose JavaScript calls callAndroid to pay for healing. The
 * call ignores its argument, runs on the main thread and sends a GET with the user id and login
 * token to the pay script. The JSON reply decides which of three dialogs appears, and only the
 * success dialog leads on to the Home screen.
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
import android.webkit.WebView;

import com.valtazo.pirates.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class Doctor extends BaseActivity {

    /**
     * Moves bridge calls from the WebView thread onto the main thread so dialogs can be shown.
     */
    private final Handler handler = new Handler();


    /**
     * Confirming opens Home with request code 0.
     */
    private void healDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("You have been healed");
        alert.setMessage("You drank and have regained full health");

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent myIntent = new Intent(getApplicationContext(), Home.class);
                startActivityForResult(myIntent, 0);
            }
        });
        alert.show();
    }

    /**
     * This dialog and the not-enough-gold one below only close when confirmed, leaving the user on
     * this screen.
     */
    private void fullHealthDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Can't Heal");
        alert.setMessage("You're already at full health");

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        alert.show();
    }

    private void notEnoughInBankDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Can't Heal");
        alert.setMessage("You don't have enough gold in the bank to heal");

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        alert.show();
    }



    /**
     * The reply is expected as JSON. {"status":"success"} shows the heal dialog. Any other status
     * reads "reason": "already_at_full_health" and "not_enough_in_bank" pick their dialogs, and
     * any other reason shows nothing.
     */
    private void doctor() {
        SharedPreferences settings = getSharedPreferences("MyPref", MODE_PRIVATE);
        String userid = settings.getString("userid", "0");

        final String urlString = getString(R.string.base_url) + "/pay_doctor.php?user=" + userid + "&login_token=" + getMyApp().getLoginToken();
        // log the URL without the login token
        Log.d("url", urlString.substring(0, urlString.indexOf("&login_token=")));

        AsyncHttpClient client = new AsyncHttpClient();
        // JsonHttpResponseHandler parses the body into a JSONObject before onSuccess runs; no
        // failure callback is overridden here.
        client.get(urlString, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] header, JSONObject json)  {


                try {

                    String status = json.getString("status");

                    if (status.equals("success")) {
                        healDialog();
                    }

                    else {

                        // Reached only when status is not "success". A missing reason key throws
                        // and lands in the catch below.
                        String reason = json.getString("reason");

                        if(reason.equals("already_at_full_health")) {
                            fullHealthDialog();
                        }
                        else
                        if(reason.equals("not_enough_in_bank")) {
                            notEnoughInBankDialog();
                        }

                    }



                }
                catch (Exception e) {
                    Log.e("error", e.toString());
                }


            }

        });
    }

    /**
     * The page's argument is only logged; every call triggers the same payment request.
     */
    @JavascriptInterface
    public void callAndroid(final String arg){
        handler.post(new Runnable() {
            public void run() {
                Log.d("js","my callAndroid(" + arg + ")");
                doctor();
            }
        });
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reuses the fight layout for its webview.
        setContentView(R.layout.fight);
        WebView myWebView = findViewById(R.id.webview);
        SharedPreferences settings = getSharedPreferences("MyPref", MODE_PRIVATE);
        String userid = settings.getString("userid", "0");
        // Loads the page for the stored user id, falling back to "0" when none is stored.
        myWebView.loadUrl(getString(R.string.base_url) + "/android/doctor.php?user=" + userid);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.addJavascriptInterface(this, "android");
    }
}
