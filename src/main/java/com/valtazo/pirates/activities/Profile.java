/*
 * Opens a profile page in a WebView, appending the stored "profileid" (or "0" when none is saved)
 * to the base_url resource.
 */
package com.valtazo.pirates.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;

import com.valtazo.pirates.R;

public class Profile extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fight layout supplies the webview looked up below.
		setContentView(R.layout.fight);
		WebView myWebView = findViewById(R.id.webview);

		SharedPreferences settings = getSharedPreferences("MyPref",
				MODE_PRIVATE);

		String userid = settings.getString("profileid", "0");

		myWebView
				.loadUrl(getString(R.string.base_url)
						+ "android/profile.php?profileId=" + userid);

	}
}
