/*
 * Checks every choice on the node mode screen: its toast, the screen closing, the three engine
 * mode flags, and Main's node mode and server rows. It then picks two-hop nodes, switches back to
 * Basic, and picks a node from the server list, which must leave the mode at Basic.
 */
package net.welvilin.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import net.welvilin.vpn.ui.main.Main;
import net.welvilin.vpn.ui.node_mode.NodeMode;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The node mode screen, opened from Main's node mode row. */
public class NodeModeTest extends NodesTestBase {

    @Test
    public void eachModeSetsItsEngineParamsAndTheStatusRowsReadIt() {
        Main main = signIn("tester", "tester-pass");
        assertEquals("Node mode\nBasic", row(main, ROW_NODE_MODE));
        // The server row's label and content follow the mode; two-hop and multipath show both
        // hops.
        String[][] modes = { // toast, multipath, simplefec, advanced, node mode row, server row
                {"SimpleFEC mode is on.", "off", "on", "off", "SimpleFEC", "Server\nNot selected"},
                {"Two-hop mode is on.", "off", "off", "on", "Two-hop", "Two-hop nodes\nNot selected → Not selected"},
                {"Multipath mode is on.", "on", "off", "off", "Multipath", "Multipath nodes\nAuto selection → Not selected"},
                {"Basic mode is on.", "off", "off", "off", "Basic", "Server\nNot selected"}};
        // List positions of the modes above: Basic 0, SimpleFEC 1, Two-hop 2, Multipath 3. Basic
        // is tried last, so the loop ends in Basic mode.
        int[] positions = {1, 2, 3, 0};
        for (int i = 0; i < modes.length; i++) {
            Activity nodeMode = open(main, ROW_NODE_MODE);
            assertTrue(nodeMode instanceof NodeMode);
            click(list(nodeMode), positions[i]);
            String[] m = modes[i];
            assertEquals(m[0], ShadowToast.getTextOfLatestToast());
            assertTrue(nodeMode.isFinishing());
            // The three flags are joined, so SimpleFEC must read "offonoff". The toast text labels
            // a failure.
            assertEquals(m[0], m[1] + m[2] + m[3], engine("welvilin.multipath_mode") + engine("welvilin.simplefec_mode") + engine("welvilin.advanced_node_mode"));
            assertEquals("Node mode\n" + m[4], row(main, ROW_NODE_MODE));
            assertEquals(m[5], row(main, ROW_SERVER));
        }

        // two-hop nodes picked (each pick saves the conf), then Basic: a node list that opens keeps Basic
        click(list(open(main, ROW_NODE_MODE)), 2);
        assertEquals("Node mode\nTwo-hop", row(main, ROW_NODE_MODE));
        Activity twoHop = open(main, ROW_SERVER);
        // Menu item 1 of a node's context menu is "Pick this node".
        tapNode(open(twoHop, 0), "KR Seoul 1", 1);
        tapNode(open(twoHop, 1), "JP Tokyo 1", 1);
        twoHop.finish();
        click(list(open(main, ROW_NODE_MODE)), 0);
        assertEquals("Node mode\nBasic", row(main, ROW_NODE_MODE));
        // Opened from Basic, the server row leads to the single-node list, and picking there
        // leaves advanced_node_mode off.
        tapNode(open(main, ROW_SERVER), "SG Singapore Free", 1);
        assertEquals("off", engine("welvilin.advanced_node_mode"));
        assertEquals("Node mode\nBasic", row(main, ROW_NODE_MODE));
        assertEquals("Server\nSG Singapore Free", row(main, ROW_SERVER));
    }
}
