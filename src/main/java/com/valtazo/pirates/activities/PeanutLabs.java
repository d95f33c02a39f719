/*
 * Opens an external greeting page in a WebView, keyed by its own stored user id rather than the
 * game's "userid" (default "0"), with JavaScript and the "android" bridge enabled.
 */
package com.valtazo.pirates.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;

import com.valtazo.pirates.R;

public class PeanutLabs extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fight);

        WebView myWebView = findViewById(R.id.webview);

        SharedPreferences settings = getSharedPreferences("MyPref", MODE_PRIVATE);
        String userid = settings.getString("peanut_user_id", "0");
        String url = "http://www.peanutlabs.com/userGreeting.php?userId=" + userid;
        myWebView.loadUrl(url);

        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.addJavascriptInterface(this, "android");
    }
}
