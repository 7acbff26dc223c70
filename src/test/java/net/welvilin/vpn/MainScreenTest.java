/*
 * Robolectric tests of Main's toolbar refresh, its navigation drawer, the problem report and the
 * upload and pull-back of the conf. Each test drives the real activity. It then checks the effects
 * in several places: the calls and reports recorded by the stub API server, the default shared
 * preferences, engine params read through Main's JNI getters, and the intents and toasts that
 * follow. Several tests wait on background threads with Host.waitUntil and generous timeouts
 * rather than assuming a result is ready at once.
 */
package net.welvilin.vpn;

import static net.welvilin.vpn.LaunchAndSignInTest.app;
import static net.welvilin.vpn.LaunchAndSignInTest.engine;
import static net.welvilin.vpn.LaunchAndSignInTest.engineLog;
import static net.welvilin.vpn.LaunchAndSignInTest.lastCall;
import static net.welvilin.vpn.LaunchAndSignInTest.launcher;
import static net.welvilin.vpn.LaunchAndSignInTest.logIn;
import static net.welvilin.vpn.LaunchAndSignInTest.logInIntent;
import static net.welvilin.vpn.LaunchAndSignInTest.nextIntent;
import static net.welvilin.vpn.LaunchAndSignInTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;


import net.welvilin.vpn.stubs.ApiServer;
import net.welvilin.vpn.stubs.Host;
import net.welvilin.vpn.ui.main.Main;
import net.welvilin.vpn.ui.main.MainStatusFragment;
import net.welvilin.vpn.ui.pref.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Main's refresh menu and drawer, the conf upload and the problem report. */
public class MainScreenTest extends AppTestBase {

    /**
     * The app's default shared preferences, where the tests plant and read the cached keys
     * .userinfo, .conf, .staticnodes and .sync_conf_jwt.
     */
    static SharedPreferences prefs() { return PreferenceManager.getDefaultSharedPreferences(app()); }

    /**
     * Fires a drawer item and returns the URL it opens. It fails unless the next started intent,
     * awaited for up to 1000 ms, is an ACTION_VIEW.
     */
    static String drawer(Main main, int item) {
        ((NavigationView) main.findViewById(R.id.main_nav_view)).getMenu().performIdentifierAction(item, 0);
        Intent view = nextIntent(1000);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }

    @Test
    public void refreshSignsInAgainAndRedrawsTheRows() {
        // The intent is built before the cache is edited, so the .userinfo edited below is the one
        // its sign-in left behind.
        Intent intent = logInIntent("tester", "tester-pass", false);
        // a stale cache from an earlier sign-in
        prefs().edit().putString(".userinfo", prefs().getString(".userinfo", "")
                .replace("\"pay_credits\":12.5", "\"pay_credits\":2.5")).commit();
        // On opening, Main shows 2.5 from the edited cache; the refresh must replace it with the
        // server's 12.5.
        Main main = open(intent).get();
        assertTrue(Host.describe(main).contains("Balance: 2.5 USD"));
        // Cleared so that the sign-in and staticnodes calls checked below can only have come from
        // the refresh.
        api.requests.clear();
        // The refresh is done once this epoch changes.
        long epoch = main.getUserAndNodesSyncEpoch();

        shadowOf(main).clickMenuItem(R.id.refresh);
        assertEquals(main.getString(R.string.refresh_userinfo), ShadowToast.getTextOfLatestToast());
        assertTrue(Host.waitUntil(() -> main.getUserAndNodesSyncEpoch() != epoch, 10000));
        // A condition that is never true turns waitUntil into a 1.2 s pause, giving the rows time
        // to redraw after the epoch moves.
        Host.waitUntil(() -> false, 1200);
        String rows = Host.describe(main);
        assertTrue(rows, rows.contains("Balance: 12.5 USD"));
        // The refresh signs in again with the stored username and password, not with a cached
        // token.
        ApiServer.Call signin = lastCall("/api/signin_ng_v3");
        assertEquals("tester", signin.fields.get("username"));
        assertEquals("tester-pass", signin.fields.get("password"));
        assertTrue(lastCall("/api/staticnodes") != null);
    }

