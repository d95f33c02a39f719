/*
 * Final registration step: the player picks a team in a spinner and presses Ok. A background
 * thread then calls registerNew.php with the team, the URL-encoded username, fb_id (also sent as
 * deviceid) and the login token. On success the returned user id is stored as "userid", and Home
 * opens while this screen finishes. A "username_exists" reply leads back to PickName, and network
 * or JSON errors show a toast. The team field is written by the spinner listener on the UI thread
 * and read by the worker thread.
 */
package com.valtazo.pirates.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.valtazo.pirates.App;
import com.valtazo.pirates.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URLEncoder;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class PickClass extends BaseActivity {
    /**
     * Remains null until the spinner reports a selection, and it is placed unencoded into the
     * registration URL.
     */
    private String team = null;
    private class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        /**
         * Reads the whole stream as UTF-8 in 1024-character chunks and closes the stream in
         * finally, even if reading fails. A null stream yields "".
         */
        public String convertStreamToString(InputStream is) throws IOException {
            if (is != null) {
                Writer writer = new StringWriter();

                char[] buffer = new char[1024];
                try {
                    Reader reader = new BufferedReader(
                            new InputStreamReader(is, "UTF-8"));
                    int n;
                    while ((n = reader.read(buffer)) != -1) {
                        writer.write(buffer, 0, n);
                    }
                }  finally {
                    is.close();
                }
                return writer.toString();
            } else {
                return "";
            }
        }


        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // Stores the visible label of the chosen entry from types_array, and that label is
            // what is sent as the team parameter.
            team = parent.getItemAtPosition(pos).toString();
        }

        @Override
        public void onNothingSelected(AdapterView parent) {
            // Do nothing.
        }
    }

    private final View.OnClickListener mNewUserOkListener = new View.OnClickListener() {
        public void register() {
            // Runs on its own thread because OkHttp's execute() blocks, and Android rejects
            // network calls on the main thread.
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {

                        SharedPreferences settings = getSharedPreferences("MyPref", MODE_PRIVATE);
                        String username = settings.getString("username", "0");
                        String fb_id = settings.getString("fb_id", "0");

                        // Only the username is URL-encoded, because it is user-typed and may
                        // contain spaces or &. login_method is fixed at 0.
                        String url = getString(R.string.base_url) + "/registerNew.php?team=" + team + "&username=" + URLEncoder.encode(username, "UTF-8") +
                                "&fb_id=" + fb_id + "&login_method=0&deviceid=" + fb_id + "&login_token=" + getLoginToken();
                        Log.d("url", url.replace("&login_token=" + getLoginToken(), ""));
                        OkHttpClient httpClient = ((App) getApplication()).getHttpClient();

                        Request request = new Request.Builder()
                                .url(url)
                                .get()
                                .build();
                        Response response = httpClient.newCall(request).execute();
                        Timber.d(url.replace("&login_token=" + getLoginToken(), ""));

                        // The body can be read only once, so it is read into a string and trimmed
                        // before parsing, which strips stray whitespace around the JSON.
                        String responseString = response.body().string().trim();
                        Timber.d("response from body: " + responseString);
                        JSONObject json = new JSONObject(responseString);

                        String status = json.getString("status");
                        if (status.equals("success")) {

                            // On success "data" holds the new user id, which the other screens
                            // later read from "MyPref".
                            String myUserId = json.getString("data");
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString("userid", myUserId);
                            editor.apply();

                            Intent myIntent = new Intent(getApplicationContext(), Home.class);
                            startActivityForResult(myIntent, 0);
                            finish();

                        } else {
                            String reason = json.getString("reason");
                            // Only "username_exists" gets a response, and any other failure reason
                            // leaves the screen unchanged with no message.
                            if (reason.equals("username_exists")) {
                                // The dialog is posted to the UI thread because this code runs on
                                // the worker thread.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        usernameExistsDialog();
                                    }
                                });

                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        registerFailed();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        registerFailed();
                    }
                }
            });
            t.start();
        }
        @Override
        public void onClick(View v) {
            register();
        }
    };

    private void goToPickName() {

        Intent myIntent = new Intent(this, PickName.class);
        startActivity(myIntent);

    }

    /**
     * Called from the worker thread's catch blocks, so the toast is posted to the UI thread.
     */
    private void registerFailed() {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(), "Could not register, please try again", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void usernameExistsDialog() {
        Log.d("ok", "job completed");
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(false);
        alert.setTitle("Username exists");

        alert.setMessage("Pick a different name");

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                goToPickName();
            }
        });
        // A dialog cannot be attached to a finishing activity. In that case the event is logged to
        // Crashlytics, and the player goes straight to PickName. PickClass is not finished here,
        // so it stays beneath PickName.
        if (!isFinishing()) {
            alert.show();
        } else {
            Crashlytics.logException(new Exception("can't show alert, going to pick name"));
            goToPickName();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pickclass);

        Spinner spinner = findViewById(R.id.spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.types_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());


        Button newUserOk = findViewById(R.id.ok);
        newUserOk.setOnClickListener(mNewUserOkListener);
    }
}
