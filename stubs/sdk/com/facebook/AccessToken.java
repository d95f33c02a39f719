// Stand-in for the Facebook SDK's access token: nobody is signed in, so there is none.
package com.facebook;

public class AccessToken {

    public static AccessToken getCurrentAccessToken() {
        return null;
    }
}
