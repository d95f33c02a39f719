// Stand-in for the Facebook SDK, a sign-in service's client: initializing it does nothing.
package com.facebook;

import android.content.Context;

public class FacebookSdk {

    public static void sdkInitialize(Context context) {
    }
}
