// Stand-in for the NativeX ad SDK (not served here): no session starts and no ad is ever ready.
package com.nativex.monetization;

import android.app.Activity;

import com.nativex.monetization.enums.NativeXAdPlacement;
import com.nativex.monetization.listeners.OnAdEventV2;
import com.nativex.monetization.listeners.SessionListener;

public class MonetizationManager {

    public static void createSession(Activity activity, String appId, String publisherUserId, SessionListener listener) {
    }

    public static void fetchAd(Activity activity, NativeXAdPlacement placement, OnAdEventV2 listener) {
    }

    public static boolean isAdReady(NativeXAdPlacement placement) {
        return false;
    }

    public static void showReadyAd(Activity activity, NativeXAdPlacement placement, OnAdEventV2 listener) {
    }
}
