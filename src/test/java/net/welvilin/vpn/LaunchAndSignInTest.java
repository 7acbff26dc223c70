package net.welvilin.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.widget.CheckBox;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.Arrays;

import net.welvilin.vpn.main.MainFirewallBypass;
import net.welvilin.vpn.main.MainProblemReport;
import net.welvilin.vpn.stubs.ApiServer;
import net.welvilin.vpn.stubs.Host;
import net.welvilin.vpn.ui.login.Login;
import net.welvilin.vpn.ui.main.Main;
import net.welvilin.vpn.ui.signup.SignUp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Launch (probe, auto-login), log in, firewall bypass, sign up. */
public class LaunchAndSignInTest extends AppTestBase {

    static Context app() { return RuntimeEnvironment.getApplication(); }

    static void type(Activity a, int id, String text) { ((EditText) a.findViewById(id)).setText(text); }

    static String engine(String key) { return new Main().JniGetParam(key); }

    static String engineLog() { return MainProblemReport.getInstance((MainApplication) app()).JniGetVTCLog(); }

    static Intent nextIntent(long ms) {
        Intent[] i = new Intent[1];
        Host.waitUntil(() -> (i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, ms);
        return i[0];
    }

    static ApiServer.Call lastCall(String path) {
        synchronized (api.requests) {
            for (int i = api.requests.size() - 1; i >= 0; i--) if (api.requests.get(i).path.equals(path)) return api.requests.get(i);
        }
        return null;
    }

    /** Logs in on the Login screen; the Main that Login starts, opened once its rows show the account. */
    static ActivityController<Main> logIn(String user, String pass, boolean remember) {
        return open(logInIntent(user, pass, remember));
    }

    static Intent logInIntent(String user, String pass, boolean remember) {
        Activity login = Host.open(new Intent(app(), Login.class));
        type(login, R.id.username, user);
        type(login, R.id.password, pass);
        ((CheckBox) login.findViewById(R.id.remember_me)).setChecked(remember);
        login.findViewById(R.id.login).performClick();
        Intent main = nextIntent(20000);
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
        return main;
    }

    static ActivityController<Main> open(Intent main) {
        ActivityController<Main> c = Robolectric.buildActivity(Main.class, main).setup();
        assertTrue(Host.waitUntil(() -> c.get().getUserAndNodesSyncEpoch() > 0, 20000));
        Host.waitUntil(() -> false, 1200); // the status rows are rebuilt once a second
        return c;
    }

    static Intent launcher() { return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()); }

