/*
 * Tests the two-hop and multipath overviews: picking each hop from a node list, and picking one of
 * the recommended paths. The app fetches these paths in the background and shows them with RTT
 * stats. overview sets the second node to sid 12, which is JP Tokyo 1, and turns the mode on
 * through the engine before opening the overview. recommended waits for the fetch and opens the
 * path list. The engine's fullvpn_sid_* params show which sids each pick set.
 */
package net.welvilin.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.util.function.Supplier;

import net.welvilin.vpn.api.WelvilinAPIResp;
import net.welvilin.vpn.stubs.Host;
import net.welvilin.vpn.ui.main.Main;
import net.welvilin.vpn.ui.staticnodes.StaticNodesAdvanced;
import net.welvilin.vpn.ui.staticnodes.StaticNodesMultiPath;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The two-hop and multipath screens and their recommended paths, fetched in the background. */
public class NodePathsTest extends NodesTestBase {

    /** Signed in, JP Tokyo 1 picked and the mode on; the mode's overview, opened from the server row. */
    Activity overview(Main main, String mode) {
        set("welvilin.fullvpn_sid", "12");
        set(mode, "on");
        // With the mode param on, the server row opens that mode's overview instead of the plain
        // node list.
        return open(main, ROW_SERVER);
    }

    /** The recommended paths, once the background thread has fetched them for sid 12. */
    Activity recommended(Activity overview, Supplier<WelvilinAPIResp> response) {
        // path_sids are "->"-separated sids. A first path ending in "->12->1" shows the fetch was
        // made for sid 12.
        assertTrue(Host.waitUntil(() -> response.get() != null && response.get().pathes[0].path_sids.endsWith("->12->1"), 15000));
        shadowOf(overview).clickMenuItem(R.id.recommended_path);
        Activity paths = Host.next(3000);
        // Each row gives a route ending at JP Tokyo 1 and its RTT average and stddev.
        for (String r : rows(paths)) assertTrue(r, r.matches("You -> .+ -> JP Tokyo 1 -> Internet \nRTT avg: [\\d.]+ ms, stddev: [\\d.]+ ms"));
        return paths;
    }

    @Test
    public void twoHopPicksFirstAndSecondOrARecommendedPath() {
        Main main = signIn("tester", "tester-pass");
        Activity overview = overview(main, "welvilin.advanced_node_mode");
        assertTrue(overview instanceof StaticNodesAdvanced);
        // With no sids picked, each hop reads "Not found".
        assertEquals("[First node \nNot found, Second node \nNot found]", rows(overview).toString());
        tapNode(open(overview, 0), "KR Seoul 1", 1);
        assertEquals("Node changed.", ShadowToast.getTextOfLatestToast());
        tapNode(open(overview, 1), "JP Tokyo 1", 1);
        // KR Seoul 1 is sid 11 and JP Tokyo 1 is sid 12.
        assertEquals("11 12", engine("welvilin.fullvpn_sid_advanced_first") + " " + engine("welvilin.fullvpn_sid_advanced_second"));
        assertEquals("[First node \nKR Seoul 1, Second node \nJP Tokyo 1]", rows(overview).toString());
        assertEquals("Two-hop nodes\nKR Seoul 1 → JP Tokyo 1", row(main, ROW_SERVER));

        Activity paths = recommended(overview, app::getAdvancedNodeModeResponse);
        // Element 1 of the second path's sids is its relay, the node the pick makes first.
        String[] second = app.getAdvancedNodeModeResponse().pathes[1].path_sids.split("->");
        click(list(paths), 1);
        assertTrue(paths.isFinishing());
        // Picking path 1 sets its relay as the first hop and keeps 12 as the second.
        assertEquals(second[1] + " 12", engine("welvilin.fullvpn_sid_advanced_first") + " " + engine("welvilin.fullvpn_sid_advanced_second"));

        // a path that is not four hops sets nothing
        WelvilinAPIResp resp = app.getAdvancedNodeModeResponse();
        String kept = resp.pathes[0].path_sids;
        // Only three hops, so picking this path must leave both sids as they were. The shared
        // response is edited in place and restored in finally.
        resp.pathes[0].path_sids = "0->12->1";
        try {
            paths = recommended(overview, () -> resp);
            click(list(paths), 0);
            assertTrue(paths.isFinishing());
            assertEquals(second[1] + " 12", engine("welvilin.fullvpn_sid_advanced_first") + " " + engine("welvilin.fullvpn_sid_advanced_second"));
        } finally {
            resp.pathes[0].path_sids = kept;
        }
    }

    @Test
    public void multipathPicksAutoAndASecondOrARecommendedPath() {
        Main main = signIn("tester", "tester-pass");
        Activity overview = overview(main, "welvilin.multipath_mode");
        assertTrue(overview instanceof StaticNodesMultiPath);
        Activity first = open(overview, 0);
        assertEquals("Auto Selection", names(first).get(0));
        app.setMultiPathOverrideSelectedSids(1, 12); // left by a connection whose first node was JP Tokyo 1
        tapNode(first, "Auto Selection", 1);
        // Picking Auto Selection clears the override that would hold sid 12 as a multipath sid.
        assertNotEquals(12, app.getMultiPathSids()[1]); // the change clears it
        tapNode(open(overview, 1), "KR Seoul 1", 1);
        // Auto Selection is stored as sid 0.
        assertEquals("0 11", engine("welvilin.fullvpn_sid_multipath_first") + " " + engine("welvilin.fullvpn_sid_multipath_second"));
        assertEquals("[First node \nAuto selection, Second node \nKR Seoul 1]", rows(overview).toString());
        assertEquals("Multipath nodes\nAuto selection → KR Seoul 1", row(main, ROW_SERVER));

        // the automatic first hops: the relays of the two best paths to the server
        Activity paths = recommended(overview, app::getMultiPathModeResponse);
        // After the picks the automatic sids are fetched again, calling /sp/calc for this user and
        // server 12.
        assertTrue(Host.waitUntil(app::isMultiPathSidsReady, 5000)); // fetched again after the picks
        // The lock is held while streaming the recorded calls.
        synchronized (api.requests) {
            assertTrue(api.requests.stream().anyMatch(c -> c.path.equals("/sp/calc") && c.query.contains("uid=1001") && c.query.endsWith("sidto=12")));
        }
        WelvilinAPIResp resp = app.getMultiPathModeResponse();
        // The automatic first hops are the relays, element 1, of the two best paths. For example,
        // "0->7->12->1" gives 7.
        int[] auto = {Integer.parseInt(resp.pathes[0].path_sids.split("->")[1]), Integer.parseInt(resp.pathes[1].path_sids.split("->")[1])};
        assertArrayEquals(auto, app.getMultiPathSids());

        click(list(paths), 0);
        assertTrue(paths.isFinishing());
        // Picking path 0 stores its relay as the first hop.
        assertEquals(auto[0] + " 12", engine("welvilin.fullvpn_sid_multipath_first") + " " + engine("welvilin.fullvpn_sid_multipath_second"));
    }
}