    @Test
    public void userInfoWithoutAUserBreaksNeitherANewStatusListNorTheCreditsRow() {
        // A response with a status but no user object, which Main must still parse.
        prefs().edit().putString(".userinfo", "{\"status\":200}").commit();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertTrue(Host.waitUntil(() -> main.getUserInfo() != null, 10000));
        // A second status fragment, added after the info is loaded, builds its rows from that same
        // user-less info.
        main.getSupportFragmentManager().beginTransaction().add(new MainStatusFragment(), null).commitNow();
        // Tapping the first row must neither throw nor start an activity.
        PerAppsTest.tapStatusRow(main, 0);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    static long fetchers() {
        // Counts live threads named MainUserAndNodesFetcher, wherever they were started.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("MainUserAndNodesFetcher")).count();
    }

    @Test
    public void aRecreatedAndDestroyedMainLeavesNoFetcherRunning() {
        // Compared against this baseline rather than zero, so fetchers counted before this test
        // don't fail the check.
        long before = fetchers();
        ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
        // recreate destroys the activity and builds a new one, a second chance to start a fetcher.
        c.recreate();
        c.pause().stop().destroy();
        // Fetchers may take a while to exit, so the count is polled for up to 5 s.
        assertTrue(Host.waitUntil(() -> fetchers() <= before, 5000));
    }

    @Test
    public void drawerOpensTheWebPagesAndLogoutClearsTheCaches() {
        Main main = logIn("tester", "tester-pass", true).get();
        // Each drawer item opens a fixed URL; the wiki one is plain http.
        assertEquals("https://vpnservice.example/admin/front", drawer(main, R.id.main_drawer_menu_my_account));
        assertEquals("https://vpnservice.example/forums/iwrote", drawer(main, R.id.main_drawer_menu_my_topics));
        assertEquals("https://forums.vpnservice.example/", drawer(main, R.id.main_drawer_menu_forums));
        assertEquals("https://docs.vpnservice.example/v3/en/docs/vpn-product/vpn-apps/android/intro",
                drawer(main, R.id.main_drawer_menu_document));
        assertEquals("http://wiki.vpnservice.example", drawer(main, R.id.main_drawer_menu_wiki));

        ((NavigationView) main.findViewById(R.id.main_nav_view)).getMenu().performIdentifierAction(R.id.main_drawer_menu_logout, 0);
        assertEquals("Signed out.", ShadowToast.getTextOfLatestToast());
        // getString defaults to null here, so getting "" shows the key is kept and emptied, not
        // removed.
        for (String key : new String[] {".conf", ".userinfo", ".staticnodes"}) assertEquals(key, "", prefs().getString(key, null));
        // Logout also drops the sign-in token from the engine.
        assertNull(engine("mudrun.token_v3"));
        Intent restart = nextIntent(1000); // Main with EXIT, which ends the process (not opened here)
        assertEquals(Main.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("EXIT", false));
    }

    @Test
    @Config(qualifiers = "ko")
    public void theDocsItemOpensTheKoreanDocsInAKoreanLocale() {
        // The ko locale qualifier changes only the language segment of the docs path, en to ko.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals("https://docs.vpnservice.example/v3/ko/docs/vpn-product/vpn-apps/android/intro",
                drawer(main, R.id.main_drawer_menu_document));
    }

    @Test
    public void problemReportSendsTheLogAndReasonAndShowsItsNotification() throws Exception {
        ActivityController<Main> c = logIn("tester", "tester-pass", true);
        // Reports are appended, so the new one lands at index before.
        int before = api.reports.size();

        ((NavigationView) c.get().findViewById(R.id.main_nav_view)).getMenu().performIdentifierAction(R.id.main_drawer_menu_problem_report, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.pref_pr_reason)).setText("No traffic after connecting");
        // The positive button sends the report in the background; the toast and the report are
        // awaited separately.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitUntil(() -> "Problem report sent.".equals(ShadowToast.getTextOfLatestToast()), 2000));
        assertTrue(Host.waitUntil(() -> api.reports.size() > before, 15000));
        ApiServer.Report report = api.reports.get(before);
        assertEquals("android_log", report.kind);
        assertEquals("No traffic after connecting", report.fields.get("reason"));
        // The uploaded log includes the app's own log line for this send.
        assertTrue(report.fields.get("logmsg").contains("MUDEXP_00138: Sending the problem report."));

