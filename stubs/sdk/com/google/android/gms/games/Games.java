// Stand-in for Google Play Games (not served here): only the API token that the client is built with.
package com.google.android.gms.games;

public class Games {

    public static final Object API = new Object();
}
