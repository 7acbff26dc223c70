/*
 * Tests the per-app screens end to end under Robolectric. A node server runs for the whole class,
 * and each test writes the engine's per-app params through a fresh Main before signing in. Tapping
 * Main's status row at position 4 opens the per-app list, and openFirstApp opens an app's detail
 * once its node name has loaded. The tests then pick destinations and recommended paths from the
 * detail's menu dialogs. They check engine params, the calls the stub API recorded, toasts and the
 * chart's drawn points, using helpers borrowed from LaunchAndSignInTest and SettingsTest.
 */
package net.welvilin.vpn;

import static net.welvilin.vpn.LaunchAndSignInTest.app;
import static net.welvilin.vpn.LaunchAndSignInTest.engine;
import static net.welvilin.vpn.LaunchAndSignInTest.lastCall;
import static net.welvilin.vpn.LaunchAndSignInTest.logIn;
import static net.welvilin.vpn.LaunchAndSignInTest.nextIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.github.mikephil.charting.charts.LineChart;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.lang.reflect.Field;

import net.welvilin.vpn.api.WelvilinAPIRespStaticNodes;
import net.welvilin.vpn.stubs.ApiServer;
import net.welvilin.vpn.stubs.Host;
import net.welvilin.vpn.stubs.VpnServer;
import net.welvilin.vpn.ui.main.Main;
import net.welvilin.vpn.ui.per_apps.PerApps;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

/** The per-app apps from Main's VPN mode row, an app's detail, its destination and paths. */
public class PerAppsTest extends AppTestBase {
    /**
     * Static so the class-level start and stop methods can reach it; both tests run against the
     * same started server.
     */
    static VpnServer nodes;

    @BeforeClass
    public static void startNodes() throws Exception {
        nodes = new VpnServer();
        nodes.start(VpnServer.NODES);
    }

    @AfterClass
    public static void stopNodes() {
        nodes.stop();
    }

    /** Taps a row of Main's status list; what the row showed. */
    static String tapStatusRow(Main main, int position) {
        // The row view is built straight from the adapter and not found on screen; the same view
        // is clicked and then read, so the text returned is the label of the row that was tapped.
        ListView rows = ((ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_status_fragment)).getListView();
        View row = rows.getAdapter().getView(position, null, rows);
        rows.performItemClick(row, position, position);
        return ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
    }

    /** The points the chart draws. */
    static int chartPoints(Activity item) {
        // The chart is drawn onto an offscreen 400x200 bitmap; the shadow canvas records circle
        // draws, and their count is taken as the number of points plotted.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
        ((LineChart) item.findViewById(R.id.perapps_item_chart)).draw(canvas);
        return ((ShadowLegacyCanvas) shadowOf(canvas)).getCirclePaintHistoryCount();
    }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /** Opens the first app of the per-app list; its detail once loaded. */
    static Activity openFirstApp(Activity perApps, String node) {
        ListView apps = perApps.findViewById(R.id.perapps_list);
        apps.performItemClick(apps.getAdapter().getView(0, null, apps), 0, 0);
        // Waits up to 5 s for the activity that the item click starts.
        Activity item = Host.next(5000);
        // The node name fills in after an asynchronous load; waiting up to 10 s for the expected
        // name proves the load finished before callers read any field.
        assertTrue(Host.waitUntil(() -> text(item, R.id.perapps_item_node_name).equals(node), 10000));
        // The condition never holds, so this only lets 300 ms pass for work still queued after the
        // load.
        Host.waitUntil(() -> false, 300);
        return item;
    }

