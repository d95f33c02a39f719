/*
 * Starts the game. A user with no stored id is sent to PickName. Otherwise the home page loads in
 * a WebView, and the page's JavaScript can open other screens through callAndroid. Creation also
 * sets up the App-wide interstitial, asks for Google sign-in and updates the location, and that
 * update runs again once the location permission is granted. getJSONfromURL is a blocking GET
 * helper on the App's shared HTTP client.
 */
package com.valtazo.pirates.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.api.GoogleApiClient;
import com.valtazo.pirates.App;
import com.valtazo.pirates.R;
import com.valtazo.pirates.Utils;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * The launcher and the game's home page. A user without an id is sent to sign up first.
 */
public class Home extends BaseActivity implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * callAndroid opens a screen only when the page's argument equals one of these simple class
     * names exactly; any other name does nothing.
     */
    private static final Class<?>[] SCREENS = {Missions.class, Fight.class, Market.class, Bank.class,
            Doctor.class, Booty.class, NearbyIslands.class, News.class, Help.class};

    /**
     * Created with the activity on the main thread, so work posted to it runs there rather than on
     * the WebView's JavaScript thread.
     */
    private final Handler handler = new Handler();

    /**
     * A GET through the app's client; returns the body as text.
     */
    public static String getJSONfromURL(String url) throws IOException {
        Request request = new Request.Builder().url(url).get().build();
        // execute blocks until the response arrives, so this must be called off the main thread;
        // try-with-resources closes the response once the body is read.
        try (Response response = App.getApp().getHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }

    /**
     * Sets up the interstitial that App.showAd shows, loading a new one each time it closes.
     */
    static void setUpInterstitial(Context context) {
        // The ad lives on the App, so each call replaces the one set up before it.
        App.getApp().mInterstitialAd = new InterstitialAd(context);
        App.getApp().mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        App.getApp().mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Requests the next ad as soon as one closes, so a fresh one is loading for the
                // next showing.
                App.getApp().requestNewInterstitial();
            }
        });
        App.getApp().requestNewInterstitial();
    }

    /**
     * Called from the page's JavaScript with the name of the screen to open.
     */
    @JavascriptInterface
    public void callAndroid(final String arg) {
        handler.post(new Runnable() {
            public void run() {
                Log.d("js", "my callAndroid(" + arg + ")");
                // The match is case-sensitive: "Market" opens Market, while "market" opens
                // nothing.
                for (Class<?> screen : SCREENS) {
                    if (screen.getSimpleName().equals(arg)) {
                        startActivity(new Intent(getApplicationContext(), screen));
                    }
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String userid = getMyApp().getStoredUserId();
        // An empty stored id means no user yet; finish keeps Home off the back stack, and return
        // skips the rest of setup.
        if (userid.equals("")) {
            startActivity(new Intent(this, PickName.class));
            finish();
            return;
        }
        setContentView(R.layout.fight);

        setUpInterstitial(this);

        WebView myWebView = findViewById(R.id.webview);
        myWebView.getSettings().setJavaScriptEnabled(true);
        // Exposes this activity to the page as the JavaScript object android, so the page can call
        // android.callAndroid(name).
        myWebView.addJavascriptInterface(this, "android");
        // The page needs the user id; for example, id 7 gives base_url followed by
        // android/home.php?user=7.
        myWebView.loadUrl(getString(R.string.base_url) + "android/home.php?user=" + userid);

        App.getApp().askForGoogleSignIn(this, this);
        Utils.updateLocation(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked; a denial or an empty result leaves the location as it
        // was.
        if (requestCode == Utils.MY_PERMISSIONS_REQUEST_FINE_LOCATION
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Utils.updateLocation(this);
        }
    }
}
