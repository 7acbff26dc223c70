package net.welvilin.vpn;

import static net.welvilin.vpn.LaunchAndSignInTest.app;
import static net.welvilin.vpn.LaunchAndSignInTest.engineLog;
import static net.welvilin.vpn.LaunchAndSignInTest.lastCall;
import static net.welvilin.vpn.LaunchAndSignInTest.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import net.welvilin.vpn.credits.CreditActivity;
import net.welvilin.vpn.stubs.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Buying credits from Main's credits row; this host has no store. */
public class CreditsTest extends AppTestBase {

    @Test
    public void theCreditsRowOpensTheStoreWhichIsUnavailableHere() {
        PerAppsTest.tapStatusRow(logIn("tester", "tester-pass", false).get(), 0);
        Activity credits = Host.next(5000);
        assertTrue(credits instanceof CreditActivity);
        assertEquals("tester", credits.getIntent().getStringExtra(credits.getPackageName() + ".USERNAME"));
        String unavailable = credits.getString(R.string.credits_buy_client_error);
        assertTrue(Host.waitUntil(() -> unavailable.equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(engineLog().contains("Problem setting up in-app billing: Response Code: BILLING_UNAVAILABLE"));
        Host.waitUntil(() -> false, 1000);
        assertEquals(unavailable, ShadowToast.getTextOfLatestToast()); // no product list, no purchase
        assertNull(lastCall("/api/android/inapp_purchase_v2"));
    }

    @Test
    public void noUsernameClosesTheScreen() {
        Activity credits = Host.open(new Intent(app(), CreditActivity.class));
        assertEquals(credits.getString(R.string.credits_buy_no_username), ShadowToast.getTextOfLatestToast());
        assertTrue(credits.isFinishing());
    }
}
