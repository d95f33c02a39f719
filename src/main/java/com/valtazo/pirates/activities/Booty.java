/*
 * Runs the booty points store. A web page in a WebView calls callAndroid with a keyword. Depending
 * on the keyword, it starts an in-app purchase of 25, 100 or 250 points, shows a ready
 * MonetizationManager ad, or opens the PeanutLabs activity. onCreate starts an ad session, creates
 * the BillingProcessor only when billing is available, and loads the page. When a purchase
 * completes, the product is consumed, its details are posted as JSON with the user id to a verify
 * endpoint on a worker thread, and the page is reloaded. The activity is its own billing handler,
 * and onActivityResult hands purchase results to the processor.
 */
package com.valtazo.pirates.activities;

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

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.crashlytics.android.Crashlytics;
import com.valtazo.pirates.App;
import com.valtazo.pirates.CommonConstants;
import com.valtazo.pirates.R;
import com.nativex.monetization.MonetizationManager;
import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.enums.NativeXAdPlacement;
import com.nativex.monetization.listeners.OnAdEventV2;
import com.nativex.monetization.listeners.SessionListener;
import com.nativex.monetization.mraid.AdInfo;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Booty extends BaseActivity implements BillingProcessor.IBillingHandler {

    /**
     * Public key handed to BillingProcessor, which uses it to check purchase signatures.
     */
    private String getPublicKey() {
        return getString(R.string.billing_public_key);
    }

    public byte[] getObfuscationSalt() {
        return new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    private final Handler handler = new Handler();
    private BillingProcessor bp;
    /**
     * Set once in onCreate. When false, bp stays null and every purchase keyword shows a toast
     * instead of calling bp.
     */
    private boolean isAvailable;


    /**
     * When an ad is dismissed, the next ad is fetched for the same placement so nativex() finds
     * one ready later; other events only print the placement.
     */
    private OnAdEventV2 onAdEventListener = new OnAdEventV2() {

        @Override
        public void onEvent(AdEvent event, AdInfo adInfo, String error) {
            System.out.println("Placement: " + adInfo.getPlacement());
            switch (event) {
                case DISMISSED:
                    MonetizationManager.fetchAd(Booty.this, NativeXAdPlacement.Main_Menu_Screen, onAdEventListener);
                    break;
            }
        }
    };

    /**
     * A successful session start fetches the first ad; a failed one is only printed, so nativex()
     * will find no ad ready.
     */
    private SessionListener sessionListener = new SessionListener() {
        @Override
        public void createSessionCompleted(boolean success, boolean isOfferWallAvailable, String error) {
            if (success) {
                System.out.println("Wahoo! Now I'm ready to show an ad.");
                // It started the session, so let's grab that first ad!
                MonetizationManager.fetchAd(Booty.this, NativeXAdPlacement.Main_Menu_Screen, onAdEventListener);
            } else {
                System.out.println("Oh no! Something isn't set up correctly - re-read the documentation or ask customer support for some help - https://selfservice.nativex.com/Help");
            }
        }
    };


    /**
     * Also the target for "tapjoy", "supersonic" and any unrecognised keyword.
     */
    private void peanutLabs(){
        Timber.d("peanut");
        Intent myIntent = new Intent(getApplicationContext(),PeanutLabs.class);
        startActivity(myIntent);
    }

    /**
     * Called from the page on a WebView thread and posted to the main thread, where Toasts and the
     * purchase flow can start. For example, "100bootypoints" buys the product whose id is
     * in_app_100_points_id.
     */
    @JavascriptInterface
    public void callAndroid(final String arg){
        handler.post(new Runnable() {
            public void run() {
                Log.d("js", "my callAndroid(" + arg + ")");


                // Product ids are read from string resources on each call.
                String BOOTY_POINTS_25_PRODUCT_ID = getString(R.string.in_app_25_points_id);
                String BOOTY_POINTS_100_PRODUCT_ID = getString(R.string.in_app_100_points_id);
                String BOOTY_POINTS_250_PRODUCT_ID = getString(R.string.in_app_250_points_id);

                if (arg.equals("25bootypoints")) {
                    Timber.d("buy points");
                    if (isAvailable) {
                        Timber.e("buy points 2!!");
                        // The purchase result returns through onActivityResult, which passes it to
                        // bp, which in turn calls onProductPurchased.
                        bp.purchase(Booty.this, BOOTY_POINTS_25_PRODUCT_ID);
                    }
                    else {
                        Toast.makeText(getApplicationContext(),
                                "Your device does not support in-app purchases.", Toast.LENGTH_LONG).show();
                    }
                }

                else
                if (arg.equals("100bootypoints")) {
                    Timber.d("buy points");
                    if (isAvailable) {
                        Timber.e("buy points 3!!");
                        bp.purchase(Booty.this, BOOTY_POINTS_100_PRODUCT_ID);
                    }
                    else {
                        Toast.makeText(getApplicationContext(),
                                "Your device does not support in-app purchases.", Toast.LENGTH_LONG).show();
                    }
                } else

                if (arg.equals("250bootypoints")) {
                    Timber.d("buy points");
                    if (isAvailable) {
                        Timber.e("buy points 4!!");
                        bp.purchase(Booty.this, BOOTY_POINTS_250_PRODUCT_ID);
                    }
                    else {
                        Toast.makeText(getApplicationContext(),
                                "Your device does not support in-app purchases.", Toast.LENGTH_LONG).show();
                    }
                }
                else
                if (arg.equals("nativex")) {
                    Timber.d("open nativex");
                    nativex();
                }
                else
                if (arg.equals("tapjoy")) {
                    peanutLabs();
                }
                else
                if (arg.equals("supersonic")) {
                    peanutLabs();
                }
                else {
                    peanutLabs();
                }

            }
        });
    }

    /**
     * Shows an ad only if one is already loaded; it never fetches one itself, as fetching is left
     * to the session and dismiss listeners.
     */
    public void nativex() {

        if (MonetizationManager.isAdReady(NativeXAdPlacement.Main_Menu_Screen)) {
            MonetizationManager.showReadyAd(Booty.this, NativeXAdPlacement.Main_Menu_Screen, null);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences settings = getSharedPreferences("MyPref", MODE_PRIVATE);
        String userid = settings.getString("userid", "0");

        Timber.d("userid" + userid);
        MonetizationManager.createSession(this, "YOUR_NATIVEX_APP_ID", userid, sessionListener);

        // in-app billing
        isAvailable = BillingProcessor.isIabServiceAvailable(this);
        if(isAvailable) {
            bp = new BillingProcessor(this, getPublicKey(), this);
        }


        setContentView(R.layout.fight);
        refresh();



    }

    /**
     * Wrapped in runOnUiThread because this method is also called from the verify worker thread in
     * onProductPurchased.
     */
    private void refresh() {
        runOnUiThread(new Runnable() {
            public void run() {

                WebView myWebView = findViewById(R.id.webview);
                SharedPreferences settings = getSharedPreferences("MyPref", MODE_PRIVATE);
                String userid = settings.getString("userid", "0");
                myWebView.loadUrl(getString(R.string.base_url) + "/android/booty4.php?user=" + userid);
                myWebView.getSettings().setJavaScriptEnabled(true);
                myWebView.addJavascriptInterface(Booty.this, "android");
                // Links under base_url load in this WebView; any other link, such as an external
                // offer page, is handed to the system through ACTION_VIEW. Both branches return
                // true, so the same-site case loads the URL explicitly.
                myWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView wView, String url) {
                        if (!url.startsWith(getString(R.string.base_url))) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            return true;
                        }
                        wView.loadUrl(url);
                        return true;
                    }
                });
            }
        });
    }

    /**
     * Consuming the product right away lets the same points pack be bought again. The verify call
     * runs on a new thread because execute blocks and Android forbids network calls on the main
     * thread.
     */
    public  void onProductPurchased(final String productId, final TransactionDetails details) {
        Toast.makeText(getApplicationContext(),"Thank you for your purchase", Toast.LENGTH_LONG).show();
        bp.consumePurchase(productId);
        Timber.d("product purchased");

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // The purchase details and signature are sent together so the server side can
                    // check them; the user id is added below.
                    JSONObject baseJSON = new JSONObject();
                    baseJSON.put("product_id", details.productId);
                    baseJSON.put("order_id", details.orderId);
                    baseJSON.put("purchase_token", details.purchaseToken);
                    baseJSON.put("purchase_time", details.purchaseTime);
                    baseJSON.put("response_data", details.purchaseInfo.responseData);
                    baseJSON.put("signature", details.purchaseInfo.signature);


                    SharedPreferences settings = getSharedPreferences("MyPref", MODE_PRIVATE);
                    String userid = settings.getString("userid", "0");
                    baseJSON.put("user_id", userid);

                    String jsonString = baseJSON.toString();

                    RequestBody body = RequestBody.create(CommonConstants.JSON, jsonString);
                    Request request = new Request.Builder()
                            .url(getString(R.string.base_url) + getString(R.string.android_verify))
                            .post(body)
                            .build();
                    App realApp = (App) getApplication();
                    OkHttpClient httpClient = realApp.getHttpClient();
                    // A blocking OkHttp call made with the shared client held by App.
                    Response response = httpClient.newCall(request).execute();
                    String responseString = response.body().string();
                    Timber.d("response from verify: " + responseString);

                    // refresh moves itself back to the UI thread.
                    refresh();

                } catch (IOException e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                } catch (JSONException e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }
        });
        t.start();

    }

    /**
     * Required by IBillingHandler. This one and the two callbacks below take no action, so billing
     * errors are not shown to the user.
     */
    public  void onBillingError(int errorCode,  Throwable error) {
        // Called when some error occurred
    }

    public  void onBillingInitialized ()  {
        // Called when BillingProcessor was initialized and it's ready to purchase
    }


    public  void onPurchaseHistoryRestored ()  {
        // Called when purchase history was restored and the list of all owned PRODUCT ID's
        // was loaded from Google Play
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When billing is unavailable (bp is null) or bp does not claim the request, the default
        // handling runs.
        if (bp == null || !bp.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        // Released only when it was created, which happens only when billing was available in
        // onCreate.
        if (bp != null) {
            bp.release();
        }
        super.onDestroy();
    }



}
