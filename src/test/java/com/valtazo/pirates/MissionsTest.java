/*
 * Tests jobs run through the Missions page's callAndroid. It covers a job's pay and repeat, and
 * the offers made when an item, energy or crew is lacking. It also covers the not-enough-points
 * dialog, which opens Booty or shows an interstitial at most once in five minutes. The numbers
 * below show that a new user starts with 200 gold and 20 points.
 */
package com.valtazo.pirates;

import android.app.AlertDialog;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;
import com.valtazo.pirates.activities.Booty;
import com.valtazo.pirates.activities.Market;
import com.valtazo.pirates.activities.Missions;
import com.valtazo.pirates.server.GameServer;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MissionsTest extends GameTest {

    @Test
    public void aJobPaysAndCanBeDoneAgain() throws Exception {
        GameServer.User user = signUp("Anne");
        Missions missions = open(Missions.class);
        assertEquals(base + "android/missions.php?user=" + user.id, page(missions));

        AlertDialog done = dialogAfter(() -> missions.callAndroid("1"));
        assertEquals("Job Completed", title(done));
        assertEquals("You earned 50 gold.", message(done));
        // Job 1 pays 50, taking a new user from 200 to 250 gold.
        assertEquals(250, user.gold);
        // The positive button runs the job again for another 50 gold, and energy ends 10 below
        // MAX_ENERGY.
        dialogAfterClick(done, AlertDialog.BUTTON_POSITIVE);
        assertEquals(300, user.gold);
        assertEquals(GameServer.MAX_ENERGY - 10, user.energy);
    }

    @Test
    public void aMissingItemEnergyOrCrewIsOfferedAndPaidForInPoints() throws Exception {
        GameServer.User user = signUp("Anne");
        Missions missions = open(Missions.class);

        AlertDialog item = dialogAfter(() -> missions.callAndroid("2"));
        assertEquals("Can't Complete Job", title(item));
        // Job 2 needs the Musket, which this user lacks; accepting opens the Market.
        assertEquals("You need a Musket to complete this job.  You can buy this item for 300 gold.", message(item));
        item.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Market.class.getName(), opened(missions));

        user.energy = 0;
        AlertDialog energy = dialogAfter(() -> missions.callAndroid("1"));
        assertEquals("You don't have enough energy to complete this job. Spend 10 points to restore your energy?", message(energy));
        assertEquals("Success", title(dialogAfterClick(energy, AlertDialog.BUTTON_POSITIVE)));
        assertEquals(GameServer.MAX_ENERGY, user.energy);
        // The 10 points spent leave 10 of the starting 20.
        assertEquals(10, user.points);

        AlertDialog crew = dialogAfter(() -> missions.callAndroid("3"));
        assertEquals("You don't have enough crew to complete this job. Spend 15 points to buy a crew member?", message(crew));
        // A crew member costs 15 and only 10 points are left, so crew stays at 1; with 15 points
        // the same dialog succeeds.
        assertEquals("Not Enough Points", title(dialogAfterClick(crew, AlertDialog.BUTTON_POSITIVE)));
        assertEquals(1, user.crew);
        user.points = 15;
        assertEquals("Success", title(dialogAfterClick(crew, AlertDialog.BUTTON_POSITIVE)));
        assertEquals(2, user.crew);
    }

    @Test
    public void notEnoughPointsBuysPointsOrShowsAnAdAtMostOnceInFiveMinutes() throws Exception {
        GameServer.User user = signUp("Anne");
        user.points = 0;
        user.energy = 0;
        Missions missions = open(Missions.class);
        int[] shown = {0};
        // Replaces the listener Home set on the App's ad so that closes can be counted; like
        // Home's, it still requests the next ad.
        app.mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                shown[0]++;
                app.requestNewInterstitial();
            }
        });
        AlertDialog energy = dialogAfter(() -> missions.callAndroid("1"));
        AlertDialog notEnough = dialogAfterClick(energy, AlertDialog.BUTTON_POSITIVE);
        // With no points, the positive button of the not-enough-points dialog opens Booty.
        notEnough.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Booty.class.getName(), opened(missions));

        notEnough.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Two declines in a row show one ad, because the second falls inside the five-minute
        // limit.
        notEnough.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shown[0]);
        // Advancing the main looper's clock by five minutes lets the next decline show a second
        // ad.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        notEnough.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shown[0]);
    }
}