        // The notification names the topic by the id the stub server gave the report.
        String note = "The problem report is registered at https://vpnservice-forum.example/forums/3/topics/" + report.id + " link.";
        assertTrue(Host.waitUntil(() -> ((MainApplication) app()).getWelvilinNotificationsCount() > 0, 5000));
        // Pausing and resuming makes the notifications tab reload its list, so the new notice
        // appears.
        c.pause().resume(); // the notifications tab lists them on resume
        String screen = Host.describe(c.get());
        assertTrue(screen, screen.contains(note));
    }

    /** How often the conf sync thread has logged that it waits out the minute before an upload. */
    static int syncWaits() {
        // split with limit -1 keeps trailing empty parts, so the result is matches plus one. For
        // example, "x conf_sync: Waiting y conf_sync: Waiting" gives 3. Only differences are
        // compared, so the extra one cancels out.
        return engineLog().split("conf_sync: Waiting", -1).length;
    }

    @Test
    public void aConfChangeIsUploadedAndPulledBackAtTheNextStart() {
        Main main = logIn("tester", "tester-pass", true).get();
        // The sign-in JWT that sync must reuse for both upload and pull.
        String jwt = engine("mudrun.jwt");
        shadowOf(main).clickMenuItem(R.id.preferences);
        // The settings screen is built from the intent the menu item started.
        ActivityController<Preferences> settings = Robolectric.buildActivity(Preferences.class, nextIntent(5000)).setup();
        PreferenceFragment f = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
        ((CheckBoxPreference) f.findPreference("pref_sync_conf")).setChecked(true);
        ((EditTextPreference) f.findPreference("pref_mtu")).setText("1280");
        // Turning sync on stores the current sign-in JWT for later conf calls.
        assertEquals(jwt, prefs().getString(".sync_conf_jwt", null));

        // MainConfSync uploads the changed conf, at most once a minute
        assertTrue(Host.waitUntil(() -> {
            // The last conf call, which may still be the GET from sign-in; only a POST carrying
            // both changes counts.
            ApiServer.Call up = lastCall("/api/android/conf");
            if (up == null || !up.method.equals("POST")) return false;
            JsonObject conf = JsonParser.parseString(up.body).getAsJsonObject();
            // The upload sends values as strings, "1280" and "true". The 90 s timeout covers the
            // once-a-minute limit.
            return conf.has("welvilin.mtu") && conf.get("welvilin.mtu").getAsString().equals("1280")
                    && conf.get("welvilin.sync_conf").getAsString().equals("true");
        }, 90000));

        // changed again on this device (its upload waits out the minute); the app starts again
        // once the sync thread has taken the change in, as it has by the time a process ends
        int waits = syncWaits();
        ((EditTextPreference) f.findPreference("pref_mtu")).setText("1300");
        // After the pause, the stored .conf already holds the new mtu, as a JSON number.
        settings.pause();
        assertTrue(prefs().getString(".conf", "").contains("\"welvilin.mtu\":1300"));
        // A new waiting log line proves the sync thread took in the 1300 change before the
        // restart.
        assertTrue(Host.waitUntil(() -> syncWaits() > waits, 10000));
        // The engine's cached files are removed, so the next start begins without them.
        new Main().JniRemoveCachedFiles();
        Host.open(launcher());
        assertEquals(Main.class.getName(), nextIntent(20000).getComponent().getClassName());
        ApiServer.Call pull = lastCall("/api/android/conf");
        // The start pulls the conf with a GET, sending the stored JWT as authorization.
        assertEquals("GET", pull.method);
        assertEquals(jwt, pull.authorization);
        // The pulled server copy, 1280, wins over the local 1300. sync_conf reads "on" in the
        // engine though it was uploaded as "true".
        assertEquals("1280", engine("welvilin.mtu"));
        assertEquals("on", engine("welvilin.sync_conf"));

        // a refused pull falls back to the stored conf, and the start goes on to auto-login
        prefs().edit().putString(".sync_conf_jwt", "expired").commit();
        new Main().JniRemoveCachedFiles();
        Host.open(launcher());
        assertEquals(Main.class.getName(), nextIntent(20000).getComponent().getClassName());
        // The expired token is still sent, and the start still reaches Main.
        assertEquals("expired", lastCall("/api/android/conf").authorization);
        // The mtu stays 1280, the value the earlier pull left, not 1300.
        assertEquals("1280", engine("welvilin.mtu"));
    }
}