    @Test
    public void anAppsDetailShowsItsNodeDestinationAndPathsAndAPathSetsTheNode() throws Exception {
        // Only Mail is installed, while the per-app param below also names com.example.gone, which
        // the row and the engine param then drop.
        SettingsTest.install("com.example.mail", "Mail", true);
        Main engine = new Main();
        // The params are written before sign-in so the signed-in Main starts with per-app mode,
        // the app list and sid 11 already set.
        engine.JniSetParam("welvilin.fullvpn_mode", "off");
        engine.JniSetParam("welvilin.per_app", "com.example.mail,com.example.gone");
        engine.JniSetParam("welvilin.fullvpn_sid", "11");
        Main main = logIn("tester", "tester-pass", false).get();
        // the row counts the installed ones and drops the other from the engine's list
        assertEquals("VPN mode\nPer-app reverse mode. 1 apps", tapStatusRow(main, 4));
        assertEquals("com.example.mail", engine("welvilin.per_app"));
        Activity perApps = Host.next(5000);
        assertTrue(perApps instanceof PerApps);
        ListView apps = perApps.findViewById(R.id.perapps_list);
        assertEquals(1, apps.getAdapter().getCount());
        assertEquals("Mail", ((TextView) apps.getAdapter().getView(0, null, apps).findViewById(R.id.perAppTitle)).getText().toString());

        // Sid 11 is the node shown as KR Seoul 1, and the detail's load sends it as the sid field
        // below.
        Activity item = openFirstApp(perApps, "KR Seoul 1");
        assertEquals("Mail", item.getTitle().toString());
        assertEquals("KR Seoul", text(item, R.id.perapps_item_destination_name));
        assertEquals(1, chartPoints(item)); // one node-to-destination sample so far
        // The item conf call carries the app's package id and the engine's current sid.
        assertEquals("com.example.mail", lastCall("/api/android/item/conf").fields.get("item_appid"));
        assertEquals("11", lastCall("/api/android/item/conf").fields.get("sid"));

        // Picking a destination posts its rid to the destination conf endpoint, where US Virginia
        // is expected as rid 2, and the ping text then shows that destination's average.
        shadowOf(item).clickMenuItem(R.id.perapps_item_topmenu_destinations);
        SettingsTest.pickInDialog("US Virginia");
        assertTrue(Host.waitUntil(() -> text(item, R.id.perapps_item_destination_name).equals("US Virginia"), 10000));
        Host.waitUntil(() -> false, 300);
        assertEquals("2", lastCall("/api/android/item/destination/conf").fields.get("rid"));
        assertTrue(text(item, R.id.perapps_item_ping), text(item, R.id.perapps_item_ping).contains("avg:112 ms"));
        assertEquals(2, chartPoints(item)); // the new destination's samples: the update's and the reload's

        // a destination the server has dropped since the load: its rejection shows and nothing reloads
        Field f = ApiServer.class.getDeclaredField("destinations");
        f.setAccessible(true);
        JsonElement dropped = ((JsonArray) f.get(api)).remove(2);
        try {
            shadowOf(item).clickMenuItem(R.id.perapps_item_topmenu_destinations);
            SettingsTest.pickInDialog("NL Amsterdam");
            assertTrue(Host.waitUntil(() -> "No such destination.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        } finally {
            ((JsonArray) f.get(api)).add(dropped);
        }
        assertEquals("US Virginia", text(item, R.id.perapps_item_destination_name));

        shadowOf(item).clickMenuItem(R.id.perapps_item_topmenu_recommended_pathes);
        // The dialog's first path is read before it is picked, and the detail's summary text must
        // begin with that same entry.
        String first = SettingsTest.dialog().getListView().getAdapter().getItem(0).toString();
        assertTrue(text(item, R.id.perapps_item_recommended_pathes).startsWith(first));
        SettingsTest.pickInDialog(first);
        // Picking a path replaces the engine's sid: it must differ from 11 and equal the sid of
        // the stored static node whose location matches the picked label.
        String sid = engine("welvilin.fullvpn_sid");
        assertNotEquals("11", sid);
        for (WelvilinAPIRespStaticNodes n : main.getStaticNodes().staticnodes) if (n.location.equals(first)) assertEquals(String.valueOf(n.sid), sid);
        assertEquals(item.getString(R.string.sid_changed), ShadowToast.getTextOfLatestToast());
        // The sid change shows its toast and closes the detail activity.
        assertTrue(item.isFinishing());
    }

    @Test
    public void fullVpnOpensNoAppListAndNoPickedNodeShowsUnknown() {
        SettingsTest.install("com.example.maps", "Maps", true);
        Main engine = new Main();
        // An app list is set, but full VPN mode is on, so tapping the mode row must start no
        // activity within 300 ms.
        engine.JniSetParam("welvilin.per_app", "com.example.maps");
        engine.JniSetParam("welvilin.fullvpn_mode", "on");
        Main main = logIn("tester", "tester-pass", false).get();
        tapStatusRow(main, 4);
        assertNull(nextIntent(300));

        // Switching the param off makes the next tap on the same row open the per-app list.
        engine.JniSetParam("welvilin.fullvpn_mode", "off");
        tapStatusRow(main, 4);
        // No fullvpn_sid was written in this test, so the detail shows Unknown as its node and
        // sends sid -1.
        Activity perApps = Host.next(5000), item = openFirstApp(perApps, "Unknown");
        assertEquals("-1", lastCall("/api/android/item/conf").fields.get("sid"));
        assertTrue(text(item, R.id.perapps_item_ping), text(item, R.id.perapps_item_ping).contains("avg:0 ms stddev: 0.00 ms"));
        assertEquals(0, chartPoints(item)); // the stand-in has no samples without a node

        // no stored node list: the recommended paths still open, by an unknown location
        PreferenceManager.getDefaultSharedPreferences(app()).edit().remove(".staticnodes").commit();
        item = openFirstApp(perApps, "Unknown");
        shadowOf(item).clickMenuItem(R.id.perapps_item_topmenu_recommended_pathes);
        assertEquals("Unknown", SettingsTest.dialog().getListView().getAdapter().getItem(0).toString());
    }
}
