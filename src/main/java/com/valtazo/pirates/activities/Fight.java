/*
 * Hosts a web page of opponents in a WebView and carries out the attacks and profile views that
 * the page's script requests through an object exposed as "android". The page calls callAndroid
 * with "profile|<id>" or another word plus "|<id>". That call is moved onto the main thread and
 * split by profileFight, which either opens the Profile activity or sends a fight request to the
 * server. The fight response's status and reason pick one of the alert dialogs. Two of those
 * dialogs offer to spend points, which sends a purchase request on a separate thread and reports
 * the result through the shared Dialogs helpers. Every request names the player by the "userid"
 * stored in the "MyPref" preferences, which defaults to "0".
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

import com.valtazo.pirates.Dialogs;
import com.valtazo.pirates.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

import timber.log.Timber;

public class Fight extends BaseActivity {

    /**
     * Created while the activity is constructed on the main thread, so work posted to it runs on
     * the main looper, where dialogs and activity starts are allowed.
     */
    private final Handler handler = new Handler();

    /**
     * Invoked by the page's script as android.callAndroid(...). The WebView delivers such calls on
     * one of its own threads, not the main thread, so the work is posted to handler before any UI
     * is touched.
     */
    @JavascriptInterface
    public void callAndroid(final String arg) {
        handler.post(new Runnable() {
            public void run() {
                Log.d("js", "my callAndroid(" + arg + ")");
                profileFight(arg);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fight);

        WebView myWebView = findViewById(R.id.webview);
        SharedPreferences prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
        String userid = prefs.getString("userid", "0");
        // For a stored id of 7 this gives <base_url>/android/fight.php?user=7; with no stored id
        // the page is requested for user 0.
        String urlString = getString(R.string.base_url) + "/android/fight.php?user=" + userid;
        Timber.d(urlString);
        myWebView.loadUrl(urlString);
        myWebView.getSettings().setJavaScriptEnabled(true);
        // Exposes this activity to the page's script under the name "android"; only methods
        // annotated @JavascriptInterface, here callAndroid, can be reached from it.
        myWebView.addJavascriptInterface(this, "android");
    }
    
    /**
     * Each of these "Can't Attack" dialogs is picked by fight from the server's reason code; an
     * empty click listener just lets the button close the dialog.
     */
    private void userItemRequiredDialog() {
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	alert.setTitle("Can't Attack");
    	alert.setMessage("You must have at least one item to attack.  Buy some items first.");

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  }
		});
	alert.show();  
    }
    
    private void cantAttackSelfDialog() {
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	alert.setTitle("Can't Attack");
    	alert.setMessage("You can't attack yourself!");

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  }
		});
	alert.show();  
    }
    
    private void opponentItemRequiredDialog() {
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	alert.setTitle("Can't Attack");
    	alert.setMessage("Your opponent doesn't have an item to defend with. Pick someone else!");

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  }
		});
	alert.show();  
    }
    
    /**
     * Shown for reason "health_required"; Heal starts the point purchase in spendPointsForHealth,
     * while Cancel only closes the dialog.
     */
    private void healthRequiredDialog() {
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	alert.setTitle("Can't Attack");
    	alert.setMessage("Your health is too low to attack. Spend 10 points to restore health?");

		alert.setPositiveButton("Heal", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			spendPointsForHealth();
		  }
		});
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			  // Canceled.
			  }
		});
	alert.show();  
    }
    
    private void healthRequiredForOpponentDialog() {
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	alert.setTitle("Can't Attack");
    	alert.setMessage("Your opponent's health is too low to attack. Pick someone else!");

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  }
		});
	alert.show();
    }
    
    /**
     * Shown for reason "stamina_required"; the positive button starts spendPointsForStamina.
     */
    private void staminaRequiredDialog() {
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	alert.setTitle("Can't Attack");
    	alert.setMessage("Your stamina is too low to attack. Spend 10 points to restore stamina?");

		alert.setPositiveButton("Restore Stamina", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			spendPointsForStamina();
		  }
		});
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			  // Canceled.
			  }
		});
	alert.show();
    }
    
    private void alreadyAttackedOpponentDialog() {
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	alert.setTitle("Can't Attack");
    	alert.setMessage("You attacked this user too many times. Pick someone else!");

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  }
		});
	alert.show();
    }
	
	/**
	 * Only the exact status "lose" gives the losing title; any other status that reaches here is
	 * shown as a win.
	 */
	private void fightSuccessDialog(String status, String msg) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		if (status.equals("lose")) alert.setTitle("You Lost");
		else alert.setTitle("You Won");
		alert.setMessage(msg);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  }
		});
	alert.show();  		
	}
	
	/**
	 * Runs the purchase offered by healthRequiredDialog. The blocking fetch in Home.getJSONfromURL
	 * runs on a new thread so the main thread is not held during network I/O. The parsed result
	 * goes back through runOnUiThread because the dialogs must be created on the main thread.
	 */
	private void spendPointsForHealth() {
		SharedPreferences prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
		final String userid = prefs.getString("userid", "0");
		final String logUrl = getString(R.string.base_url) + "/buy_bonus_popup.php?user=" + userid + "&offer=5";
		final String urlString = logUrl + "&login_token=" + getMyApp().getLoginToken();
		// the login token is kept out of the log
		Timber.d(logUrl);
		Thread thread = new Thread() {
		      @Override
		      public void run() {
		        try {
		          final String jsonString = Home.getJSONfromURL(urlString);
		          runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		              try {
		          	    JSONObject json = new JSONObject(jsonString);
		          	    String status  = json.getString("status");
		          	    // Only "failure" counts as a refusal; any other status string is reported
		          	    // as success. A missing "status" key or a body that is not JSON throws and
		          	    // is only logged, so no dialog appears.
		          	    if (status.equals("failure")) {
		          	    	Dialogs.notEnoughPointsDialog(Fight.this, userid);
		          	    } else {
		          	    	Dialogs.successDialog(Fight.this);
		          	    }
		          	  } catch (Exception e) {
		        		  Log.e("error", e.toString());
		        	  }
		            }
		          });
		        } catch (Exception e) {
		          // Reached when the fetch itself throws; nothing is shown to the player.
		          Log.e("error", e.toString());
		        }
		      }
		    };
		thread.start();

	}
	
	/**
	 * Same flow as spendPointsForHealth, reached from staminaRequiredDialog, differing only in the
	 * offer number sent.
	 */
	private void spendPointsForStamina() {
		SharedPreferences prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
		final String userid = prefs.getString("userid", "0");
		final String logUrl = getString(R.string.base_url) + "/buy_bonus_popup.php?user=" + userid + "&offer=4";
		final String urlString = logUrl + "&login_token=" + getMyApp().getLoginToken();
		// the login token is kept out of the log
		Timber.d(logUrl);
		Thread thread = new Thread() {
		      @Override
		      public void run() {
		        try {
		          final String jsonString = Home.getJSONfromURL(urlString);
		          runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		              try {
		          	    JSONObject json = new JSONObject(jsonString);
		          	    String status  = json.getString("status");
		          	    if (status.equals("failure")) {
		          	    	Dialogs.notEnoughPointsDialog(Fight.this, userid);
		          	    } else {
		          	    	Dialogs.successDialog(Fight.this);
		          	    }
		          	  } catch (Exception e) {
		        		  Log.e("error", e.toString());
		        	  }
		            }
		          });
		        } catch (Exception e) {
		          Log.e("error", e.toString());
		        }
		      }
		    };
		thread.start();
	}
	
    /**
     * Sends the attack request, URL-encoding the opponent id so characters such as '&' cannot
     * split the query. fight is reached through the main-thread handler, so the response handler
     * is created on that thread. Its callbacks arrive there too, which lets onSuccess show dialogs
     * directly.
     */
    private void fight(String profileId) {
    	SharedPreferences prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
		String userid = prefs.getString("userid", "0");
    	String logUrl = getString(R.string.base_url) + "/complete_fight.php?user=" + userid + "&opponentId=" + Uri.encode(profileId);
    	String urlString = logUrl + "&login_token=" + getMyApp().getLoginToken();
    	// the login token is kept out of the log
    	Timber.d(logUrl);
    	AsyncHttpClient client = new AsyncHttpClient();
    	client.get(urlString, new JsonHttpResponseHandler() {
    	    @Override
    	    public void onSuccess(int statusCode, Header[] header, JSONObject json) {
    	        try {
    	    	    String status  = json.getString("status");
    	    	    // Status "error" carries a reason code that maps to one dialog; a reason not
    	    	    // listed here shows nothing.
    	    	    if (status.equals("error")) {
        	    	    String reason  = json.getString("reason");
        	    	    if (reason.equals("user_item_required")) {
        	    	    	userItemRequiredDialog();
        	    	    } else if (reason.equals("cant_attack_self")) {
        	    	    	cantAttackSelfDialog();
        	    	    } else if (reason.equals("opponent_item_required")) {
        	    	    	opponentItemRequiredDialog();
        	    	    } else if (reason.equals("health_required")) {
        	    	    	healthRequiredDialog();
        	    	    } else if (reason.equals("health_required_for_opponent")) {
        	    	    	healthRequiredForOpponentDialog();
        	    	    } else if (reason.equals("stamina_required")) {
        	    	    	staminaRequiredDialog();
        	    	    } else if (reason.equals("already_attack_opponent")) {
        	    	    	alreadyAttackedOpponentDialog();
        	    	    }
    	    	    } else {
        	    	    // Any other status is a finished fight. With msg "You won", fought_with
        	    	    // "A" and opponent_fought_with "B", the dialog text is "You won A. B.". If
        	    	    // any of the three keys is missing, the exception is logged and no dialog
        	    	    // is shown.
        	    	    String msg  = json.getString("msg");
        	    	    String foughtWith  = json.getString("fought_with");
        	    	    String opponentFoughtWith  = json.getString("opponent_fought_with");
        	    	    fightSuccessDialog(status, msg + " " + foughtWith + ". " + opponentFoughtWith + ".");
    	    	    }
    	    	  } catch (Exception e) {
    	    		  Log.e("error", e.toString());
    	    	  }
    	    }
    	});
    }
    
    /**
     * The Intent carries no extras. Instead the chosen id is written under "profileid" in the same
     * "MyPref" preferences before Profile starts. apply updates the in-memory preferences at once,
     * so a read made after the activity starts sees the new id.
     */
    private void profile(String profileId) {
    	SharedPreferences settings = getSharedPreferences("MyPref", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("profileid", profileId);

        // Apply the edits!
        editor.apply();
        
    	Intent myIntent = new Intent(getApplicationContext(), Profile.class);
    	startActivityForResult(myIntent, 0);
    }
    
    /**
     * Splits the script's argument on '|', escaped because split takes a regex. "profile|12" opens
     * profile 12, and any other first field, for example "fight|12", starts a fight with 12. The
     * argument must contain a '|' because the second field is read without a length check.
     */
    private void profileFight(String profileOrFight) {
    	String[] splits = profileOrFight.split("\\|");
    	if (splits[0].equals("profile")) {
    		profile(splits[1]);
    	} else {
    		fight(splits[1]);
    	}
    }
}
