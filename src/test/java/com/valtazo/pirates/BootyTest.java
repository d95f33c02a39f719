/*
 * Tests the Booty screen: buying points with and without billing support, sending a purchase to
 * the game server for checking, and how its WebView handles links and which methods it exposes to
 * the page.
 */
package com.valtazo.pirates;

import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.valtazo.pirates.activities.Booty;
import com.valtazo.pirates.activities.PeanutLabs;
import com.valtazo.pirates.server.GameServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BootyTest extends GameTest {

    @After
    public void billingUnavailable() {
        // The flag is static, so it is reset after each test to keep billing off for the tests
        // that follow.
        BillingProcessor.serviceAvailable = false;
    }

    @Test
    public void withoutBillingPointsCantBeBoughtAndOtherOffersOpenSurveys() throws Exception {
        signUp("Anne");
        Booty booty = open(Booty.class);
        booty.callAndroid("25bootypoints");
        waitFor(() -> "Your device does not support in-app purchases.".equals(ShadowToast.getTextOfLatestToast()));
        booty.callAndroid("nativex");
        booty.callAndroid("surveys");
        // opened returns the first started intent with a component, so this also shows that
        // nativex started no screen of the app.
        assertEquals(PeanutLabs.class.getName(), opened(booty));
    }

    @Test
    public void aPurchaseIsSentToTheServerToVerify() throws Exception {
        GameServer.User user = signUp("Anne");
        BillingProcessor.serviceAvailable = true;
        Booty booty = open(Booty.class);
        String page = page(booty);
        assertEquals(base + "/android/booty4.php?user=" + user.id, page);
        // Blanking the view first means the later wait succeeds only if the purchase reloads the
        // Booty page.
        webView(booty).loadUrl("about:blank");
        String receipt = "{\"productId\":\"booty_points_25\",\"orderId\":\"GPA.1\",\"purchaseToken\":\"token\",\"purchaseTime\":5}";
        // The receipt's productId, orderId and purchaseToken, the whole receipt text and the
        // signature must reach the server under the snake_case names checked below, along with the
        // user's id.
        booty.onProductPurchased("booty_points_25", new TransactionDetails(new PurchaseInfo(receipt, "signed")));
        // No wait comes before this check, so the toast is already shown when onProductPurchased
        // returns.
        assertEquals("Thank you for your purchase", ShadowToast.getTextOfLatestToast());
        waitFor(() -> page.equals(page(booty)));
        JSONObject sent = server.purchases.get(0);
        assertEquals("booty_points_25", sent.getString("product_id"));
        assertEquals("GPA.1", sent.getString("order_id"));
        assertEquals("token", sent.getString("purchase_token"));
        assertEquals(receipt, sent.getString("response_data"));
        assertEquals("signed", sent.getString("signature"));
        assertEquals(user.id, sent.getString("user_id"));
    }

    @Test
    public void linksToOtherSitesOpenInTheBrowserAndThePageReachesOnlyCallAndroid() throws Exception {
        signUp("Anne");
        Booty booty = open(Booty.class);
        String page = page(booty);
        WebView view = webView(booty);
        // A link off the game's site is handled by starting the browser, and the view keeps its
        // page.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://example.com/offer"));
        Intent browser = shadowOf(booty).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.com/offer", browser.getDataString());
        assertEquals(page, page(booty));
        // A link on the game's site is also handled by the client, which loads it into the same
        // view.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, base + "android/offers.php"));
        assertEquals(base + "android/offers.php", page(booty));

        // Every public method marked @JavascriptInterface on either screen, inherited ones
        // included, must be callAndroid; the screen's name in the failure message shows which one
        // broke the rule.
        for (Class<?> screen : new Class<?>[] {Booty.class, PeanutLabs.class}) {
            for (Method method : screen.getMethods()) {
                if (method.isAnnotationPresent(JavascriptInterface.class)) {
                    assertEquals(screen.getSimpleName(), "callAndroid", method.getName());
                }
            }
        }
    }
}
