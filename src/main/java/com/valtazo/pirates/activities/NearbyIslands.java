/*
 * Displays a game-server map of islands near the player in a WebView and turns commands from that
 * page into backend requests. The page calls android.callAndroid with a string such as
 * "pillage|42". The call is posted to the main thread, checked against the WebView's current URL,
 * and then dispatched by movePillage to move, pillage, buy, capture, upgrade or refresh. Each
 * action builds a GET URL from the user id stored under "MyPref" (default "0") and usually the
 * login token, then sends it with AsyncHttpClient. It reads the JSON "status" field, shows a
 * dialog or toast, and mostly calls refresh to reload the map. loadMap runs from both onCreate and
 * onResume and loads the map only when location permission is held.
 */
package com.valtazo.pirates.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.valtazo.pirates.Dialogs;
import com.valtazo.pirates.R;
import com.valtazo.pirates.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.Locale;

import org.json.JSONObject;

import timber.log.Timber;

public class NearbyIslands extends BaseActivity {
    /**
     * Created while the activity is constructed on the main thread, so it posts to the main
     * looper. Bridge calls arrive on a WebView background thread, and callAndroid uses this
     * handler to move the work back to the UI thread, where views and dialogs may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Shown only when complete_pillage answers with status "error". The text is fixed here and is
     * not taken from the response, so every pillage error looks the same to the player.
     */
    private void pillageErrorDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Can't pillage yet");

        alert.setMessage("You can only pillage each island once every 2 hours.");