    @Test
    public void signUpFromLoginsMenuSignsInAndATakenNameGetsTheServersMessage() throws Exception {
        Activity login = Host.open(new Intent(app(), Login.class));
        shadowOf(login).clickMenuItem(R.id.menu_signup);
        Activity signup = Host.next(5000);
        assertTrue(signup instanceof SignUp);
        type(signup, R.id.username, "alice");
        type(signup, R.id.password, "alice-pass");
        type(signup, R.id.email, "alice@mail.example");
        signup.findViewById(R.id.signup).performClick();
        Intent main = nextIntent(20000);
        assertEquals("Signed up as alice.", ShadowToast.getTextOfLatestToast());
        assertEquals("alice", lastCall("/api/signin_ng_v3").fields.get("username"));
        String rows = Host.describe(open(main).get());
        assertTrue(rows, rows.contains("Balance: 0 USD") && rows.contains("Pay per traffic"));

        Activity again = Host.open(new Intent(app(), SignUp.class));
        type(again, R.id.username, "alice");
        type(again, R.id.password, "other");
        type(again, R.id.email, "a2@mail.example");
        again.findViewById(R.id.signup).performClick();
        assertTrue(Host.waitUntil(() -> again.findViewById(R.id.signup).isEnabled(), 10000));
        assertEquals("The username alice is already taken.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        api.stop(); // offline: the user is told and can try again (also on the older screen)
        try {
            for (Class<? extends Activity> cls : Arrays.asList(SignUp.class, net.welvilin.vpn.SignUp.class)) {
                ShadowToast.reset();
                Activity s = Robolectric.buildActivity(cls).setup().get();
                type(s, R.id.username, "bob");
                type(s, R.id.password, "bob-pass");
                s.findViewById(R.id.signup).performClick();
                assertTrue(cls.getName(), Host.waitUntil(() -> s.findViewById(R.id.signup).isEnabled(), 10000));
                assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Sign-up failed: "));
            }
        } finally {
            api.start();
        }
    }

    @Test
    public void logInChecksItsFieldsShowsTheCaptchaOnAWrongPasswordAndRemembersTheToken() {
        Activity login = Host.open(new Intent(app(), Login.class));
        login.findViewById(R.id.login).performClick();
        assertEquals(login.getString(R.string.login_empty_username), ShadowToast.getTextOfLatestToast());
        type(login, R.id.username, "tester");
        login.findViewById(R.id.login).performClick();
        assertEquals(login.getString(R.string.login_empty_password), ShadowToast.getTextOfLatestToast());
        assertNull(lastCall("/api/signin_ng_v3"));

        type(login, R.id.password, "wrong");
        assertEquals(login.getString(R.string.signin_captcha), alertAfterClick(login));
        AlertDialog captcha = ShadowAlertDialog.getLatestAlertDialog();
        captcha.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("https://vpn-service.example/signin_captcha", nextIntent(1000).getDataString());
        type(login, R.id.username, "nobody"); // another refusal shows the server's reason
        assertEquals("MUDEXP_00002: Failed to sign-in, reason: No such user.", alertAfterClick(login));

        Main main = logIn("tester", "tester-pass", true).get();
        String rows = Host.describe(main);
        assertTrue(rows, rows.contains("Balance: 12.5 USD"));
        assertEquals("on", engine("mudrun.autologin"));
        assertEquals(main.getUserInfo().user.token_v3, engine("mudrun.token_v3"));
        assertEquals(main.getUserInfo().user.jwt, engine("mudrun.jwt"));

        ActivityController<Login> c = Robolectric.buildActivity(Login.class).setup();
        type(c.get(), R.id.username, "nobody");
        type(c.get(), R.id.password, "wrong");
        synchronized (api) { // the reply waits while the screen rotates away
            c.get().findViewById(R.id.login).performClick();
            assertTrue(Host.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                    && ShadowDialog.getLatestDialog().isShowing(), 5000));
            c.pause().stop().destroy();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void theLauncherSignsInAgainWithTheRememberedToken() {
        logIn("tester", "tester-pass", false); // not remembered: the next start stops at Login
        new Main().JniRemoveCachedFiles(); // the app ends; its conf stays in the preferences
        Host.open(launcher());
        assertEquals(Login.class.getName(), nextIntent(20000).getComponent().getClassName());

        logIn("tester", "tester-pass", true);
        String token = engine("mudrun.token_v3");
        new Main().JniRemoveCachedFiles();
        api.requests.clear();

        Host.open(launcher());
        Intent main = nextIntent(20000);
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
        ApiServer.Call signin = lastCall("/api/signin_ng_v3");
        assertEquals("ON", signin.fields.get("autologin"));
        assertEquals(token, signin.fields.get("password"));
        assertFalse(MainFirewallBypass.getInstance().getMode()); // the probe reached the stand-in
        assertTrue(((MainApplication) app()).getAutoLoginMode());
        String rows = Host.describe(open(main).get());
        assertTrue(rows, rows.contains("Balance: 12.5 USD"));
    }

    @Test
    public void aFailedProbeTurnsBypassOnAndLoginsMenuTogglesIt() throws Exception {
        System.setProperty("welvilin.firewall.probe", "127.0.0.2"); // nothing listens there
        Activity login;
        try {
            Host.open(launcher());
            login = Host.next(20000);
        } finally {
            System.setProperty("welvilin.firewall.probe", "127.0.0.1");
        }
        assertTrue(login instanceof Login);
        assertEquals("Firewall bypass mode is on.", ShadowToast.getTextOfLatestToast());
        assertTrue(MainFirewallBypass.getInstance().getMode());
        assertTrue(lastLine(engineLog(), "Firewall bypass mode").endsWith("on."));

        RoboMenuItem item = new RoboMenuItem(R.id.menu_bypass_firewall);
        login.onOptionsItemSelected(item);
        assertFalse(MainFirewallBypass.getInstance().getMode());
        assertEquals("Firewall bypass mode is off.", ShadowToast.getTextOfLatestToast());
        assertEquals(login.getColor(R.color.grey_light), colour(item.getIcon()));
        assertTrue(lastLine(engineLog(), "Firewall bypass mode").endsWith("off."));

        login.onOptionsItemSelected(item);
        assertTrue(MainFirewallBypass.getInstance().getMode());
        assertEquals("Firewall bypass mode is on.", ShadowToast.getTextOfLatestToast());
        assertEquals(login.getColor(R.color.red), colour(item.getIcon()));
        assertTrue(lastLine(engineLog(), "Firewall bypass mode").endsWith("on."));
    }

    /** Presses Login's button; the message of the alert it shows when the sign-in fails. */
    static String alertAfterClick(Activity login) {
        login.findViewById(R.id.login).performClick();
        assertTrue(Host.waitUntil(() -> login.findViewById(R.id.login).isEnabled()
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static String lastLine(String log, String part) {
        int at = log.lastIndexOf(part);
        assertTrue(log, at >= 0);
        return log.substring(at, log.indexOf('\n', at));
    }

    static int colour(Drawable icon) throws Exception {
        Field paint = icon.getClass().getDeclaredField("paint");
        paint.setAccessible(true);
        return ((TextPaint) paint.get(icon)).getColor();
    }
}
