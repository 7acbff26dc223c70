package net.welvilin.vpn;

import java.lang.reflect.Field;

import net.welvilin.vpn.main.MainAdvancedNodeMode;
import net.welvilin.vpn.main.MainFirewallBypass;
import net.welvilin.vpn.main.MainMultiPathMode;
import net.welvilin.vpn.main.MainProblemReport;
import net.welvilin.vpn.main.MainRttCheck;
import net.welvilin.vpn.stubs.ApiServer;
import net.welvilin.vpn.ui.main.Main;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The web API stand-in runs once for all tests (they share one Robolectric sandbox, as the
 * engine library can be loaded by one class loader only); each test starts with an empty engine
 * and bypass mode off, and the app's process-wide background threads bound to this test's
 * Application (Robolectric makes one per test), as in a fresh process.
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
    public void emptyEngine() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        for (Object background : new Object[] {MainRttCheck.getInstance(app), MainMultiPathMode.getInstance(app),
                MainAdvancedNodeMode.getInstance(app), MainProblemReport.getInstance(app)}) {
            Field field = background.getClass().getDeclaredField("mApp");
            field.setAccessible(true);
            field.set(background, app);
        }
        new Main().JniRemoveCachedFiles();
        MainFirewallBypass.getInstance().setMode(false);
        api.requests.clear();
    }
}
