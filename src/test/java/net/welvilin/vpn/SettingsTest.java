/*
 * Helpers and tests for the preferences screen opened from Main's menu. The helpers install fake
 * packages and a browser through the package manager shadow, and build Preferences from the intent
 * Main fires. They also tap preference rows by key and work the latest AlertDialog by label and
 * its OK button. The tests read engine params back through the fragment's JniGetParam and check
 * toasts, the .conf string saved in default shared preferences, and the packet dump report the
 * stub API recorded. Several helpers end with a short wait so that work posted by a click runs
 * before the next step.
 */
package net.welvilin.vpn;

import static net.welvilin.vpn.LaunchAndSignInTest.app;
import static net.welvilin.vpn.LaunchAndSignInTest.logIn;
import static net.welvilin.vpn.LaunchAndSignInTest.nextIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import net.welvilin.vpn.stubs.ApiServer;
import net.welvilin.vpn.stubs.Host;
import net.welvilin.vpn.ui.main.Main;
import net.welvilin.vpn.ui.pref.Preferences;
import net.welvilin.vpn.ui.pref.PreferencesFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, opened from Main's menu. */
public class SettingsTest extends AppTestBase {

    /** Apps on the device: the first holds INTERNET, the second not; and a browser. */
    static void install(String pkg, String label, boolean internet) {
        // The label is non-localized so the list can show it without resources;
        // requestedPermissions is null when internet is false, and the settings test expects such
        // an app to be left out of the per-app picker.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.requestedPermissions = internet ? new String[] {"android.permission.INTERNET"} : null;
        info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /**
     * Registers an activity with a VIEW filter for https in the default category, so an https link
     * fired from the settings screen resolves to an activity.
     */
    static void installBrowser() throws Exception {
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    static ActivityController<Preferences> openSettings(Main main) {
        shadowOf(main).clickMenuItem(R.id.preferences);
        // The menu click only fires an intent; Preferences is built from that intent, and setup()
        // takes it through create, start and resume.
        ActivityController<Preferences> c = Robolectric.buildActivity(Preferences.class, nextIntent(5000)).setup();
        Host.waitUntil(() -> false, 300);
        return c;
    }

    static PreferencesFragment settings(ActivityController<Preferences> c) {
        // The fragment is looked up in the content view through getFragmentManager, the platform
        // manager, not the support one that Main's status list uses.
        return (PreferencesFragment) c.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the row of the preference with this key. */
    static void tap(PreferencesFragment f, String key) {
        // Scans positions until the adapter item is the very Preference object for the key
        // (identity, not equals); a key that is not listed never matches, and the loop runs past
        // the adapter's end.
        ListView list = f.getView().findViewById(android.R.id.list);
        int i = 0;
        while (list.getAdapter().getItem(i) != f.findPreference(key)) i++;
        // The click goes through the list with a freshly built row view, so the preference handles
        // it as it would a user's tap.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        Host.waitUntil(() -> false, 100);
    }

    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    static String message() {
        // Yields an empty string instead of null when no dialog or message view exists, so waits
        // can call contains on it without a null check.
        TextView m = dialog() == null ? null : dialog().findViewById(android.R.id.message);
        return m == null ? "" : m.getText().toString();
    }

    static void pickInDialog(String label) {
        ListView list = dialog().getListView();
        int i = 0;
        while (!label.equals(list.getAdapter().getItem(i).toString())) i++;
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        Host.waitUntil(() -> false, 100);
    }

    static void ok() {
        // The following 200 ms wait lets the listeners that store the value run before callers
        // read it back.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitUntil(() -> false, 200);
    }

    static void typeMtu(PreferencesFragment f, String mtu) {
        tap(f, "pref_mtu");
        ((EditTextPreference) f.findPreference("pref_mtu")).getEditText().setText(mtu);
        ok();
    }

    static boolean toast(int id) {
        // Polls for up to 5 s until the latest toast equals the string resource and returns
        // whether it did.
        return Host.waitUntil(() -> app().getString(id).equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    static boolean checked(PreferencesFragment f, String key) {
        return ((CheckBoxPreference) f.findPreference(key)).isChecked();
    }

    @Test
    public void settingsGoToTheEngineAndStayAfterTheConfIsSaved() throws Exception {
        install("com.example.mail", "Mail", true);
        install("com.example.clock", "Clock", false);
        installBrowser();
        Main main = logIn("tester", "tester-pass", false).get();
        ActivityController<Preferences> c = openSettings(main);
        PreferencesFragment f = settings(c);
        // Defaults: full VPN is checked, and the per-app list stays disabled until per-app mode is
        // chosen.
        assertTrue(checked(f, "pref_mode_fullvpn") && !f.findPreference("pref_mode_perapp_list").isEnabled());
        // Per-app and full VPN work as opposites: checking per-app turns full mode off in the
        // engine and unchecks the full VPN box.
        tap(f, "pref_mode_perapp");
        assertEquals("off", f.JniGetParam("welvilin.fullvpn_mode"));
        assertFalse(checked(f, "pref_mode_fullvpn"));
        // The list preference is enabled asynchronously, hence the wait instead of a direct check.
        assertTrue(Host.waitUntil(() -> f.findPreference("pref_mode_perapp_list").isEnabled(), 5000));
        tap(f, "pref_mode_perapp_list");
        assertEquals(1, dialog().getListView().getAdapter().getCount()); // Clock has no INTERNET
        pickInDialog("Mail");
        ok();
        assertEquals("com.example.mail", f.JniGetParam("welvilin.per_app"));
        tap(f, "pref_mode_perapp_reverse");
        assertEquals("off", f.JniGetParam("welvilin.per_app_reverse"));
        tap(f, "pref_mode_packetdump");
        assertEquals("off", f.JniGetParam("welvilin.packetdump_mode"));
        // Turning sync on also copies the engine's mudrun.jwt param into the .sync_conf_jwt
        // preference.
        tap(f, "pref_sync_conf");
        assertEquals("on", f.JniGetParam("welvilin.sync_conf"));
        assertEquals(f.JniGetParam("mudrun.jwt"), PreferenceManager.getDefaultSharedPreferences(app()).getString(".sync_conf_jwt", null));
        // The protocol and MTU changes each set their engine param first and then show their own
        // toast.
        tap(f, "pref_connect_proto");
        pickInDialog("TCP");
        assertEquals("TCP", f.JniGetParam("welvilin.protomethod"));
        assertTrue(toast(R.string.protomethod_changed));
        typeMtu(f, "1200");
        assertEquals("1200", f.JniGetParam("welvilin.mtu"));
        assertTrue(toast(R.string.mtu_changed));

        // The row fires an https VIEW intent aimed at the admin page, which the browser registered
        // above can handle.
        tap(f, "other_settings");
        Intent browser = nextIntent(1000);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://vpnportal.example/admin/user/modify", browser.getDataString());

        // Leaving the screen saves the conf; an emptied engine gets it back when the screen opens again.
        c.pause().stop().destroy();
        String conf = PreferenceManager.getDefaultSharedPreferences(app()).getString(".conf", "");
        assertTrue(conf, conf.contains("\"welvilin.protomethod\":\"TCP\""));
        new Main().JniRemoveCachedFiles();
        // The screen is reopened from the still signed-in main, and its widgets must show the
        // restored values too: checkboxes, the list value and the MTU text.
        PreferencesFragment again = settings(openSettings(main));
        assertEquals("off", again.JniGetParam("welvilin.fullvpn_mode"));
        assertEquals("com.example.mail", again.JniGetParam("welvilin.per_app"));
        assertEquals("1200", again.JniGetParam("welvilin.mtu"));
        assertTrue(checked(again, "pref_mode_perapp") && !checked(again, "pref_mode_fullvpn"));
        // Reverse and packet dump were turned off above and must still be off after the restore.
        assertFalse(checked(again, "pref_mode_perapp_reverse") || checked(again, "pref_mode_packetdump"));
        assertTrue(checked(again, "pref_sync_conf"));
        assertEquals("TCP", ((ListPreference) again.findPreference("pref_connect_proto")).getValue());
        assertEquals("1200", ((EditTextPreference) again.findPreference("pref_mtu")).getText());
    }

    @Test
    public void packetDumpUploadSendsTheDumpAndShowsItsTopic() {
        ActivityController<Preferences> c = openSettings(logIn("tester", "tester-pass", false).get());
        PreferencesFragment f = settings(c);
        // With nothing dumped yet, the upload refuses with the packetdump_upload_nosize toast.
        tap(f, "pref_mode_packetdump_upload");
        assertTrue(toast(R.string.packetdump_upload_nosize));

        // Two taps bring the mode back to on, since the first test showed that one tap from the
        // default turns it off.
        tap(f, "pref_mode_packetdump");
        tap(f, "pref_mode_packetdump");
        assertEquals("on", f.JniGetParam("welvilin.packetdump_mode"));
        WelvilinService tunnel = Robolectric.buildService(WelvilinService.class).get();
        byte[] packet = new byte[60];
        packet[0] = 0x45;
        for (int i = 0; i < 20; i++) tunnel.JniMudTXOutput(packet, packet.length); // the engine dumps what passes
        // Twenty packets of 60 bytes make 1200 bytes of data, enough on their own to push the pcap
        // past the 1024 checked next.
        File dump = new File(app().getFilesDir(), "var/welvilin.pcap");
        assertTrue(dump.length() >= 1024);
        tap(f, "pref_mode_packetdump_upload");
        // While dumping is still on the upload is refused; only after the mode is turned off does
        // the input dialog appear.
        assertTrue(toast(R.string.packetdump_upload_turnoff));

        tap(f, "pref_mode_packetdump");
        tap(f, "pref_mode_packetdump_upload");
        assertTrue(Host.waitUntil(() -> dialog() != null && dialog().findViewById(R.id.packetdump_upload_input) != null, 5000));
        ((EditText) dialog().findViewById(R.id.packetdump_upload_input)).setText("video stalls");
        ok();
        assertTrue(Host.waitUntil(() -> message().contains("/topics/"), 10000));
        // The newest report on the stub server carries the kind, the user, the typed message and a
        // dumpfile field exactly as long as the pcap on disk.
        ApiServer.Report report = api.reports.get(api.reports.size() - 1);
        assertEquals("packet_dump", report.kind);
        assertEquals("tester", report.fields.get("username"));
        assertEquals("video stalls", report.fields.get("msg"));
        assertEquals(dump.length(), report.fields.get("dumpfile").length());
        // The dialog's message links to the forum topic numbered with the report's id.
        assertTrue(message(), message().contains("https://vpnportal.example/forums/4/topics/" + report.id));

        tap(f, "pref_mode_packetdump_upload"); // the user leaves while the upload runs: no crash at its end
        assertTrue(Host.waitUntil(() -> dialog().findViewById(R.id.packetdump_upload_input) != null, 5000));
        // A one-element array lets the handler lambda record a throwable from any thread; the
        // previous default handler comes back in finally.
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        try {
            // OK and the teardown both run while this thread holds the stub server's monitor, so
            // the upload is started and the activity destroyed inside that block.
            synchronized (api) {
                ok();
                c.pause().stop().destroy();
            }
            // Waits up to 3 s for any crash; the assertion fails only if one was caught, and its
            // message then shows the throwable.
            Host.waitUntil(() -> crash[0] != null, 3000);
            assertNull(String.valueOf(crash[0]), crash[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(was);
        }
    }

    @Test
    public void anMtuOutOfRangeAndAnEmptyAppListAreReset() {
        install("com.example.mail", "Mail", true);
        PreferencesFragment f = settings(openSettings(logIn("tester", "tester-pass", false).get()));
        // 1451 and 575 are out of range and abc is not a number; each one must show the wrong-MTU
        // toast and put 1350 back in both the widget and the engine.
        for (String wrong : new String[] {"1451", "575", "abc"}) {
            // Toasts are cleared each round so that showedToast can only match the toast raised by
            // this input.
            ShadowToast.reset();
            typeMtu(f, wrong);
            assertTrue(ShadowToast.showedToast(app().getString(R.string.pref_mtu_wrong)));
            assertEquals("1350", ((EditTextPreference) f.findPreference("pref_mtu")).getText());
            assertEquals("1350", f.JniGetParam("welvilin.mtu"));
        }

        tap(f, "pref_mode_perapp");
        assertTrue(Host.waitUntil(() -> f.findPreference("pref_mode_perapp_list").isEnabled(), 5000));
        for (int i = 0; i < 2; i++) { // pick Mail, then unpick it
            tap(f, "pref_mode_perapp_list");
            pickInDialog("Mail");
            ok();
        }
        // Emptying the app list falls back to full VPN: the engine param, both checkboxes and the
        // list's enabled state all revert.
        assertEquals("on", f.JniGetParam("welvilin.fullvpn_mode"));
        assertTrue(checked(f, "pref_mode_fullvpn") && !checked(f, "pref_mode_perapp"));
        assertFalse(f.findPreference("pref_mode_perapp_list").isEnabled());
    }
}
