/*
 * Shows the game server's news page for the stored user (default "0") in a WebView, with
 * JavaScript enabled and this activity registered as the "android" bridge. Page calls to
 * callAndroid are posted to the main thread and only logged.
 */
package com.valtazo.pirates.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.valtazo.pirates.R;

import timber.log.Timber;

public class News extends BaseActivity {
    private final Handler handler = new Handler();

    /**
     * Accepts calls from the page so they don't fail, but does nothing with the argument beyond
     * writing it to the log.
     */
    @JavascriptInterface
    public void callAndroid(final String arg) {
        handler.post(new Runnable() {
            public void run() {
                Log.d("js", "my callAndroid(" + arg + ")");

            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fight);

        WebView myWebView = findViewById(R.id.webview);

        SharedPreferences settings = getSharedPreferences("MyPref", MODE_PRIVATE);
        String userid = settings.getString("userid", "0");
        String url = getString(R.string.base_url) + "/android/news.php?user="
                + userid + "&login_token=" + getMyApp().getLoginToken();
        myWebView.loadUrl(url);
        Timber.d(url.replace("&login_token=" + getMyApp().getLoginToken(), ""));

        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.addJavascriptInterface(this, "android");
    }
}
