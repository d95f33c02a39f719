package com.valtazo.pirates.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valtazo.pirates.R;

import timber.log.Timber;

public class Help extends BaseActivity {

   @Override
	public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       setContentView(R.layout.fight);
        
        WebView myWebView = findViewById(R.id.webview);
        SharedPreferences prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
        String userid = prefs.getString("userid", "0");
        String url = getString(R.string.base_url) + "/help.php?user=" + userid + "&type=Android&login_token=" + getMyApp().getLoginToken();
        myWebView.loadUrl(url);
        myWebView.setWebViewClient(new WebViewClient() {
   	     public boolean shouldOverrideUrlLoading(WebView wView, String url) {
   	    	 boolean loadSomeUrl;
             if (!url.contains("mailto")) {
                 //If the url does not have mailto:, 
                 //load the url in the webview
                 loadSomeUrl = false;
                 Timber.d("url" + url);
                 wView.loadUrl(url);
             }else{
                 //else, create an email intent
                 Intent emailIntent = new 
                 Intent(android.content.Intent.ACTION_VIEW);
                 //set the data in a Uri object
                 emailIntent.setData(Uri.parse(url));
                 //launch the email app instead of the webView
                 startActivity(emailIntent);
                 loadSomeUrl = true;
             }
             //true means do not open the url in the current webview
             return loadSomeUrl;
        }
     }); 
	}
}
