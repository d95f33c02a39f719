// Stand-in for the BeaconsInSpace SDK's detector (not served here): configuring it does nothing.
package com.beaconsinspace.android.beacon.detector;

import android.content.Context;

public class BISDetector {

    public static void configure(String apiKey, Context context, Object delegate) {
    }
}
