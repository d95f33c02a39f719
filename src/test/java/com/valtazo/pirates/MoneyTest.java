/*
 * Drives the Market, Bank and Doctor screens through callAndroid and checks the server's gold,
 * bank and item counts after each action, along with the bank page's reload.
 */
package com.valtazo.pirates;

import android.app.AlertDialog;

import com.valtazo.pirates.activities.Bank;
import com.valtazo.pirates.activities.Doctor;
import com.valtazo.pirates.activities.Home;
import com.valtazo.pirates.activities.Market;
import com.valtazo.pirates.server.GameServer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Market, bank and doctor: where gold is spent and kept. */
public class MoneyTest extends GameTest {

    @Test
    public void itemsAreBoughtAndSoldWhileGoldAndItemsLast() throws Exception {
        GameServer.User user = signUp("Anne");
        Market market = open(Market.class);
        assertEquals("Item Bought", title(dialogAfter(() -> market.callAndroid("buy|1"))));
        // Item 1 costs 100, taking 200 gold to 100, so the 300-gold Musket is then out of reach.
        assertEquals(100, user.gold);
        assertEquals(1, user.count("1"));
        assertEquals("Can't Buy Item", title(dialogAfter(() -> market.callAndroid("buy|2"))));
        assertEquals("Item Sold", title(dialogAfter(() -> market.callAndroid("sell|1"))));
        // Selling returns 50, half the price paid; a second sale fails because none is left.
        assertEquals(150, user.gold);
        AlertDialog none = dialogAfter(() -> market.callAndroid("sell|1"));
        assertEquals("Can't Sell Item", title(none));
        assertEquals("You don't have enough of this item to sell it.", message(none));
    }

    @Test
    public void goldIsBuriedAndRetrievedAndThePageReloads() throws Exception {
        GameServer.User user = signUp("Anne");
        Bank bank = open(Bank.class);
        String page = page(bank);
        assertEquals(base + "/android/bank.php?user=" + user.id, page);
        // Blanking the page lets the wait below confirm that each bank action reloads the bank
        // page.
        webView(bank).loadUrl("about:blank");
        bank.callAndroid("bury|150");
        waitFor(() -> page.equals(page(bank)));
        // Burying 150 moves it from 200 gold into the bank; retrieving 100 then leaves 150 gold
        // and 50 banked.
        assertEquals(50, user.gold);
        assertEquals(150, user.bank);
        webView(bank).loadUrl("about:blank");
        bank.callAndroid("retrieve|100");
        waitFor(() -> page.equals(page(bank)));
        assertEquals(150, user.gold);
        assertEquals(50, user.bank);
    }

    @Test
    public void theDoctorHealsForGoldInTheBank() throws Exception {
        GameServer.User user = signUp("Anne");
        Doctor doctor = open(Doctor.class);
        AlertDialog full = dialogAfter(() -> doctor.callAndroid("heal"));
        assertEquals("You're already at full health", message(full));
        user.health = 50;
        AlertDialog poor = dialogAfter(() -> doctor.callAndroid("heal"));
        // Healing is paid from the bank, not from the 200 gold in hand.
        assertEquals("You don't have enough gold in the bank to heal", message(poor));
        user.bank = 150;
        AlertDialog healed = dialogAfter(() -> doctor.callAndroid("heal"));
        assertEquals("You have been healed", title(healed));
        healed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Home.class.getName(), opened(doctor));
        assertEquals(GameServer.MAX_HEALTH, user.health);
        // The heal took 100 of the 150 banked.
        assertEquals(50, user.bank);
    }
}
