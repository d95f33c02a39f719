/*
 * Checks where Home sends a user at launch: to PickName when no id is stored, or to the home page,
 * whose screen links it then follows.
 */
package com.valtazo.pirates;

import com.valtazo.pirates.activities.Home;
import com.valtazo.pirates.activities.Market;
import com.valtazo.pirates.activities.PickName;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LaunchTest extends GameTest {

    @Test
    public void aNewUserIsSentToPickName() {
        Home home = open(Home.class);
        assertTrue(home.isFinishing());
        assertEquals(PickName.class.getName(), opened(home));
    }

    @Test
    public void aUserWithAnIdGetsTheHomePageAndItsScreens() {
        app.setUserId("7");
        Home home = open(Home.class);
        assertEquals(base + "android/home.php?user=7", page(home));
        // The page's screen name must match a class's simple name exactly.
        home.callAndroid("Market");
        assertEquals(Market.class.getName(), opened(home));
    }
}
