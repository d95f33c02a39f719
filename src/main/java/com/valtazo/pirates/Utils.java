/*
 * Location helpers built on the "prefs" file that App also writes. updateLocation either reads a
 * fix on a background thread and caches latitude and longitude as strings, or starts the
 * fine-location permission request when that permission is missing. The permission answer arrives
 * in the activity's result callback under MY_PERMISSIONS_REQUEST_FINE_LOCATION, and nothing here
 * retries the update afterwards. Readers get null until a value has been stored.
 */
package com.valtazo.pirates;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.facebook.AccessToken;

import timber.log.Timber;

public class Utils {

    //Member variables
    public static final int MY_PERMISSIONS_REQUEST_FINE_LOCATION = 42;

    public Utils() {

    }

    /**
     * True only when ACCESS_FINE_LOCATION has been granted. Coarse location alone returns false.
     */
    public static boolean hasLocationPermission(final Activity context) {
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Counts the user as logged in whenever any current Facebook access token exists.
     */
    public static boolean isLoggedIn() {
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null;
    }

    /**
     * Runs off the calling thread and stores values only when the detector reports it can get a
     * location. Doubles become strings through String.valueOf, so 51.5 is stored as "51.5".
     */
    private static void reallyUpdateLocation(final Activity activity) {
        final Thread thread = new Thread() {
            @Override
            public void run() {
                LocationDetector myloc = new LocationDetector(App.getContext(), activity);
                if (myloc.canGetLocation) {
                    double myLat = myloc.getLatitude();
                    double myLong = myloc.getLongitude();
                    setLongitude(String.valueOf(myLong));
                    setLatitude(String.valueOf(myLat));
                    Timber.tag("ANDYLOCATION");
                    Timber.d("get location values" + Double.toString(myLat) + "     " + Double.toString(myLong));
                }
            }
        };
        thread.start();
    }

    /**
     * Same "longitude" key and file as App.setLongitude, so either writer overwrites the other.
     */
    private static void setLongitude(String longitude) {

        SharedPreferences.Editor editor = getSharedPrefs().edit();
        editor.putString("longitude", longitude);
        Timber.tag("ANDYLOCATION");
        Timber.d("setting longitude: " + longitude);
        editor.apply();

    }

    private static void setLatitude(final String latitude) {

        final SharedPreferences.Editor editor = getSharedPrefs().edit();
        editor.putString("latitude", latitude);
        Timber.tag("ANDYLOCATION");
        Timber.d("setting latitude: " + latitude);
        editor.apply();

    }

    private static SharedPreferences getSharedPrefs() {
        return App.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    /**
     * Returns null, not "", when no latitude has been stored yet.
     */
    public static String getLatitude(){
        String latitude = getSharedPrefs().getString("latitude", null);
        Timber.tag("ANDYLOCATION");
        Timber.d("getting latitude: "+latitude);
        return latitude;
    }

    public static String getLongitude(){
        String longitude = getSharedPrefs().getString("longitude", null);
        Timber.tag("ANDYLOCATION");
        Timber.d("getting longtidue: "+longitude);
        return longitude;
    }

    /**
     * The update happens only when permission is already granted. Otherwise only the request
     * starts, and a later call is needed to read the location.
     */
    public static void updateLocation(final Activity activity) {
        if (hasLocationPermission(activity)) {
            reallyUpdateLocation(activity);
        } else {
            askPermission(activity);
        }
    }

    /**
     * Does nothing when the permission is already granted. When the system says a rationale is
     * due, OK requests the permission, and Cancel calls System.exit(0), which ends the process.
     * Otherwise the permission is requested directly.
     */
    public static void askPermission(final Activity context) {
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(context, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(context);
                myAlertDialog.setTitle(context.getString(R.string.location_permission_required));
                myAlertDialog.setMessage(context.getString(R.string.your_location_is_used_to));
                myAlertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        dialog.dismiss();
                        ActivityCompat.requestPermissions(context,
                                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                MY_PERMISSIONS_REQUEST_FINE_LOCATION);
                    }
                });
                myAlertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        System.exit(0);
                    }
                });
                myAlertDialog.show();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(context,
                        new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_FINE_LOCATION);
            }
        }
    }
}
