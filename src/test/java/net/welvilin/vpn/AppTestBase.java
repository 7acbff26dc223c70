package net.welvilin.vpn;

import net.welvilin.vpn.main.MainFirewallBypass;
import net.welvilin.vpn.stubs.ApiServer;
import net.welvilin.vpn.ui.main.Main;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The web API stand-in runs once for all tests (they share one Robolectric sandbox, as the
 * engine library can be loaded by one class loader only); each test starts with an empty engine
 * and bypass mode off.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static ApiServer api;

    @BeforeClass
    public static void startApi() throws Exception {
        if (api == null) {
            api = new ApiServer();
            api.start();
        }
    }

    @Before
    public void emptyEngine() {
        new Main().JniRemoveCachedFiles();
        MainFirewallBypass.getInstance().setMode(false);
        api.requests.clear();
    }
}
