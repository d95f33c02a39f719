/*
 * Tests the NearbyIslands map through "action|islandId" calls to callAndroid: moving, pillaging,
 * buying, upgrading and capturing islands. It also checks the permission request and the page URL
 * built from the stored position. openMap grants fine location and sets the App's latitude and
 * longitude before opening, so the page URL carries that position.
 */
package com.valtazo.pirates;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Looper;
import android.webkit.WebView;

import com.valtazo.pirates.activities.NearbyIslands;
import com.valtazo.pirates.server.GameServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class NearbyIslandsTest extends GameTest {

    private NearbyIslands openMap(String lat, String lng) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        App.setLatitude(lat);
        App.setLongitude(lng);
        return open(NearbyIslands.class);
    }

    @Test
    public void islandsAreMovedAndPillaged() throws Exception {
        GameServer.User user = signUp("Anne");
        NearbyIslands map = openMap("51.5", "-0.1");
        // The position goes into the URL as lat and lng; no login token is set, so login_token is
        // left empty.
        assertEquals(base + "/android/nearbyislands2.php?user=" + user.id + "&lat=51.5&lng=-0.1&login_token=", page(map));

        AlertDialog confirm = dialogAfter(() -> map.callAndroid("move|1"));
        assertEquals("Do you want to move this island?", title(confirm));
        // Moving costs 10 of the 20 starting points; with none left, the same confirm dialog gives
        // Not Enough Points.
        assertEquals("Island Moved", title(dialogAfterClick(confirm, AlertDialog.BUTTON_POSITIVE)));
        assertEquals(10, user.points);
        user.points = 0;
        assertEquals("Not Enough Points", title(dialogAfterClick(confirm, AlertDialog.BUTTON_POSITIVE)));

        AlertDialog pillaged = dialogAfter(() -> map.callAndroid("pillage|1"));
        assertEquals("Island Pillaged", title(pillaged));
        assertEquals("You pillaged 25 gold.", message(pillaged));
        assertEquals(225, user.gold);
        // A second pillage right after the first is refused and pays nothing.
        assertEquals("Can't pillage yet", title(dialogAfter(() -> map.callAndroid("pillage|1"))));
        assertEquals(225, user.gold);
    }

    @Test
    public void islandsAreBoughtUpgradedAndCaptured() throws Exception {
        GameServer.User bart = server.user(register("Bart"));
        // Island 2 starts out owned by Bart, so Anne can capture it but cannot buy it.
        server.islands.get("2").owner = bart.id;
        GameServer.User user = signUp("Anne");
        NearbyIslands map = openMap("51.5", "-0.1");

        assertEquals("Island Purchased", title(dialogAfter(() -> map.callAndroid("buy|1"))));
        assertEquals(user.id, server.islands.get("1").owner);
        // Buying sets the island's position to the buyer's, here 51.5.
        assertEquals("51.5", server.islands.get("1").lat);
        map.callAndroid("buy|2");
        // Buying an owned island is refused with a toast rather than a dialog.
        waitFor(() -> "This island has an owner".equals(ShadowToast.getTextOfLatestToast()));

        AlertDialog upgraded = dialogAfter(() -> map.callAndroid("upgrade|1"));
        assertEquals("Island Upgraded!", message(upgraded));
        assertEquals(2, server.islands.get("1").level);
        AlertDialog poor = dialogAfter(() -> map.callAndroid("upgrade|1"));
        assertEquals("Error", title(poor));
        // The first upgrade takes island 1 to level 2, and the gold left does not cover another.
        assertEquals("Not enough gold to upgrade", message(poor));

        // One crew member is not enough to capture island 2, but two are.
        assertEquals("You need more crew than the island's level", message(dialogAfter(() -> map.callAndroid("capture|2"))));
        user.crew = 2;
        AlertDialog captured = dialogAfter(() -> map.callAndroid("capture|2"));
        assertEquals("Success", title(captured));
        assertEquals("Island Captured!", message(captured));
        assertEquals(user.id, server.islands.get("2").owner);
    }

    @Test
    public void theMapAsksForThePermissionAndLeavesOutAnUnknownPosition() throws Exception {
        GameServer.User user = signUp("Anne");
        NearbyIslands denied = open(NearbyIslands.class);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(denied).getLastRequestedPermission().requestedPermissions[0]);
        // Without the permission, the screen asks for it and loads no page.
        assertNull(page(denied));

        NearbyIslands map = openMap(null, null);
        // A null position leaves lat and lng out of the URL.
        assertEquals(base + "/android/nearbyislands2.php?user=" + user.id + "&login_token=", page(map));
        WebView view = webView(map);
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://example.com/");
        assertEquals("http://example.com/", shadowOf(map).getNextStartedActivity().getDataString());
        // External links open outside the app and leave the map page in place.
        assertEquals(base + "/android/nearbyislands2.php?user=" + user.id + "&login_token=", page(map));

        webView(map).loadUrl("about:blank");
        map.callAndroid("refresh");
        shadowOf(Looper.getMainLooper()).idle();
        // After refresh the view still shows about:blank, so refresh loads no new URL into it.
        assertEquals("about:blank", page(map));
    }
}
