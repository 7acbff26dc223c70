package net.welvilin.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.welvilin.vpn.stubs.Host;
import net.welvilin.vpn.stubs.ShadowVpnServiceBuilder;
import net.welvilin.vpn.stubs.VpnServer;
import net.welvilin.vpn.ui.login.Login;
import net.welvilin.vpn.ui.main.Main;
import net.welvilin.vpn.ui.pref.Preferences;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Main's connect button, the VPN consent, WelvilinService and its backends, disconnect. */
public class ConnectTest extends AppTestBase {
    static VpnServer vpn;

    @BeforeClass
    public static void startVpnServers() throws Exception {
        vpn = new VpnServer();
        vpn.start(VpnServer.NODES);
    }

    @AfterClass
    public static void stopVpnServers() {
        vpn.stop();
    }

    final Context app = RuntimeEnvironment.getApplication();
    final ComponentName serviceName = new ComponentName(app, WelvilinService.class);
    ServiceController<WelvilinService> service;
    Main main;
    Intent started;

    /** Each test ends with the service and its three threads gone, so none reads the next one's sockets. */
    @After
    public void serviceFullyStopped() {
        if (service != null && !shadowOf(service.get()).isStoppedBySelf()) service.destroy();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of());
        ShadowVpnServiceBuilder.reset();
        assertTrue(Host.waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(
                t -> t.getName().matches("Welvilin(Thread|IfaceToServerThread|ServerToIfaceThread)")), 10000));
    }

    void signIn() {
        Activity login = Host.open(new Intent(app, Login.class));
        ((EditText) login.findViewById(R.id.username)).setText("tester");
        ((EditText) login.findViewById(R.id.password)).setText("tester-pass");
        login.findViewById(R.id.login).performClick();
        main = (Main) Host.next(20000);
        while (shadowOf(main).getNextStartedActivityForResult() != null) ;
        ShadowVpnServiceBuilder.reset();
    }

    /** What the node screens do on a pick: the params into the engine, then the conf saved. */
    void pick(String... params) {
        for (int i = 0; i < params.length; i += 2) main.JniSetParam(params[i], params[i + 1]);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(".conf", main.JniReadConfFile()).commit();
    }

    /** Main's menu → settings; the change is made there, and leaving the screen saves the conf. */
    void settings(Consumer<PreferenceFragment> change) {
        shadowOf(main).clickMenuItem(R.id.preferences);
        ActivityController<Preferences> screen = Robolectric.buildActivity(Preferences.class,
                shadowOf(main).getNextStartedActivity()).setup();
        change.accept((PreferenceFragment) screen.get().getFragmentManager().findFragmentById(android.R.id.content));
        screen.pause().stop().destroy();
    }

    /** Main's node mode row → the node mode screen → the mode at that position. */
    void nodeMode(int position) {
        ((ListView) main.findViewById(android.R.id.list)).performItemClick(null, 3, 3);
        ((ListView) Host.next(5000).findViewById(R.id.nodemode_view)).performItemClick(null, position, position);
    }

    Button button() {
        return main.findViewById(R.id.connect);
    }

    String row(int position) {
        ListView rows = main.findViewById(android.R.id.list);
        Host.waitUntil(() -> rows.getAdapter().getCount() > position, 3000); // rows are rebuilt each second
        return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(android.R.id.text1)).getText().toString();
    }

    /**
     * Presses connect and answers the consent. Robolectric neither creates, starts nor binds a
     * service, so the system's part is played here in Android's order: Main's start request runs,
     * the service is created and started, then Main's binding connects with the service's binder.
     */
    void pressConnect(int consent) {
        ServiceController<WelvilinService> system = Robolectric.buildService(WelvilinService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(serviceName, system.get().onBind(null));
        button().performClick();
        Intent dialog = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(dialog, consent, null);
        if (consent != Activity.RESULT_OK) return;
        for (int i = 0; i < 100 && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null; i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        service = system.create();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = serviceName;
        running.foreground = shadowOf(service.get()).getLastForegroundNotification() != null;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        deliverStarts();
    }

    /** Hands the service the start commands Main sent (Robolectric lists a bind among them, with no extras). */
    void deliverStarts() {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (i.getExtras() != null) service.withIntent(started = i).startCommand(0, 1);
        Host.waitUntil(() -> true, 0);
    }

    void connect() {
        pressConnect(Activity.RESULT_OK);
        assertTrue(Host.waitUntil(() -> "Disconnect".contentEquals(button().getText()), 10000));
    }

    /** Disconnect: the service stops itself and, unbound, is destroyed; Main reads connect again. */
    void disconnect() {
        button().performClick();
        Host.waitUntil(() -> true, 0);
        deliverStarts();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertTrue(Host.waitUntil(() -> "Connect".contentEquals(button().getText()) && button().isEnabled(), 5000));
        serviceFullyStopped();
    }

    /** An ICMP echo request 10.7.0.2 → 8.8.8.8 written into the tunnel; the replies the app writes back. */
    int ping(int seq) throws Exception {
        DatagramSocket tun = ShadowVpnServiceBuilder.tunnel();
        byte[] p = new byte[36];
        p[0] = 0x45; p[3] = 36; p[8] = 64; p[9] = 1; p[12] = 10; p[13] = 7; p[15] = 2;
        p[16] = 8; p[17] = 8; p[18] = 8; p[19] = 8; p[20] = 8; p[27] = (byte) seq;
        tun.setSoTimeout(3000);
        tun.send(new DatagramPacket(p, p.length));
        int replies = 0;
        try {
            while (true) {
                byte[] r = new byte[2000];
                DatagramPacket d = new DatagramPacket(r, r.length);
                tun.receive(d);
                assertEquals(36, d.getLength());
                assertEquals("echo reply to 10.7.0.2, seq " + seq, "0 10 7 " + seq, r[20] + " " + r[16] + " " + r[17] + " " + r[27]);
                replies++;
                tun.setSoTimeout(1000);
            }
        } catch (SocketTimeoutException e) {
            return replies;
        }
    }

    @Test
    public void basicModeOverUdpTcpAndAutoConnectsCarriesTrafficAndDisconnects() throws Exception {
        signIn();
        pick("welvilin.fullvpn_sid", "12");
        // The last case: auto-detect moves on when UDP 10008 gives no answer.
        String[][] cases = {{"UDP", "udp/10008"}, {"TCP", "tcp/10008"}, {"AUTO", "udp/10008"}, {"AUTO", "udp/53"}};
        for (String[] c : cases) {
            if (c[1].equals("udp/53")) vpn.dropped.add("127.0.0.12:10008");
            settings(f -> ((ListPreference) f.findPreference("pref_connect_proto")).setValue(c[0]));
            vpn.events.clear();
            ShadowToast.reset();
            connect();
            assertTrue(ShadowToast.showedToast("Connected") && ShadowToast.showedToast("VPN started"));
            ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.lastEstablished();
            assertEquals(List.of("10.7.0.2/32"), tun.addresses);
            assertEquals(List.of("0.0.0.0/0"), tun.routes);
            assertEquals(List.of("10.7.0.1"), tun.dnsServers);
            assertEquals(1350, tun.getMtu());
            Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
            assertEquals("Welvilin VPN is running", shown.extras.getString(Notification.EXTRA_TEXT));
            assertTrue(row(5), row(5).endsWith("RX 0 B / TX 0 B"));

            assertEquals(c[0], 1, ping(1));
            assertEquals(List.of("echo 127.0.0.12 " + c[1]), vpn.events);
            assertTrue(row(5), row(5).endsWith("RX 37 B / TX 36 B"));
            assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString(app.getPackageName() + ".WELVILIN_SERVICE.PASSWORD", null));

            // Another start command while connected (e.g. the system's always-on start) keeps the tunnel up.
            service.withIntent(new Intent(started).setAction(null)).startCommand(0, 2);
            assertTrue(Host.waitUntil(() -> ShadowVpnServiceBuilder.lastEstablished() != tun, 10000));
            assertEquals(c[0], 1, ping(2));
            assertFalse(shadowOf(service.get()).isStoppedBySelf());

            disconnect();
            assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
            assertFalse(((MainApplication) app).isWelvilinServiceRunning());
            assertTrue(row(5), row(5).endsWith("RX 0 B / TX 0 B"));
        }
        vpn.dropped.clear();
    }

    @Test
    public void twoHopAndMultipathGoThroughTheRelayNodes() throws Exception {
        signIn();
        nodeMode(2);
        pick("welvilin.fullvpn_sid", "12", "welvilin.fullvpn_sid_advanced_first", "11", "welvilin.fullvpn_sid_advanced_second", "12");
        settings(f -> ((ListPreference) f.findPreference("pref_connect_proto")).setValue("TCP"));
        vpn.events.clear();
        connect();
        assertEquals(1, ping(1));
        assertEquals(List.of("relay 127.0.0.11 tcp/18085 -> 127.0.0.12:10008", "echo 127.0.0.12 tcp/10008"), vpn.events);
        disconnect();

        // Multipath: the main backend plus a relay over the first hop of each path sp/calc gave.
        nodeMode(3);
        pick("welvilin.fullvpn_sid_multipath_first", "13");
        MainApplication state = (MainApplication) app;
        assertTrue(Host.waitUntil(state::isMultiPathSidsReady, 10000));
        String[][] cases = {{"UDP", "udp/7879"}, {"TCP", "tcp/18085"}};
        for (String[] c : cases) {
            settings(f -> ((ListPreference) f.findPreference("pref_connect_proto")).setValue(c[0]));
            vpn.events.clear();
            connect();
            int[] sids = state.getMultiPathSids();
            assertEquals(13, sids[1]);
            assertEquals(c[0], 3, ping(1));
            String echo = "echo 127.0.0.12 " + c[0].toLowerCase() + "/10008";
            List<String> expected = Arrays.asList(echo, echo, echo,
                    "relay " + state.getPublicIPBySID(sids[0]) + " " + c[1] + " -> 127.0.0.12:10008",
                    "relay 127.0.0.13 " + c[1] + " -> 127.0.0.12:10008");
            List<String> events = new ArrayList<>(vpn.events);
            Collections.sort(events);
            Collections.sort(expected);
            assertEquals(expected, events);
            disconnect();
        }
    }

    @Test
    public void perAppAndReverseModesReachTheTunnelAndPacketDumpGrows() throws Exception {
        Set<String> apps = Set.of("org.example.mail", "org.example.browser");
        for (String name : apps) {
            PackageInfo installed = new PackageInfo();
            installed.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(installed);
        }
        signIn();
        pick("welvilin.fullvpn_sid", "12");
        // The reverse box reads checked until the user clears it, so picking apps gives reverse per-app first.
        settings(f -> ((MultiSelectListPreference) f.findPreference("pref_mode_perapp_list")).setValues(apps));
        connect();
        assertEquals(apps, new HashSet<>(ShadowVpnServiceBuilder.lastEstablished().disallowedApplications));
        assertTrue(ShadowVpnServiceBuilder.lastEstablished().allowedApplications.isEmpty());
        disconnect();

        // Reverse cleared: the apps are the only ones in the tunnel. Packet dump toggled on.
        settings(f -> {
            ((CheckBoxPreference) f.findPreference("pref_mode_perapp_reverse")).setChecked(false);
            ((CheckBoxPreference) f.findPreference("pref_mode_packetdump")).setChecked(false);
            ((CheckBoxPreference) f.findPreference("pref_mode_packetdump")).setChecked(true);
        });
        connect();
        assertEquals(apps, new HashSet<>(ShadowVpnServiceBuilder.lastEstablished().allowedApplications));
        assertTrue(ShadowVpnServiceBuilder.lastEstablished().disallowedApplications.isEmpty());
        File dump = new File(app.getFilesDir(), "var/welvilin.pcap");
        assertEquals(1, ping(1));
        long first = dump.length();
        assertEquals(1, ping(2));
        assertTrue(dump.length() + " after " + first, first > 0 && dump.length() == first + 2 * (16 + 36));
        assertTrue(row(6), row(6).endsWith("Enabled. Dump size: " + dump.length() + " B"));
        disconnect();
    }

    @Test
    public void noNodeDeclinedConsentAndARefusedEngineLoginAreShown() {
        signIn();
        button().performClick();
        assertEquals("Pick a node first.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        pick("welvilin.fullvpn_sid", "12");
        pressConnect(Activity.RESULT_CANCELED);
        assertEquals(app.getString(R.string.vpn_cancelled), ShadowToast.getTextOfLatestToast());
        assertTrue("Connect".contentEquals(button().getText()) && button().isEnabled());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // A node the engine's node list does not hold: its login fails with -11.
        pick("welvilin.fullvpn_sid", "99");
        pressConnect(Activity.RESULT_OK);
        assertTrue(Host.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Sign-in failed (No node picked)", shadowOf(shown).getMessage().toString());
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitUntil(() -> true, 0);
        deliverStarts();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertTrue(Host.waitUntil(() -> "Connect".contentEquals(button().getText()) && button().isEnabled(), 5000));
    }
}
