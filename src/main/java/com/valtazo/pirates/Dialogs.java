/*
 * Static helpers that build and show AlertDialogs for a points purchase flow.
 * notEnoughPointsDialog delegates to the buy variant. Its Buy button opens the Booty activity, and
 * Cancel calls App.showAd, which shows an interstitial only if one is loaded and none was shown in
 * the last five minutes.
 */
package com.valtazo.pirates;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.valtazo.pirates.activities.Booty;
import com.valtazo.pirates.activities.PeanutLabs;

public final class Dialogs {

    /**
     * The Ok listener does nothing, but an AlertDialog button closes the dialog on its own.
     */
    public static void successDialog(final Context context){
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("Success");
        alert.setPositiveButton("Ok",  new DialogInterface.OnClickListener() {

            public void onClick(final DialogInterface dialog, final int whichButton) {

            }
        });
        alert.show();
    }

    public static void notEnoughPointsDialog(final Context context, final String userid) {
            notEnoughPointsDialogBuy(context, userid);
    }

    private static void notEnoughPointsDialogBuy(final Context context, final String userid) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("Not Enough Points");
        alert.setMessage("Do you want to buy points?");
        alert.setPositiveButton("Buy",  new DialogInterface.OnClickListener() {

            public void onClick(final DialogInterface dialog, final int whichButton) {
                // The intent is built from the application context but started through the passed
                // context.
                Intent myIntent = new Intent(context.getApplicationContext(), Booty.class);
                context.startActivity(myIntent);
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            public void onClick(final DialogInterface dialog, final int whichButton) {
                App.getApp().showAd();
            }
        });
        alert.show();
    }

    /**
     * A survey variant of the same prompt: accepting opens the PeanutLabs activity, and cancelling
     * goes through the same throttled ad path.
     */
    private static void notEnoughPointsDialogPeanutlabs(final Context context, final String userid) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("Not Enough Points");
        alert.setMessage("Take Surveys to get points?");
        alert.setPositiveButton("Take Surveys",  new DialogInterface.OnClickListener() {

            public void onClick(final DialogInterface dialog, final int whichButton) {
                Intent myIntent = new Intent(context.getApplicationContext(), PeanutLabs.class);
                context.startActivity(myIntent);
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            public void onClick(final DialogInterface dialog, final int whichButton) {
                App.getApp().showAd();
            }
        });
        alert.show();

    }

}
