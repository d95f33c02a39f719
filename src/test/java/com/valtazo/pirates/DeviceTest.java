/*
 * Opens Home, News, PeanutLabs and Help and checks what the device does for each. openHome returns
 * only a dialog that opening Home raised, so the Google Play tests can tell a new prompt from
 * none. The prompt's answer is read back from the "prefs" shared preferences. The location test
 * turns that prompt off first, so the latest dialog is the permission rationale.
 */
package com.valtazo.pirates;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;

import com.valtazo.pirates.activities.Help;
import com.valtazo.pirates.activities.Home;
import com.valtazo.pirates.activities.News;
import com.valtazo.pirates.activities.PeanutLabs;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What happens on the device's side: the Google Play prompt, the location, the plain pages. */
public class DeviceTest extends GameTest {

    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * An id keeps Home open instead of sending it to PickName; a dialog that is the same object as
     * the one latest before opening counts as none.
     */
    private AlertDialog openHome() {
        app.setUserId("1");
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        open(Home.class);
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        return latest == before ? null : latest;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs whatever the click posted to the main looper before the test looks at the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void connectingToGooglePlayIsRememberedAndAsksNoMore() {
        AlertDialog prompt = openHome();
        assertEquals("Pirates works with Google Play Games", title(prompt));
        click(prompt, AlertDialog.BUTTON_POSITIVE);
        // Accepting stores auto-connect and creates the Google API client on the App; the next
        // opening raises no prompt.
        assertTrue(prefs().getBoolean("googlePlayAutoConnect", false));
        assertNotNull(app.mGoogleApiClient);
        assertNull(openHome());
    }

    @Test
    public void askMeLaterAsksAgainAndDontAskMeAgainDoesNot() {
        AlertDialog prompt = openHome();
        // The neutral button leaves the prompt due at the next opening, which builds a new dialog.
        click(prompt, AlertDialog.BUTTON_NEUTRAL);
        AlertDialog again = openHome();
        assertNotSame(prompt, again);
        assertEquals("Pirates works with Google Play Games", title(again));
        // The negative button stops further prompts without turning auto-connect on.
        click(again, AlertDialog.BUTTON_NEGATIVE);
        assertNull(openHome());
        assertFalse(prefs().getBoolean("googlePlayAutoConnect", false));
    }

    @Test
    public void homeAsksForTheLocationAndStoresItOnceGranted() throws Exception {
        // With the Google Play prompt skipped, the location rationale is the latest dialog.
        prefs().edit().putBoolean("googlePlayDontAsk", true).apply();
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION[0], true);
        app.setUserId("1");
        Home home = open(Home.class);
        AlertDialog why = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location permission required", title(why));
        // No permission is requested until the rationale is accepted.
        assertNull(shadowOf(home).getLastRequestedPermission());
        click(why, AlertDialog.BUTTON_POSITIVE);
        assertEquals(LOCATION[0], shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(LOCATION);
        Location position = new Location(LocationManager.GPS_PROVIDER);
        position.setLatitude(51.5);
        position.setLongitude(-0.1);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, position);
        // The test expects a disabled provider's last position to be ignored, matching
        // LocationDetector's use of getProviders(true).
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        home.onRequestPermissionsResult(Utils.MY_PERMISSIONS_REQUEST_FINE_LOCATION, LOCATION, new int[] {PackageManager.PERMISSION_GRANTED});
        // The pause gives a late update time to arrive before checking that none did.
        Thread.sleep(300);
        assertNull(Utils.getLatitude());

        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        home.onRequestPermissionsResult(Utils.MY_PERMISSIONS_REQUEST_FINE_LOCATION, LOCATION, new int[] {PackageManager.PERMISSION_GRANTED});
        waitFor(() -> Utils.getLatitude() != null && Utils.getLongitude() != null);
        // The position is stored as text, so the coordinates 51.5 and -0.1 come back as the
        // strings "51.5" and "-0.1".
        assertEquals("51.5", Utils.getLatitude());
        assertEquals("-0.1", Utils.getLongitude());
    }

    @Test
    public void pagesLoadAndHelpsMailLinksOpenAnEmailApp() {
        app.setUserId("3");
        app.setLoginToken("t");
        // News carries both the user id and the login token in its URL, while PeanutLabs loads a
        // fixed greeting page.
        assertEquals(base + "/android/news.php?user=3&login_token=t", page(open(News.class)));
        assertEquals("http://www.peanutlabs.com/userGreeting.php?userId=0", page(open(PeanutLabs.class)));

        Help help = open(Help.class);
        assertEquals(base + "/help.php?user=3&type=Android&login_token=t", page(help));
        WebView view = webView(help);
        // A mailto link is handed to an app that can view it, and the client reports it as
        // handled.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "mailto:help@example.com"));
        Intent mail = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:help@example.com", mail.getDataString());
        // A link on the game's site is not overridden, yet it ends up as the view's last loaded
        // page.
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, base + "faq.php"));
        assertEquals(base + "faq.php", page(help));
    }
}
