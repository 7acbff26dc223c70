/*
 * Base for the node screen tests. It signs in through the Login screen, then finds the ListViews
 * in activities and dialogs, reads their rows as text and taps them. click reaches rows through
 * getChildAt, which only sees laid-out children, so the tall screen qualifier lets every row be
 * laid out. Engine params are read and set through the JNI methods of a bare Main.
 */
package net.welvilin.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.welvilin.vpn.stubs.Host;
import net.welvilin.vpn.ui.login.Login;
import net.welvilin.vpn.ui.main.Main;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Signed in on Main, then the node screens its status rows open; every row fits the screen. */
@Config(qualifiers = "w411dp-h1200dp")
public abstract class NodesTestBase extends AppTestBase {
    /**
     * Positions of rows in Main's status list.
     */
    static final int ROW_SERVER = 2, ROW_NODE_MODE = 3;

    final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

    @Before
    public void freshRtt() {
        // Resets the RTT data before each test so ping results from one test don't carry into the
        // next.
        app.resetPing();
    }

    Main signIn(String user, String pass) {
        Activity login = Host.open(new Intent(app, Login.class));
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(pass);
        login.findViewById(R.id.login).performClick();
        Main main = (Main) Host.next(20000);
        // The first user and nodes sync has finished once the epoch is above zero.
        assertTrue(Host.waitUntil(() -> main.getUserAndNodesSyncEpoch() > 0, 20000));
        return main;
    }

    /**
     * A new, unattached Main serves only as a handle for the JNI calls.
     */
    static String engine(String key) { return new Main().JniGetParam(key); }

    static void set(String key, String value) { new Main().JniSetParam(key, value); }

    /**
     * Depth-first search for the first shown ListView, so hidden lists, such as another tab's, are
     * skipped; null if there is none.
     */
    static ListView list(View v) {
        if (v instanceof ListView && v.isShown()) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = list(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    static ListView list(Activity a) { return list(a.getWindow().getDecorView()); }

    /** The text of each row, as the list shows it. */
    static List<String> rows(ListView l) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            rows.add(text(l.getAdapter().getView(i, null, l)));
        return rows;
    }

    /** The row's text, or its menu item's. */
    static String text(View v) {
        String t = null;
        // Takes the first text found depth-first among the children.
        for (int i = 0; t == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) t = text(((ViewGroup) v).getChildAt(i));
        // A TextView returns its own text, except the status list's icon view, whose text is
        // skipped.
        return v instanceof TextView && v.getId() != R.id.main_status_list_icon ? ((TextView) v).getText().toString() : t;
    }

    static List<String> rows(Activity a) { return rows(list(a)); }

    /** The first line of each row. */
    static List<String> names(Activity a) {
        List<String> names = new ArrayList<>();
        // For example, "Second node \nJP Tokyo 1" gives "Second node".
        for (String r : rows(a)) names.add(r.split("\n")[0].trim());
        return names;
    }

    static void click(ListView l, int position) {
        // The wait's result is ignored; if the row never appears, getChildAt gives null. The child
        // index is the adapter position less the first visible position.
        Host.waitUntil(() -> l.getChildCount() > position, 2000);
        l.performItemClick(l.getChildAt(position - l.getFirstVisiblePosition()), position, position);
    }

    /** Taps the row at position; the activity that starts. */
    static Activity open(Activity a, int position) {
        click(list(a), position);
        // Returns the next activity started, awaited for up to 3 s.
        return Host.next(3000);
    }

    /** Taps the node's row in a node list and the item of the context menu that opens. */
    static void tapNode(Activity a, String location, int menuItem) {
        // Reset so that the latest dialog is the context menu this tap opens.
        ShadowDialog.reset();
        click(list(a), names(a).indexOf(location));
        ListView menu = list(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Both menu entries are checked so that menuItem 1 means "Pick this node".
        assertEquals("[Show status, Pick this node]", rows(menu).toString());
        click(menu, menuItem);
    }

    /** Main's status row, as shown after its refresh. */
    static String row(Main main, int position) {
        // A fixed 1.2 s pause so the row shows the refreshed status.
        Host.waitUntil(() -> false, 1200);
        return rows(main).get(position);
    }
}
