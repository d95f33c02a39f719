/*
 * Application subclass that holds process-wide state and services for the app. onCreate starts the
 * analytics, crash and attribution SDKs and then stores the instance in a static field, so getApp,
 * getApplication and getContext work only once onCreate has run. It also throttles interstitial
 * ads with a flag that a delayed Handler callback clears, and manages the Google Play Games
 * connection behind an opt-in dialog whose answers are saved in the "prefs" file. It lazily builds
 * one shared OkHttpClient and keeps the user id and login token as strings in a separate "MyPref"
 * file.
 */
package com.valtazo.pirates;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.FragmentActivity;

import com.beaconsinspace.android.beacon.detector.BISDetector;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.branch.referral.Branch;
import io.fabric.sdk.android.Fabric;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import timber.log.Timber;

public class App extends MultiDexApplication {
    //Member variables
    public GoogleApiClient mGoogleApiClient = null;
    /**
     * Set near the end of onCreate, so it is null before that and every static accessor here then
     * returns null.
     */
    private static Application sApplication;
    private OkHttpClient httpClient;
    private static final String FB_ID = "fb_id";
    private static final String USER_ID = "userid";
    AlertDialog myDialog;
    /**
     * Never created in this file, so it must be assigned before showAd or requestNewInterstitial
     * run, or those calls throw NullPointerException.
     */
    public InterstitialAd mInterstitialAd;
    /**
     * True from the moment an ad is shown until the delayed reset in showAd runs AD_DELAY_INTERVAL
     * later.
     */
    public boolean adShownInLastXMinutes=false;
    /**
     * 5 × 60 × 1000 = 300000 milliseconds.
     */
    private static final int AD_DELAY_INTERVAL = 300000; // 5 minutes

    public long friendcode;

    public static App getApp() {
        return (App) App.getApplication();
    }

