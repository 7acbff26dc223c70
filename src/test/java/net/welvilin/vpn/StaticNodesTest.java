/*
 * Tests the basic static node list opened from Main's server row and the RTT rounds behind it,
 * using the sign-in, row, name and tap helpers of NodesTestBase. Picking a node writes its sid to
 * the engine and the saved conf and renames the server row. A node that needs credits is refused
 * for an account without them. The filter sheet narrows and orders the list, and its choices carry
 * over to a newly opened list. The RTT test starts its own node server so the rounds measure real
 * times, then checks the uploads to the stub API, a manual sync and a reset.
 */
package net.welvilin.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.welvilin.vpn.api.WelvilinAPI;
import net.welvilin.vpn.main.MainRttCheck;
import net.welvilin.vpn.stubs.ApiServer;
import net.welvilin.vpn.stubs.Host;
import net.welvilin.vpn.stubs.VpnServer;
import net.welvilin.vpn.ui.main.Main;
import net.welvilin.vpn.ui.staticnodes.basic.StaticNodeStatus;
import net.welvilin.vpn.ui.staticnodes.basic.StaticNodes;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The basic node list and the RTT rounds. */
public class StaticNodesTest extends NodesTestBase {

    Activity nodeList(Main main) {
        // Opens the activity behind Main's server row and fails unless it is the basic list.
        Activity nodes = open(main, ROW_SERVER);
        assertTrue(nodes instanceof StaticNodes);
        return nodes;
    }

    @Test
    public void aPickedNodeIsTheEnginesNodeAndShowsInTheServerRow() {
        Main main = signIn("tester", "tester-pass");
        assertEquals("Server\nNot selected", row(main, ROW_SERVER));
        Activity nodes = nodeList(main);
        // The default order is by name; the server's own order, seen in the ping sort below, puts
        // KR Seoul 1 first.
        assertEquals(Arrays.asList("DE Frankfurt 1", "JP Tokyo 1", "KR Seoul 1", "KR Seoul PBE", "SG Singapore Free", "US Los Angeles 1"), names(nodes));

        // Action 0 of a node opens a status page whose WebView loads the server-status URL ending
        // in its sid, 11; action 1 below selects the node.
        tapNode(nodes, "KR Seoul 1", 0);
        Activity status = Host.next(3000);
        assertTrue(status instanceof StaticNodeStatus);
        assertEquals("https://vpn-provider.example/admin/serverstatus/11",
                shadowOf((WebView) status.findViewById(R.id.webview)).getLastLoadedUrl());

        tapNode(nodes, "KR Seoul 1", 1);
        assertEquals("11", engine("welvilin.fullvpn_sid"));
        assertEquals("Node changed.", ShadowToast.getTextOfLatestToast());
        assertTrue(nodes.isFinishing());
        // The pick is saved as well: the stored .conf JSON holds the sid as a number, not a
        // string.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString(".conf", "").contains("\"welvilin.fullvpn_sid\":11"));
        assertEquals("Server\nKR Seoul 1", row(main, ROW_SERVER));
    }

