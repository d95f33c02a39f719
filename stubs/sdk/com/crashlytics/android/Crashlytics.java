// Stand-in for the Crashlytics crash reporter (not served here): exceptions are only printed.
package com.crashlytics.android;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        throwable.printStackTrace();
    }
}
