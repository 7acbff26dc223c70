/*
 * Tests Main's second tab, which lists notifications. A sign-up welcome has no link, so tapping it
 * opens nothing. A problem report's notice links to its forum topic and offers to open it in a
 * browser. With no notifications, the empty text shows. The tab title carries the count, and the
 * list reloads on resume.
 */
package net.welvilin.vpn;

import static net.welvilin.vpn.LaunchAndSignInTest.app;
import static net.welvilin.vpn.LaunchAndSignInTest.logIn;
import static net.welvilin.vpn.LaunchAndSignInTest.nextIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;


import net.welvilin.vpn.api.WelvilinAPI;
import net.welvilin.vpn.stubs.Host;
import net.welvilin.vpn.ui.main.Main;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Main's second tab lists the notifications; one with a link offers to open it. */
public class NotificationsTest extends AppTestBase {

    /**
     * Taps the second tab, pauses 200 ms, checks that the pager moved to page 1 and returns the
     * notifications fragment's list.
     */
    static ListView openTab(Main main) {
        ViewGroup tabs = main.findViewById(R.id.sliding_tabs);
        tabs.getChildAt(1).performClick();
        Host.waitUntil(() -> false, 200);
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        return ((ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_notification_fragment)).getListView();
    }

    static String tabTitle(Main main) {
        // The title reads "Notifications" alone, or with the count in parentheses when there are
        // notifications.
        return ((TextView) ((ViewGroup) main.findViewById(R.id.sliding_tabs)).getChildAt(1)).getText().toString();
    }

    @Test
    public void theTabListsSignInAndProblemReportNotificationsAndOpensALink() throws Exception {
        // A new account on the stub server, whose sign-up creates the welcome notification.
        new WelvilinAPI(app()).signup("noted", "noted-pass", "noted@service.example");
        ActivityController<Main> screen = logIn("noted", "noted-pass", false);
        Main main = screen.get();
        assertEquals("Notifications (1)", tabTitle(main));
        ListView list = openTab(main);
        assertEquals(1, list.getAdapter().getCount());
        String welcome = (String) list.getAdapter().getItem(0);
        assertTrue(welcome, welcome.endsWith(" [INFO] Welcome, noted. Your account was created."));
        int dialogs = ShadowDialog.getShownDialogs().size();
        // The tap passes no view; a notification without a link shows no dialog.
        list.performItemClick(null, 0, 0);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size()); // no link in it

        int before = api.reports.size();
        ((NavigationView) main.findViewById(R.id.main_nav_view)).getMenu().performIdentifierAction(R.id.main_drawer_menu_problem_report, 0);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.pref_pr_reason)).setText("slow");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The report's notification joins the welcome, making more than one.
        assertTrue(Host.waitUntil(() -> ((MainApplication) app()).getWelvilinNotificationsCount() > 1, 15000));
        screen.pause().resume(); // the tab lists them on resume
        list = openTab(main);
        assertEquals("Notifications (2)", tabTitle(main));
        String url = "https://vpnservice-forum.example/forums/3/topics/" + api.reports.get(before).id;
        // The report's notice is second in the list.
        assertTrue((String) list.getAdapter().getItem(1), ((String) list.getAdapter().getItem(1)).contains(url + " link."));
        list.performItemClick(null, 1, 1);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        // The offer dialog ends its message with the URL on its own line.
        assertTrue(((TextView) offer.findViewById(android.R.id.message)).getText().toString().endsWith("\n" + url));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent browser = nextIntent(1000);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Accepting opens the link with ACTION_VIEW.
        assertEquals(url, browser.getDataString());
    }

    @Test
    public void noNotificationsShowTheEmptyText() {
        Main main = logIn("tester", "tester-pass", false).get();
        assertEquals("Notifications", tabTitle(main));
        ListView list = openTab(main);
        assertEquals(0, list.getAdapter().getCount());
        View empty = list.getEmptyView();
        // With no items, the list's empty view is shown with the no-items string.
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(main.getString(R.string.main_notification_no_items), ((TextView) empty).getText().toString());
    }
}