    /**
     * Shows the interstitial only when it is loaded and no ad was shown in the last five minutes.
     * For example, an ad shown at t=0 blocks calls at t=120 s, and a call at t=301 s can show
     * again if an ad is loaded. new Handler() binds to the calling thread's Looper, so this must
     * run on a thread that has one, such as the main thread.
     */
    public void showAd() {
        if (getApp().mInterstitialAd.isLoaded()&&!getApp().adShownInLastXMinutes) {
            getApp().mInterstitialAd.show();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getApp().adShownInLastXMinutes=false;
                }
            }, AD_DELAY_INTERVAL);
            // Set in the same call that posts the reset, so the reset can only run afterwards,
            // when the Looper next processes messages.
            getApp().adShownInLastXMinutes=true;
        }
    }

    /**
     * The client is built only once and then reused, so enableAutoManage stays tied to the
     * activity passed on the first call.
     */
    private void connectToGooglePlay(final FragmentActivity context, final GoogleApiClient.OnConnectionFailedListener listener) {
        if (getApp().mGoogleApiClient==null) {
            getApp().mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .enableAutoManage(context, listener)
                    .addApi(Games.API)
                    .build();
        }
        getApp().mGoogleApiClient.connect();
    }

    public void askForGoogleSignIn(final FragmentActivity context, final GoogleApiClient.OnConnectionFailedListener listener) {
        // Skips everything while the earlier prompt is still on screen, so repeated calls do not
        // stack dialogs.
        if ((myDialog == null) || (!myDialog.isShowing())) {
            // If a client already exists, asking it to connect and returning while it connects
            // avoids prompting again.
            if (getApp().mGoogleApiClient != null) {
                getApp().mGoogleApiClient.connect();
                if (getApp().mGoogleApiClient.isConnected() || getApp().mGoogleApiClient.isConnecting()) {
                    return;
                }
            }
            // The two saved flags decide the path: autoConnect skips the prompt, dontAsk
            // suppresses it, and with neither set the dialog is shown.
            Boolean autoConnect = getSharedPrefs().getBoolean("googlePlayAutoConnect", false);
            if (autoConnect) {
                // user already agreed to connect, connect
                connectToGooglePlay(context, listener);
            } else {
                // ask for connecting to Google Play unless the user declined for good
                Boolean dontAsk = getSharedPrefs().getBoolean("googlePlayDontAsk", false);
                if (!dontAsk) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                            context);
                    alertDialog.setTitle(String.format(
                            getString(R.string.app_works_with_google), getString(R.string.app_name)));
                    alertDialog
                            .setMessage(R.string.do_you_want_to_connect_now);

                    // On pressing connect button
                    alertDialog.setPositiveButton(R.string.connect, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor editor = getSharedPrefs().edit();
                            editor.putBoolean("googlePlayAutoConnect", true);
                            editor.apply();

                            connectToGooglePlay(context, listener);

                        }
                    });

                    // On pressing ask me later button
                    alertDialog.setNeutralButton(R.string.ask_me_later, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    // Saves dontAsk and does not connect, so the prompt is never shown again
                    // unless that preference is cleared.
                    alertDialog.setNegativeButton(R.string.dont_ask_me_again, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor editor = getSharedPrefs().edit();
                            editor.putBoolean("googlePlayDontAsk", true);
                            editor.apply();

                        }
                    });

                    myDialog = alertDialog.create();
                    // Showing a dialog for an activity that is finishing can fail, so in that case
                    // the dialog is created but not shown.
                    if(!context.isFinishing()) {
                        myDialog.show();
                    }
                }

            }


        }
    }

    public void requestNewInterstitial() {
        Timber.d("request new interstitial");
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .build();

        getApp().mInterstitialAd.loadAd(adRequest);
    }

    /**
     * The SDKs start before sApplication is set, so any code those calls reach that uses getApp()
     * would get null.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        BISDetector.configure("YOUR_BIS_API_KEY", this.getApplicationContext(), null);

        FirebaseAnalytics.getInstance(this);

        Fabric.with(this, new Crashlytics());

        FacebookSdk.sdkInitialize(this.getApplicationContext());
        AppEventsLogger.activateApp(this);

        Branch.getAutoInstance(this);

        sApplication = this;

        FlurryAgent.setLogEnabled(false);
        FlurryAgent.init(this, getString(R.string.flurry_key));



    }




    public static Application getApplication() {
        return sApplication;
    }

    /**
     * Created on first use and then shared. Connect and write time out after 10 s and read after
     * 30 s, and failed connections are retried.
     */
    public OkHttpClient getHttpClient() {
        if (httpClient == null) httpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
        return httpClient;
    }

    public String getStoredUserId() {
        return getPref(USER_ID);
    }
    public String getFacebookId() {
        // Defaults to "0" when unset, while getPref-based getters default to "".
        return getSharedPreferences("MyPref", MODE_PRIVATE).getString(FB_ID, "0");
    }
    public String getLoginToken() {
        return getPref("loginToken");
    }
    public void setLoginToken(final String loginToken) {
        setPref("loginToken", loginToken);
    }
    public void setUserId(final String value) {
        setPref(USER_ID, value);
    }

    public static Context getContext() {
        return App.getApplication().getApplicationContext();
    }


    /**
     * Uses the "prefs" file, which is separate from the "MyPref" file that setPref and getPref
     * use.
     */
    private static SharedPreferences getSharedPrefs() {
        return App.getApplication().getSharedPreferences("prefs", MODE_PRIVATE);
    }

    /**
     * Writes to the same "longitude" key that Utils.getLongitude reads, and apply() commits
     * asynchronously.
     */
    public static void setLongitude(String longitude) {

        SharedPreferences.Editor editor = getSharedPrefs().edit();
        editor.putString("longitude", longitude);
        Timber.tag("LOCATION UPDATE");
        Timber.d("setting longitude: " + longitude);
        editor.apply();

    }

    public static void setLatitude(String latitude) {

        SharedPreferences.Editor editor = getSharedPrefs().edit();
        editor.putString("latitude", latitude);
        Timber.tag("LOCATION UPDATE");
        Timber.d("setting latitude: " + latitude);
        editor.apply();

    }


    /**
     * Every write through here goes to "MyPref" with an asynchronous apply().
     */
    private void setPref(String prefKey, String prefValue){
        SharedPreferences settings = getSharedPreferences("MyPref", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(prefKey, prefValue);
        editor.apply();
    }

    /**
     * Returns "" for a key that was never set.
     */
    private String getPref(String prefKey){
        SharedPreferences settings = getSharedPreferences("MyPref", MODE_PRIVATE);
        return settings.getString(prefKey,"");

    }





}
