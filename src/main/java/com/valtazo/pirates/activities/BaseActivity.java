/*
 * Base for the game's screens that keeps the App instance so subclasses can reach shared state
 * such as the login token.
 */
package com.valtazo.pirates.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.valtazo.pirates.App;

public abstract class BaseActivity extends FragmentActivity {

    private App myApp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assigned here, so getMyApp returns null until a subclass has called super.onCreate.
        myApp = (App) getApplication();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    App getMyApp() {
        return myApp;
    }

    String getLoginToken() {
        return getMyApp().getLoginToken();
    }

    public void setMyApp(App myApp) {
        this.myApp = myApp;
    }
}