    @Test
    public void aCommercialNodeNeedsCreditsAFreeOneDoesNot() throws Exception {
        // A fresh account is registered through the API client; it is expected to have no credits.
        new WelvilinAPI(app).signup("nocredits", "nocredits-pass", "nocredits@mail.example");
        Activity nodes = nodeList(signIn("nocredits", "nocredits-pass"));
        tapNode(nodes, "KR Seoul 1", 1);
        assertEquals(nodes.getString(R.string.pref_nodes_nocredits), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // The refusal leaves the engine without a sid and keeps the list open.
        assertNull(engine("welvilin.fullvpn_sid"));
        assertFalse(nodes.isFinishing());

        // A free node is accepted for the same account and sets sid 15.
        tapNode(nodes, "SG Singapore Free", 1);
        assertEquals("15", engine("welvilin.fullvpn_sid"));
        assertTrue(nodes.isFinishing());
    }

    @Test
    public void theFilterSheetNarrowsByTextSortsByNameOrPingAndKeepsItsChoices() {
        Main main = signIn("tester", "tester-pass"); // no VPN server: the rounds measure nothing, every RTT is 0
        Activity nodes = nodeList(main);
        shadowOf(nodes).clickMenuItem(R.id.filtering);
        Host.waitUntil(() -> false, 300);
        // The sheet is a dialog, so its widgets are reached through its window's decor view.
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        EditText text = sheet.findViewById(R.id.staticnodes_ad_sorting_name);
        CompoundButton byName = sheet.findViewById(R.id.staticnodes_ad_sorting_byname),
                caseSensitive = sheet.findViewById(R.id.staticnodes_ad_sorting_byname_case),
                byPing = sheet.findViewById(R.id.staticnodes_ad_sorting_byping);

        // Filtering runs on each text change and ignores case by default, so seoul matches both
        // Seoul nodes.
        text.setText("seoul");
        assertEquals(Arrays.asList("KR Seoul 1", "KR Seoul PBE"), names(nodes));
        caseSensitive.setChecked(true);
        // With case sensitivity on, the lowercase text matches nothing.
        assertEquals(Arrays.asList(), names(nodes));
        text.setText("Seoul");
        assertEquals(Arrays.asList("KR Seoul 1", "KR Seoul PBE"), names(nodes));

        // by ping, tied RTTs keep the server's order; name sorting and the case switch go off
        text.setText("1");
        // With the text 1, the four names containing that digit remain.
        byPing.setChecked(true);
        assertFalse(byName.isChecked());
        // The case switch is only disabled; it keeps its checked state, which the reopened sheet
        // shows below.
        assertFalse(caseSensitive.isEnabled());
        List<String> byRtt = Arrays.asList("KR Seoul 1", "JP Tokyo 1", "US Los Angeles 1", "DE Frankfurt 1");
        assertEquals(byRtt, names(nodes));
        byName.setChecked(true);
        assertFalse(byPing.isChecked());
        assertEquals(Arrays.asList("DE Frankfurt 1", "JP Tokyo 1", "KR Seoul 1", "US Los Angeles 1"), names(nodes));
        byPing.setChecked(true);

        // A newly opened list starts with the text 1 and the ping order already applied, and its
        // sheet shows the same choices.
        Host.waitUntil(() -> false, 200);
        Activity again = nodeList(main);
        assertEquals(byRtt, names(again));
        shadowOf(again).clickMenuItem(R.id.filtering);
        Host.waitUntil(() -> false, 300);
        sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("1", ((EditText) sheet.findViewById(R.id.staticnodes_ad_sorting_name)).getText().toString());
        assertTrue(((CompoundButton) sheet.findViewById(R.id.staticnodes_ad_sorting_byping)).isChecked());
        assertTrue(((CompoundButton) sheet.findViewById(R.id.staticnodes_ad_sorting_byname_case)).isChecked());
    }

    static JsonObject lastRttUpload(int count) {
        List<ApiServer.Call> ups;
        // The recorded calls are copied while holding the list's monitor, then filtered down to
        // rtt_update posts.
        synchronized (api.requests) { ups = api.requests.stream().filter(c -> c.path.equals("/api/user/rtt_update")).toList(); }
        // Yields null until at least count uploads exist; otherwise the first element of the
        // latest upload's JSON array.
        return ups.size() < count ? null : JsonParser.parseString(ups.get(ups.size() - 1).body).getAsJsonArray().get(0).getAsJsonObject();
    }

    @Test
    public void rttRoundsShowInTheRowsSyncUploadsThemAndResetClearsThem() throws Exception {
        VpnServer vpn = new VpnServer();
        vpn.start(VpnServer.NODES);
        try {
            Activity nodes = nodeList(signIn("tester", "tester-pass"));
            // three rounds, each uploaded; sid 11 is first in the upload
            assertTrue(Host.waitUntil(() -> lastRttUpload(3) != null, 20000));
            MainRttCheck rtt = MainRttCheck.getInstance(app);
            // With a live server, sid 11 gets a positive average, and every row gains an RTT line
            // under its name.
            assertTrue(rtt.JniGetRTTAvg(11) > 0);
            assertTrue(rows(nodes).toString(), rows(nodes).stream().allMatch(r -> r.matches("(?s).+\nRTT avg \\d+ ms, stddev \\d+ ms")));
            shadowOf(nodes).clickMenuItem(R.id.setting);
            Host.waitUntil(() -> false, 300);
            View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            // The settings sheet shows 3 as the round count.
            assertEquals("3", ((TextView) sheet.findViewById(R.id.staticnodes_setting_rtt_check_cycle)).getText().toString());

            // With the calls cleared, no upload arriving on its own within 3.5 s means the next
            // one must come from the sync button.
            api.requests.clear();
            assertFalse(Host.waitUntil(() -> lastRttUpload(1) != null, 3500));
            sheet.findViewById(R.id.staticnodes_setting_rtt_sync).performClick();
            assertEquals(nodes.getString(R.string.staticnodes_setting_rtt_sync_clicked), ShadowToast.getTextOfLatestToast());
            assertTrue(Host.waitUntil(() -> lastRttUpload(1) != null, 5000));
            JsonObject up = lastRttUpload(1);
            // The synced entry for sid 11 has rttcnt 3, and its average and stddev appear as JSON
            // numbers with two decimals, compared against the engine's values formatted with
            // Locale.US so the separator is a dot.
            assertEquals(11, up.get("sid").getAsInt());
            assertEquals(3, up.get("rttcnt").getAsInt());
            assertEquals(String.format(Locale.US, "%.2f", rtt.JniGetRTTAvg(11)), up.get("rttavg").toString());
            assertEquals(String.format(Locale.US, "%.2f", rtt.JniGetRTTStd(11)), up.get("rttstd").toString());

            vpn.stop(); // the next rounds measure nothing
            // Reset zeroes the averages at once, and the rows drop their RTT lines, leaving only
            // the names.
            sheet.findViewById(R.id.staticnodes_setting_rtt_reset).performClick();
            assertEquals(nodes.getString(R.string.staticnodes_setting_rtt_reset_clicked), ShadowToast.getTextOfLatestToast());
            assertEquals(0.0, rtt.JniGetRTTAvg(11), 0);
            assertEquals(names(nodes), rows(nodes));
        } finally {
            // Runs even when an assertion fails before the stop above, so the server never
            // outlives the test.
            vpn.stop();
        }
    }
}