        // The empty listener just lets the button dismiss the dialog, which AlertDialog buttons do
        // by default. The other dialogs below use the same pattern.
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        alert.show();
    }

    /**
     * amount is the raw "cash_payout" string from the pillage response, inserted as given. For
     * example, "150" becomes the argument of the you_pillaged format string, which is formatted
     * with Locale.US.
     */
    private void pillageDialog(String amount) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.island_pillaged);

        alert.setMessage(String.format(Locale.US, getString(R.string.you_pillaged), amount));

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        alert.show();
    }

    private void landPurchasedDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.island_purchased);

        alert.setMessage(R.string.every_hour);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        alert.show();
    }

    /**
     * Reloads the map page in the same WebView with the current coordinates, so the page shows the
     * server state after an action. Unlike loadMap, this URL carries no login_token and has no
     * branch for missing coordinates.
     */
    final void refresh() {
        SharedPreferences settings = getSharedPreferences("MyPref", MODE_PRIVATE);
        String userid = settings.getString("userid", "0");

        String longitude = Utils.getLongitude();
        String latitude = Utils.getLatitude();

        String url = getString(R.string.base_url) + "/android/nearbyislands2.php?user="
                + userid + "&lat=" + latitude + "&lng=" + longitude;
        Log.d("ok", url);

        WebView myWebView = findViewById(R.id.webview);

        myWebView.getSettings().setJavaScriptEnabled(true);
        // The bridge is registered again before loadUrl because an injected object only becomes
        // visible to JavaScript once a page loads.
        myWebView.addJavascriptInterface(this, "android");

        myWebView.loadUrl(url);
    }

    private void moveIslandSuccessDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.island_moved);

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        alert.show();
    }

    /**
     * Used as the fallback for any move response whose status is not "success". The stored user id
     * is passed on to the shared dialog helper.
     */
    private void notEnoughPoints() {
        SharedPreferences settings = getSharedPreferences("MyPref", MODE_PRIVATE);
        String userid = settings.getString("userid", "0");
        Dialogs.notEnoughPointsDialog(this, userid);
    }

    /**
     * Asks for confirmation first, and only the Ok button sends move_land.php. landId is final so
     * that the click listener can capture it.
     */
    private void move(final String landId) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.do_you_want_to_move_this_island);

        alert.setMessage(R.string.move_this_island);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Log.d("move", landId);
                SharedPreferences settings = getSharedPreferences("MyPref", MODE_PRIVATE);
                String userid = settings.getString("userid", "0");
                String url = getString(R.string.base_url) + "/move_land.php?user="
                        + userid + "&landId=" + landId + "&login_token=" + getMyApp().getLoginToken();
                // The token is cut out of the logged copy, so the log shows only the user id and
                // land id.
                Log.d("url", url.replace("&login_token=" + getMyApp().getLoginToken(), ""));
                AsyncHttpClient client = new AsyncHttpClient();

                // Only the JSONObject success callback is overridden, so other outcomes get no
                // handling in this class.
                client.get(url, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] header, JSONObject response) {
                        try {
                            String status = response.getString("status");
                            if (status.equals("success")) {
                                moveIslandSuccessDialog();
                            } else {
                                notEnoughPoints();
                            }
                        } catch (Exception e) {
                            Log.e("error", e.toString());
                        }
                    }
                });
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        alert.show();
    }

    /**
     * Sends the player's current coordinates with the purchase, so the server can judge the buy
     * against the player's position. On success the page is reloaded. On failure the server's
     * "msg" text is shown as a long toast.
     */
    private void buy(final String landId) {
        SharedPreferences settings = getSharedPreferences("MyPref", MODE_PRIVATE);
        String userid = settings.getString("userid", "0");

        String longitude = Utils.getLongitude();
        String latitude = Utils.getLatitude();
        Log.d("ok", "lat lng");

        String url = getString(R.string.base_url) + "/complete_buy_land.php?user="
                + userid + "&landId=" + landId + "&lat=" + latitude + "&lng=" + longitude
                + "&login_token=" + getMyApp().getLoginToken();
        Log.d("url", url.replace("&login_token=" + getMyApp().getLoginToken(), ""));
        AsyncHttpClient client = new AsyncHttpClient();

        client.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] header, JSONObject response) {
                try {
                    Timber.d(response.toString());
                    String status = response.getString("status");
                    if (status.equals("success")) {
                        landPurchasedDialog();
                        // refresh runs right after show(), so the dialog stays over the WebView
                        // while the map reloads behind it.
                        refresh();
                    } else {
                        Timber.d("show toast");
                        // The buy endpoint's error text is read from "msg", while capture and
                        // upgrade read "message". Each handler must use the key its endpoint
                        // returns.
                        String message = response.getString("msg");
                        Toast.makeText(NearbyIslands.this, message, Toast.LENGTH_LONG).show();
                    }
                    Timber.d(status);
                } catch (Exception e) {
                    Log.e("error", e.toString());
                }
            }
        });
    }

    /**
     * Handles exactly two statuses: "success" shows the payout, and "error" shows the fixed error
     * dialog. Both reload the map, and any other status is ignored without feedback.
     */
    private void pillage(String landId) {
        SharedPreferences settings = getSharedPreferences("MyPref", MODE_PRIVATE);
        String userid = settings.getString("userid", "0");

        String url = getString(R.string.base_url) + "/complete_pillage.php?user="
                + userid + "&landId=" + landId + "&login_token=" + getMyApp().getLoginToken();
        Timber.d(url.replace("&login_token=" + getMyApp().getLoginToken(), ""));
        AsyncHttpClient client = new AsyncHttpClient();

        client.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] header, JSONObject response) {
                try {

                    String status = response.getString("status");
                    if (status.equals("success")) {
                        String cashPayout = response.getString("cash_payout");
                        pillageDialog(cashPayout);
                        refresh();
                    } else if (status.equals("error")) {
                        pillageErrorDialog();
                        refresh();
                    }
                } catch (Exception e) {
                    Timber.e(e.toString());
                }
            }
        });
    }

    /**
     * Asks the server to capture the island. On "success" it shows a fixed "Captured!" dialog, and
     * on "error" it shows the server's "message" text. Both reload the map afterwards.
     */
    private void capture(String landId) {
        SharedPreferences settings = getSharedPreferences("MyPref", MODE_PRIVATE);
        String userid = settings.getString("userid", "0");

        String url = getString(R.string.base_url) + "/capture_land.php?user="
                + userid + "&landId=" + landId + "&login_token=" + getMyApp().getLoginToken();
        Timber.d(url.replace("&login_token=" + getMyApp().getLoginToken(), ""));
        AsyncHttpClient client = new AsyncHttpClient();

        client.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] header, JSONObject response) {
                try {

                    String status = response.getString("status");
                    if (status.equals("success")) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(NearbyIslands.this);

                        alert.setTitle(R.string.success);
                        alert.setMessage(getString(R.string.island) + " Captured!");
                        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        });
                        alert.show();
                        refresh();
                    } else if (status.equals("error")) {
                        String message = response.getString("message");

                        AlertDialog.Builder alert = new AlertDialog.Builder(NearbyIslands.this);

                        alert.setTitle(R.string.error);
                        alert.setMessage(message);
                        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        });
                        alert.show();
                        refresh();
                    }
                } catch (Exception e) {
                    Timber.e(e.toString());
                }
            }
        });
    }

    /**
     * Follows the same flow as capture against upgrade_land.php. The success text reads
     * "Upgraded!" and the error text comes from the response's "message" field.
     */
    private void upgrade(String landId) {
        SharedPreferences settings = getSharedPreferences("MyPref", MODE_PRIVATE);
        String userid = settings.getString("userid", "0");

        String url = getString(R.string.base_url) + "/upgrade_land.php?user="
                + userid + "&landId=" + landId + "&login_token=" + getMyApp().getLoginToken();
        Timber.d(url.replace("&login_token=" + getMyApp().getLoginToken(), ""));
        AsyncHttpClient client = new AsyncHttpClient();

        client.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] header, JSONObject response) {
                try {

                    String status = response.getString("status");
                    if (status.equals("success")) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(NearbyIslands.this);

                        alert.setTitle(R.string.success);
                        alert.setMessage(getString(R.string.island) + " Upgraded!");
                        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        });
                        alert.show();
                        refresh();
                    } else if (status.equals("error")) {
                        String message = response.getString("message");

                        AlertDialog.Builder alert = new AlertDialog.Builder(NearbyIslands.this);

                        alert.setTitle(R.string.error);
                        alert.setMessage(message);
                        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        });
                        alert.show();
                        refresh();
                    }
                } catch (Exception e) {
                    Timber.e(e.toString());
                }
            }
        });
    }

    // Dispatches "action|landId" commands sent from the map page
    private void movePillage(String command) {
        // The pipe is escaped because split takes a regex, where a bare | is alternation. For
        // example, "buy|17" gives ["buy","17"], and "refresh" gives a one-element array. Every
        // action except refresh needs a land id after the pipe, and unknown actions fall through
        // untouched.
        String[] splits = command.split("\\|");

        if (splits[0].equals("move")) {
            move(splits[1]);
        } else if (splits[0].equals("pillage")) {
            pillage(splits[1]);
        } else if (splits[0].equals("buy")) {
            buy(splits[1]);
        } else if (splits[0].equals("refresh")) {
            refresh();
        } else if (splits[0].equals("capture")) {
            capture(splits[1]);
        } else if (splits[0].equals("upgrade")) {
            upgrade(splits[1]);
        }
    }

    /**
     * Exposed to page JavaScript as android.callAndroid because of the name "android" used in
     * addJavascriptInterface. The work is posted rather than run directly because this method runs
     * off the UI thread.
     */
    @JavascriptInterface
    public void callAndroid(final String arg) {
        handler.post(new Runnable() {
            public void run() {
                Log.d("js", "my callAndroid(" + arg + ")");
                // The URL check happens inside the posted runnable because WebView.getUrl must be
                // called on the UI thread. A command is acted on only if the page showing at that
                // moment belongs to the game server.
                if (isGamePageLoaded()) {
                    movePillage(arg);
                }
            }
        });
    }

    private boolean isGamePageLoaded() {
        WebView myWebView = findViewById(R.id.webview);
        String current = myWebView.getUrl();
        // The appended slash means only paths under base_url pass. A URL that merely starts with
        // the same characters and continues the host name is rejected.
        return current != null && current.startsWith(getString(R.string.base_url) + "/");
    }

    private void loadMap() {
        WebView myWebView = findViewById(R.id.webview);

        SharedPreferences settings = getSharedPreferences("MyPref", MODE_PRIVATE);
        String userid = settings.getString("userid", "0");

        if (Utils.hasLocationPermission(this)) {
            String longitude = Utils.getLongitude();
            String latitude = Utils.getLatitude();
            String url;
            // If either coordinate is unknown, both are left out, and the server gets only the
            // user and token.
            if (latitude == null || longitude == null) {
                url = getString(R.string.base_url) + "/android/nearbyislands2.php?user="
                        + userid + "&login_token=" + getMyApp().getLoginToken();
            } else {
                url = getString(R.string.base_url) + "/android/nearbyislands2.php?user="
                        + userid + "&lat=" + latitude + "&lng=" + longitude + "&login_token=" + getMyApp().getLoginToken();
            }
            Timber.d(url.replace("&login_token=" + getMyApp().getLoginToken(), ""));

            myWebView.getSettings().setJavaScriptEnabled(true);
            myWebView.addJavascriptInterface(this, "android");

            myWebView.loadUrl(url);

            // Links outside base_url are handed to another app through ACTION_VIEW. Links inside
            // it are loaded in this WebView with JavaScript and the bridge set up again. Returning
            // true in both cases stops the WebView from also loading the link itself.
            myWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Log.d("should override", url);
                    if (!url.startsWith(getString(R.string.base_url))) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    }
                    view.getSettings().setJavaScriptEnabled(true);
                    view.addJavascriptInterface(NearbyIslands.this, "android");
                    view.loadUrl(url);
                    return true;
                }
            });
        } else {
            // Without permission no map is loaded here. Since onResume calls loadMap, the map is
            // tried again whenever the activity returns to the foreground.
            Utils.askPermission(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.missions);
        loadMap();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On first start onCreate and onResume both run, so loadMap loads the page twice. Each
        // later resume reloads it with fresh coordinates.
        loadMap();
    }
}
