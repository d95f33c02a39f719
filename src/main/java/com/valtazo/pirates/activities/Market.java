/*
 * Shows the market page in a WebView and performs the buy and sell actions its script requests
 * through the object exposed as "android". Script calls to callAndroid are posted to the main
 * thread and split by buySell into an action and an item id. The action is then sent to the server
 * with the stored user id and login token. A status of "error" shows a refusal dialog, and any
 * other status reloads the market page through refresh and then shows a confirmation.
 */
package com.valtazo.pirates.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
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

public class Market extends BaseActivity {
	
	/**
	 * Bound to the main looper because it is created while the activity is constructed, so
	 * callAndroid can hand work to the main thread.
	 */
	private final Handler handler = new Handler();
	private void showDialogBoughtItem() {
		Log.d("ok", "bought item");
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Item Bought");

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  }
		});
	alert.show();  
	}
	
	private void showDialogSoldItem() {
		Log.d("ok", "bought item");
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Item Sold");

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  }
		});
	alert.show();  
	}
	
	private void showDialogNotEnoughMoney() {
		Log.d("ok", "item required");
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Can't Buy Item");

		
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  }
		});
	alert.show();  
	}
	
	private void showDialogNotEnoughItems() {
		Log.d("ok", "item required");
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Can't Sell Item");
		alert.setMessage("You don't have enough of this item to sell it.");

		
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  }
		});
	alert.show();  
	}
	
    /**
     * The item id is URL-encoded so it stays a single query value. The response handler is created
     * on the main thread, so onSuccess runs there and may touch the WebView and show dialogs.
     */
    private void buy(String itemId) {
    	Log.d("BUY", itemId);
    	SharedPreferences prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
		String userid = prefs.getString("userid", "0");
		String urlString = getString(R.string.base_url) + "complete_buy_item.php?user=" + userid + "&itemId=" + Uri.encode(itemId) + "&login_token=" + getMyApp().getLoginToken();
		AsyncHttpClient client = new AsyncHttpClient();
    	client.get(urlString, new JsonHttpResponseHandler() {
    	    @Override
    	    public void onSuccess(int statusCode, Header[] header, JSONObject json) {
    	        try {
    	    	    String status  = json.getString("status");
    	    	    // Any status other than "error" counts as bought, and the page is reloaded
    	    	    // before the dialog so the updated state sits behind it. A missing "status"
    	    	    // key is caught and only logged.
    	    	    if (status.equals("error")) {
    	    	    	showDialogNotEnoughMoney();
    	    	    } else {
    	        	    refresh();
    	        	    showDialogBoughtItem();
    	    	    }
    	    	  } catch (Exception e) {
    	    		  Log.e("error", e.toString());
    	    	  }
    	    }
    	});
    }
    
    /**
     * Mirrors buy against the sell endpoint, with "error" shown as not having enough of the item.
     */
    private void sell(String itemId) {
    	Log.d("SELL", itemId);
    	SharedPreferences prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
		String userid = prefs.getString("userid", "0");
		String urlString = getString(R.string.base_url) + "complete_sell_item.php?user=" + userid + "&itemId=" + Uri.encode(itemId) + "&login_token=" + getMyApp().getLoginToken();
		AsyncHttpClient client = new AsyncHttpClient();
    	client.get(urlString, new JsonHttpResponseHandler() {
    	    @Override
    	    public void onSuccess(int statusCode, Header[] header, JSONObject json) {
    	        try {
    	    	    String status  = json.getString("status");
    	    	    if (status.equals("error")) {
    	    	    	showDialogNotEnoughItems();
    	    	    } else {
        	    	    refresh();
        	    	    showDialogSoldItem();
    	    	    }
    	    	  } catch (Exception e) {
    	    		  Log.e("error", e.toString());
    	    	  }
    	    }
    	});
    }
    
    /**
     * '|' is escaped because split takes a regex. "buy|3" buys item 3, and any other first field,
     * such as "sell|3", sells it. An argument without '|' leaves no second field to read.
     */
    private void buySell(String buyOrSell) {
    	String[] splits = buyOrSell.split("\\|");
    	if (splits[0].equals("buy")) {
    		buy(splits[1]);
    	} else {
    		sell(splits[1]);
    	}
    }
    
    /**
     * Called by the page's script on a WebView thread rather than the main thread, hence the post
     * to handler before buySell runs.
     */
    @JavascriptInterface
    public void callAndroid(final String arg) {
        handler.post(new Runnable() {
            public void run() {
                Log.d("js", "my callAndroid(" + arg + ")");
                buySell(arg);
            }
        });
    }

    
    /**
     * Reloads the same market URL that onCreate loaded, so the page shows the state after the
     * completed trade.
     */
    private void refresh() {
    	WebView myWebView = findViewById(R.id.webview);
        SharedPreferences prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
        String userid = prefs.getString("userid", "0");
        myWebView.loadUrl(getString(R.string.base_url) + "android/market.php?user=" + userid);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       setContentView(R.layout.fight);
        
        WebView myWebView = findViewById(R.id.webview);
        SharedPreferences prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
        String userid = prefs.getString("userid", "0");
        myWebView.loadUrl(getString(R.string.base_url) + "android/market.php?user=" + userid);
        myWebView.getSettings().setJavaScriptEnabled(true);
        // Only @JavascriptInterface methods, here callAndroid, can be reached from the page under
        // the name "android".
        myWebView.addJavascriptInterface(this, "android");
	}

}
