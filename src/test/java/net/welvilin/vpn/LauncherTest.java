package net.welvilin.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import net.welvilin.vpn.stubs.Host;
import net.welvilin.vpn.ui.login.Login;
import net.welvilin.vpn.ui.logo.Logo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LauncherTest extends AppTestBase {

    @Test
    public void theLauncherOpensLogoWhichLeadsToLogin() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity logo = Host.open(launcher);
        assertTrue(logo instanceof Logo);
        Activity next = Host.next(20000);
        assertEquals(Login.class, next.getClass());
    }
}
