/*
 * Drives sign-up through the screens under Robolectric: pick() types a name on PickName, follows
 * the intent that screen started to a PickClass built from that intent, picks a team in its
 * spinner and presses OK. Each test then checks where the app went next and what the game server
 * and the app kept. A new user reaches Home, an outage of the server shows a toast, an empty name
 * goes nowhere, and a name that is already taken leads back to PickName.
 */
package com.valtazo.pirates;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.valtazo.pirates.activities.Home;
import com.valtazo.pirates.activities.PickClass;
import com.valtazo.pirates.activities.PickName;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class SignUpTest extends GameTest {

    /** Types the name on PickName, picks the team on the PickClass it opens, and presses OK. */
    private PickClass pick(String name, int team) {
        PickName pickName = open(PickName.class);
        ((EditText) pickName.findViewById(R.id.pickname)).setText(name);
        pickName.findViewById(R.id.newUserOk).performClick();
        Intent next = shadowOf(pickName).getNextStartedActivity();
        // The app must have asked for PickClass itself, because buildActivity below would build
        // PickClass from any intent.
        assertEquals(PickClass.class.getName(), next.getComponent().getClassName());
        PickClass pickClass = Robolectric.buildActivity(PickClass.class, next).setup().get();
        ((Spinner) pickClass.findViewById(R.id.spinner)).setSelection(team);
        // Runs the work posted to the main looper, such as the spinner's selection callback, so
        // the choice is in place before OK is pressed.
        shadowOf(pickClass.getMainLooper()).idle();
        pickClass.findViewById(R.id.ok).performClick();
        return pickClass;
    }

    @Test
    public void aNewUserPicksANameAndATeamAndGetsHome() {
        PickClass pickClass = pick("Anne", 1);
        assertEquals(Home.class.getName(), opened(pickClass));
        String id = app.getStoredUserId();
        assertEquals("Anne", server.user(id).name);
        // Spinner position 1 reaches the server as the team "Corsairs", which it stores as sent.
        assertEquals("Corsairs", server.user(id).team);
    }

    @Test
    public void aFailedSignUpIsShownAndStaysOnPickClass() {
        server.down = true;
        PickClass pickClass = pick("Anne", 0);
        waitFor(() -> "Could not register, please try again".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(pickClass).getNextStartedActivity());
        // An empty id means the app kept no user after the failed registration.
        assertEquals("", app.getStoredUserId());
    }

    @Test
    public void anEmptyNameStaysOnPickName() {
        PickName pickName = open(PickName.class);
        pickName.findViewById(R.id.newUserOk).performClick();
        assertFalse(pickName.isFinishing());
        assertNull(shadowOf(pickName).getNextStartedActivity());
    }

    @Test
    public void aTakenNameLeadsBackToPickName() throws Exception {
        register("Anne");
        // The server compares names ignoring case, so "anne" collides with "Anne".
        PickClass pickClass = pick("anne", 0);
        AlertDialog dialog = dialogAfter(() -> { });
        assertEquals("Username exists", title(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(PickName.class.getName(), opened(pickClass));
        assertEquals("", app.getStoredUserId());
    }
}
