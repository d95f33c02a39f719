/*
 * Shows the bank web page for the stored user in a WebView and lets that page's JavaScript ask for
 * deposits and withdrawals through a bridge object named "android". The page calls callAndroid
 * with a string such as "bury|50" or "retrieve|50". The call is posted to the main thread, split
 * into action and amount, and sent as a GET with the login token to the matching server script. On
 * success the page is reloaded so it shows the new balance.
 */
package com.valtazo.pirates.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.valtazo.pirates.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class Bank extends BaseActivity {

    /**
     * Bound to the thread that creates the activity, the main thread, so bridge calls arriving on
     * a WebView background thread run there.
     */
    private final Handler handler = new Handler();


    /**
     * Reloads the bank page after a successful deposit or withdrawal, reading the user id again
     * and falling back to "0" when none is stored.
     */
    private void refresh() {
        WebView myWebView = findViewById(R.id.webview);

        SharedPreferences settings = getSharedPreferences("MyPref", MODE_PRIVATE);
        String userid = settings.getString("userid", "0");

        String urlString = getString(R.string.base_url) + "/android/bank.php?user=" + userid;
        Log.e("activity", urlString);

        myWebView.loadUrl(urlString);
    }

    private void bury(String amount) {
        SharedPreferences settings = getSharedPreferences("MyPref", MODE_PRIVATE);
        String userid = settings.getString("userid", "0");

        // The amount goes into the query exactly as the page sent it, so "bury|50" yields
        // "&amount=50".
        final String urlString = getString(R.string.base_url) + "/complete_deposit.php?user=" + userid + "&amount=" + amount + "&login_token=" + getMyApp().getLoginToken();
        // log the URL without the login token
        Log.d("url", urlString.substring(0, urlString.indexOf("&login_token=")));

        AsyncHttpClient client = new AsyncHttpClient();
        // The loopj handler runs its callbacks on the calling thread's looper, here the main
        // thread, so refresh and the Toast can touch the UI.
        client.get(urlString, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] header, byte[] responseBody) {
                System.out.println(responseBody);
                refresh();
            }

            @Override
            public void onFailure(int statusCode, Header[] header, byte[] responseBody, Throwable error) {
                Log.e("error", error.toString());
                // On failure the page is not reloaded, so it keeps showing the old balance.
                Toast.makeText(Bank.this, "Could not reach the bank, please try again", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Same flow as bury, but against the withdrawal script.
     */
    private void retrieve(String amount) {
        SharedPreferences settings = getSharedPreferences("MyPref", MODE_PRIVATE);
        String userid = settings.getString("userid", "0");

        final String urlString = getString(R.string.base_url) + "/complete_withdraw.php?user=" + userid + "&amount=" + amount + "&login_token=" + getMyApp().getLoginToken();
        // log the URL without the login token
        Log.d("url", urlString.substring(0, urlString.indexOf("&login_token=")));

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(urlString, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] header, byte[] responseBody)  {
                System.out.println(responseBody);
                refresh();
            }

            @Override
            public void onFailure(int statusCode, Header[] header, byte[] responseBody, Throwable error) {
                Log.e("error", error.toString());
                Toast.makeText(Bank.this, "Could not reach the bank, please try again", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The pipe is escaped because split takes a regex. For example, "retrieve|120" becomes
     * ["retrieve", "120"] and calls retrieve("120"); an unknown action does nothing.
     */
    private void buryRetrieve(String buryOrRetrieve) {
        String[] splits = buryOrRetrieve.split("\\|");
        if (splits[0].equals("bury")) {
            bury(splits[1]);
        }
        else
        if (splits[0].equals("retrieve")) {
            retrieve(splits[1]);
        }
    }

    /**
     * The annotation exposes this method to the page as android.callAndroid(...). It is invoked on
     * a WebView thread, hence the post to the handler.
     */
    @JavascriptInterface
    public void callAndroid(final String arg){
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d("js","my callAndroid(" + arg + ")");
                buryRetrieve(arg);
            }
        });
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fight layout supplies the webview used here.
        setContentView(R.layout.fight);
        WebView myWebView = findViewById(R.id.webview);

        SharedPreferences settings = getSharedPreferences("MyPref", MODE_PRIVATE);
        String userid = settings.getString("userid", "0");
        String urlString = getString(R.string.base_url) + "/android/bank.php?user=" + userid;
        Log.e("activity", urlString);

        // JavaScript and the bridge are set up before loadUrl so the loaded page's scripts can
        // reach android.callAndroid.
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.addJavascriptInterface(this, "android");
        myWebView.loadUrl(urlString);
    }
}
