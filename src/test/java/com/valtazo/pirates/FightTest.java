/*
 * Tests fights started by a "fight|id" call to the Fight screen's callAndroid. It checks the win
 * and loss dialogs with the gold that moves, each refusal the server gives, the points offers for
 * low health and stamina, and profile links.
 */
package com.valtazo.pirates;

import android.app.AlertDialog;

import com.valtazo.pirates.activities.Fight;
import com.valtazo.pirates.activities.Profile;
import com.valtazo.pirates.server.GameServer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class FightTest extends GameTest {

    private AlertDialog fight(Fight screen, GameServer.User opponent) {
        // Waits for whichever dialog the attack brings up, a result or a refusal.
        return dialogAfter(() -> screen.callAndroid("fight|" + opponent.id));
    }

    @Test
    public void theStrongerWeaponWinsTheLoserGold() throws Exception {
        GameServer.User bart = server.user(register("Bart"));
        bart.items.put("1", 1);
        GameServer.User anne = signUp("Anne");
        // The dialog below shows item 2 is the Musket and item 1 the Cutlass; the Musket wins.
        anne.items.put("2", 1);
        AlertDialog won = fight(open(Fight.class), bart);
        assertEquals("You Won", title(won));
        assertEquals("You won 20 gold. You fought with a Musket. Bart fought with a Cutlass.", message(won));
        // Both start with 200 gold, and the winner takes a tenth of the loser's: Bart's 200 gives
        // 20.
        assertEquals(220, anne.gold);
        assertEquals(180, bart.gold);

        app.setUserId(bart.id);
        AlertDialog lost = fight(open(Fight.class), anne);
        assertEquals("You Lost", title(lost));
        // Bart now attacks with 180 gold and loses a tenth, 18, leaving 162.
        assertEquals(162, bart.gold);
    }

    @Test
    public void eachReasonNotToFightHasItsDialogAndHealthAndStaminaCostPoints() throws Exception {
        GameServer.User bart = server.user(register("Bart"));
        GameServer.User anne = signUp("Anne");
        Fight screen = open(Fight.class);
        // Each step below clears the reason just shown, so the next call reaches a different
        // refusal.
        assertEquals("You must have at least one item to attack.  Buy some items first.", message(fight(screen, bart)));
        anne.items.put("1", 1);
        assertEquals("You can't attack yourself!", message(fight(screen, anne)));
        assertEquals("Your opponent doesn't have an item to defend with. Pick someone else!", message(fight(screen, bart)));
        bart.items.put("1", 1);

        anne.health = 10;
        AlertDialog health = fight(screen, bart);
        assertEquals("Your health is too low to attack. Spend 10 points to restore health?", message(health));
        // Accepting spends 10 points and fills health to MAX_HEALTH.
        assertEquals("Success", title(dialogAfterClick(health, AlertDialog.BUTTON_POSITIVE)));
        assertEquals(GameServer.MAX_HEALTH, anne.health);

        bart.health = 10;
        assertEquals("Your opponent's health is too low to attack. Pick someone else!", message(fight(screen, bart)));
        bart.health = GameServer.MAX_HEALTH;

        anne.stamina = 0;
        AlertDialog stamina = fight(screen, bart);
        assertEquals("Your stamina is too low to attack. Spend 10 points to restore stamina?", message(stamina));
        assertEquals("Success", title(dialogAfterClick(stamina, AlertDialog.BUTTON_POSITIVE)));
        assertEquals(GameServer.MAX_STAMINA, anne.stamina);
        anne.stamina = 0;
        // The same dialog fails the second time: health and stamina took 10 points each, using up
        // the 20 a new user starts with.
        assertEquals("Not Enough Points", title(dialogAfterClick(stamina, AlertDialog.BUTTON_POSITIVE)));
        anne.stamina = GameServer.MAX_STAMINA;

        // Three attacks on Bart go through, and the fourth is refused as too many.
        for (int i = 0; i < 3; i++) {
            fight(screen, bart);
        }
        AlertDialog tooMany = fight(screen, bart);
        assertEquals("Can't Attack", title(tooMany));
        assertEquals("You attacked this user too many times. Pick someone else!", message(tooMany));
    }

    @Test
    public void aProfileLinkOpensThatProfile() throws Exception {
        signUp("Anne");
        Fight screen = open(Fight.class);
        screen.callAndroid("profile|5");
        assertEquals(Profile.class.getName(), opened(screen));
        // open builds Profile without Fight's intent, yet it still shows profile 5, so the id
        // reaches it some way other than that intent.
        assertEquals(base + "android/profile.php?profileId=5", page(open(Profile.class)));
    }
}
