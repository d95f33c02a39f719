/*
 * Shows a name-entry screen whose OK button saves the typed text under "username" in the private
 * "MyPref" preferences and, only when that text is non-empty, opens PickClass and closes this
 * screen.
 */
package com.valtazo.pirates.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.valtazo.pirates.R;

public class PickName extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pickname);
		Button newUserOk = findViewById(R.id.newUserOk);
		newUserOk.setOnClickListener(mNewUserOkListener);
	}	

	private final View.OnClickListener mNewUserOkListener = new View.OnClickListener() {
		public void onClick(View v) {
			SharedPreferences settings = getSharedPreferences("MyPref", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			EditText usernameView = findViewById(R.id.pickname);
			String theUsername = usernameView.getText().toString();
			editor.putString("username", theUsername);
			// The name is saved before the emptiness check below, so an empty entry still
			// overwrites any earlier username.
			editor.apply();
			if (!theUsername.equals("")) {
				Intent myIntent = new Intent(v.getContext(),
						PickClass.class);
				startActivityForResult(myIntent, 0);
				// Finishing removes this screen from the back stack.
				finish();
			}
		}
	};	
}
