/*
 * Shows a list of VPN status rows (credits, data plan, server, node mode, VPN mode, traffic and,
 * when packet dump is on, a dump row) and acts on taps on them. Settings come from native JNI
 * parameters, and user, node and sync data come from the hosting Main activity. A background
 * thread checks every second and rebuilds the adapter on the UI thread when lifecycle callbacks
 * have set the refresh flag or when Main's sync epoch has changed. The adapter's getView matches
 * each row by its title and hands it to a setter that writes HTML text and a check or cross icon.
 * Taps are routed by row position to other activities, and several of them are refused while
 * WelvilinService is running.
 */
package net.welvilin.vpn.ui.main;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import net.welvilin.vpn.MainApplication;
import net.welvilin.vpn.WelvilinService;
import net.welvilin.vpn.R;
import net.welvilin.vpn.api.WelvilinAPIResp;
import net.welvilin.vpn.credits.CreditActivity;
import net.welvilin.vpn.main.MainFirewallBypass;
import net.welvilin.vpn.main.MainLogger;
import net.welvilin.vpn.ui.node_mode.NodeMode;
import net.welvilin.vpn.ui.per_apps.PerApps;
import net.welvilin.vpn.ui.staticnodes.StaticNodesAdvanced;
import net.welvilin.vpn.ui.staticnodes.StaticNodesMultiPath;
import net.welvilin.vpn.ui.staticnodes.basic.StaticNodes;

/**
 * List fragment that must be hosted by Main, because nearly every method casts getActivity() to
 * Main to read user info, static nodes and the result receiver.
 */
public class MainStatusFragment extends ListFragment {
    /**
     * Set only in onDestroy; the refresh loop breaks as soon as it sees it set.
     */
    private boolean mDestroying = false;
    /**
     * Set true in onStart and onResume and false in onPause, so the list is rebuilt every second
     * only while the fragment is in the foreground.
     */
    private boolean mNeedStatusRefresh = false;
    private MainFirewallBypass mFirewallBypass = MainFirewallBypass.getInstance();
    private MainStatusPopupAdapter mMainStatusPopupAdapter;
    private Thread mStatusRefreshThread;
    /**
     * Last sync epoch the refresh loop acted on. Starting at 0 means the first non-zero epoch
     * reported by Main triggers a rebuild.
     */
    private long mUserAndNodesSyncEpoch = 0;
    private MainLogger mLogger = MainLogger.getInstance();

    /**
     * These positions must follow the order in which setStatusItems adds rows; reordering that
     * list without updating them sends taps to the wrong handler.
     */
    private final int WELVILIN_MAIN_STATUS_POS_CREDITS = 0;
    private final int WELVILIN_MAIN_STATUS_POS_DATA_PLAN = 1;
    private final int WELVILIN_MAIN_STATUS_POS_STATICNODES = 2;
    private final int WELVILIN_MAIN_STATUS_POS_NODE_MODE = 3;
    private final int WELVILIN_MAIN_STATUS_POS_VPN_MODE = 4;

    // Loads the native library when the class is initialized.
    static {
        System.loadLibrary("welvilin_android");
    }

    /**
     * Returns a parameter value as a string, or null; callers treat "on" or "true" as enabled and
     * "off" or "false" as disabled.
     */
    public native String JniGetParam(String key);
    public native int JniGetFullVPNSid();
    public native String JniSetParam(String key, String value);
    public native int JniCheckSpeedCapHit();

    /**
     * Any other value, including null, counts as not running.
     */
    private boolean isPacketDumpRunning()
    {
        String mode = JniGetParam("welvilin.packetdump_mode");
        if (mode != null && (mode.equals("on") || mode.equals("true")))
            return true;
        else
            return false;
    }

    private void setStatusItems ()
    {
        // The refresh thread can post this after the fragment has been detached, so it does
        // nothing unless an activity is attached and the fragment is added.
        if (getActivity() == null || !isAdded())
            return;

        ArrayList<String> list = new ArrayList<String>();
        list.add(getString(R.string.main_status_credits));
        list.add(getString(R.string.main_status_dataplan));
        list.add(getString(R.string.main_status_servername));
        list.add(getString(R.string.main_status_nodemode));
        list.add(getString(R.string.main_status_vpnmode));
        list.add(getString(R.string.main_status_traffic));
        // Added last, so this row sits at position 6 when present; it and the traffic row at 5
        // have no click handler.
        if (isPacketDumpRunning())
            list.add(getString(R.string.pref_packetdump));
        // A new adapter is built on each rebuild, so getView recomputes every row from current
        // data.
        mMainStatusPopupAdapter = new MainStatusPopupAdapter(list);
        setListAdapter(mMainStatusPopupAdapter);
    }

    /**
     * Returns 0 when the activity is gone or is not a Main, because the null dereference or the
     * failed cast is caught.
     */
    private long getUserAndNodesSyncEpoch() {
        long ret = 0;
        try {
            ret = ((Main) getActivity()).getUserAndNodesSyncEpoch();
        } catch (Exception e) {
            ret = 0;
        }
        return ret;
    }

    /**
     * Polling loop for the refresh thread. Any exception, including the interrupt from onDestroy
     * waking the sleep, is swallowed, and the loop comes back to the mDestroying check and exits
     * there.
     */
    private Runnable mStatusRefreshRunnable = () -> {
        while (true) {
            try {
                if (!mDestroying) {
                    long nodesSyncEpoch;
                    nodesSyncEpoch = getUserAndNodesSyncEpoch();
                    // Rebuilds when a lifecycle refresh is pending or when Main reports a new sync
                    // epoch, for example after user and node data are fetched again.
                    if (mNeedStatusRefresh || mUserAndNodesSyncEpoch != nodesSyncEpoch) {
                        // If the fragment is detached, getActivity() returns null and the
                        // resulting exception is caught by the surrounding try.
                        getActivity().runOnUiThread(() -> {
                            setStatusItems();
                        });
                        // Recorded only after the rebuild has been posted, so an epoch change is
                        // acted on once.
                        mUserAndNodesSyncEpoch = nodesSyncEpoch;
                    }
                } else {
                    break;
                }
                // Fixes the polling interval at one second; interrupt() cuts the sleep short
                // during teardown.
                Thread.sleep(1000);
            } catch (Exception e) {
            }
        }
    };

    /**
     * Offers once to open the data-plan page when the account is a v4 user with no voucher, that
     * is, with no data-plan subscription.
     */
    private void checkDataPlanSub() {
        WelvilinAPIResp resp = ((Main)getActivity()).getUserInfo();
        // The caller has no catch, so a reply without a user returns here too.
        if (resp == null || resp.user == null)
            return;
        // The prompt appears only when v4_user is exactly 1 and no voucher object is present.
        if (resp.user.v4_user == 1 && resp.user.voucher == null) {
            // Main keeps the flag, so the alert is suppressed for as long as that activity keeps
            // it, and not just for this fragment.
            if (!((Main)getActivity()).getNoDataPlanSubAlert()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                    Intent visitDataPlan = new Intent(Intent.ACTION_VIEW, Uri.parse(mFirewallBypass.U("https://vpn.example/admin/user/dataplan/modify")));
                    try {
                        startActivity(visitDataPlan);
                    } catch (Exception e) {
                        mLogger.e("MUDEXP_00264: Failed to open URL.", e);
                        Toast.makeText(getActivity(), getString(R.string.failed_to_open_url),
                                Toast.LENGTH_LONG).show();
                    }
                    dialog.dismiss();
                });
                builder.setNegativeButton(getString(R.string.no), null);
                AlertDialog dialog = builder.create();
                dialog.setTitle(getString(R.string.dataplan_novoucher_title));
                dialog.setMessage(getString(R.string.dataplan_novoucher_msg));
                // Right after the dialog is shown, Main's flag is set so later calls skip it;
                // visitDataPlanPage sets the same flag.
                dialog.show();
                ((Main) getActivity()).setNoDataPlanSubAlert();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Rows are built first so the list has content before the optional alert and before the
        // polling thread starts.
        setStatusItems();
        checkDataPlanSub();
        // A new thread is started each time this callback runs; it stops only through mDestroying
        // in onDestroy.
        mStatusRefreshThread = new Thread(mStatusRefreshRunnable);
        mStatusRefreshThread.start();
    }

    @Override
    public void onStart() {
        super.onStart();

        mNeedStatusRefresh = true;
    }

    @Override
    public void onPause() {
        super.onPause();

        mNeedStatusRefresh = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        mNeedStatusRefresh = true;
    }

    @Override
    public void onDestroy() {
        // The flag must be set before the interrupt: the interrupted sleep throws, the exception
        // is swallowed, and the loop has to see true on its next check so that it exits.
        mDestroying = true;
        if (mStatusRefreshThread != null)
            mStatusRefreshThread.interrupt();

        super.onDestroy();
    }

    /**
     * Compares fully qualified class names against the running services. On newer Android versions
     * getRunningServices reports only the caller's own services, which covers this app's
     * WelvilinService.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adapter over the row titles. super.getView fills text1 with the plain title, which getView
     * then uses as the key for choosing the setter that overwrites it.
     */
    class MainStatusPopupAdapter extends ArrayAdapter<String> {

        MainStatusPopupAdapter(ArrayList<String> titles) {
            // Each row uses the main_status_list layout, with the title in android.R.id.text1 and
            // the icon in main_status_list_icon.
            super(getActivity(), R.layout.main_status_list, android.R.id.text1, titles);
        }

        /**
         * Builds the data-plan subtitle. The text is the pay-per-traffic label unless the user is
         * a v4 user, and plan details are added only for a voucher whose expiry is not negative.
         */
        private void setDataPlan(TextView tv, TextView icon) {
            String ret = getString(R.string.main_status_data_plan_ppt);
            WelvilinAPIResp resp = ((Main)getActivity()).getUserInfo();
            // With no user info the row keeps its plain title and the cross that getView set.
            if (resp == null)
                return;
            boolean checkTrue = false;
            // Any non-zero v4_user switches the text to the subscription label, even without a
            // voucher.
            if (resp.user != null && resp.user.v4_user != 0) {
                ret = getString(R.string.main_status_data_plan_subscribe);
                // The check icon depends only on this branch: it needs a voucher with
                // expire_insecs of 0 or more.
                if (resp.user.voucher != null && resp.user.voucher.expire_insecs >= 0) {
                    checkTrue = true;
                    String string_plantype;
                    string_plantype = getString(R.string.main_status_data_plan_subscribe_plantype) +
                                ": ";
                    // plan_type values 1 to 4 map to fixed labels; any other value shows Unknown.
                    if (resp.user.voucher.plan_type == 1)
                        ret += ", " + string_plantype + "4-1";
                    else if (resp.user.voucher.plan_type == 2)
                        ret += ", " + string_plantype + "8-2";
                    else if (resp.user.voucher.plan_type == 3)
                        ret += ", " + string_plantype + "16-4";
                    else if (resp.user.voucher.plan_type == 4)
                        ret += ", " + string_plantype + "32-8";
                    else
                        ret += ", " + string_plantype + "Unknown";
                    ret += ", " + getString(R.string.main_status_data_plan_expire) + ": ";
                    // Whole days by integer division: 172800 s gives "2 d", and 86399 s gives "0
                    // d".
                    ret += String.valueOf(resp.user.voucher.expire_insecs / 86400) + " d";
                }
                // A positive return from the native speed-cap check appends the speed-cap notice,
                // and this happens for v4 users with or without a voucher.
                if (JniCheckSpeedCapHit() > 0) {
                    ret += ", " + getString(R.string.main_status_speedcap_hit);
                }
            }
            tv.setText(Html.fromHtml(getString(R.string.main_status_dataplan)
                    + "<br /><small>" + ret + "</small>", Html.FROM_HTML_MODE_LEGACY));
            if (checkTrue) {
                icon.setText("{fa-check}");
                icon.setTextColor(getResources().getColor(R.color.main_status_check));
            } else {
                icon.setText("{fa-times}");
                icon.setTextColor(getResources().getColor(R.color.main_status_times));
            }
        }

        /**
         * Example with si false: 1536 gives unit 1024 and exp 1, so the prefix is "Ki" and the
         * result is "1.5 KiB". Any value below the unit, including the -1 sentinel, returns early,
         * such as "-1 B".
         */
        private String humanReadableByteCount(long bytes, boolean si) {
            int unit = si ? 1000 : 1024;
            if (bytes < unit) return bytes + " B";
            // The floor of the logarithm in base unit picks the largest power that fits. With
            // binary units, 1048576 bytes gives exp 2 and "1.0 MiB".
            int exp = (int) (Math.log(bytes) / Math.log(unit));
            // exp - 1 indexes the prefix string, so exp 1 is k or K and exp 6 is E; the binary
            // form adds "i".
            String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
            return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
        }

        /**
         * Shows the application's RX and TX byte counters. The icon is always the check, even when
         * a counter is -1 because it was unavailable.
         */
        private void setTrafficUsage(TextView tv, TextView icon) {
            String ret;
            long input = getTrafficInputBytes();
            long output = getTrafficOutputBytes();

            ret = "RX " + humanReadableByteCount(input, false);
            ret += " / TX " + humanReadableByteCount(output, false);

            tv.setText(Html.fromHtml(getString(R.string.main_status_traffic)
                    + "<br /><small>" + ret + "</small>", Html.FROM_HTML_MODE_LEGACY));
            icon.setText("{fa-check}");
            icon.setTextColor(getResources().getColor(R.color.main_status_check));
        }

        /**
         * Builds the credits subtitle from the balance and, for users who are not v4 and not on a
         * PBE server, an estimated traffic cost.
         */
        private void setWelvilinCredits(TextView tv, TextView icon) {
            double credits = 0;
            String currency = "USD";

            WelvilinAPIResp resp = ((Main) getActivity()).getUserInfo();
            if (resp == null)
                return;
            // A zero pay_credits leaves the defaults, 0 and "USD", and then the server's currency
            // is not used in the balance part.
            if (resp.user != null && resp.user.pay_credits != 0) {
                credits = resp.user.pay_credits;
                currency = resp.user.pay_currency;
            }
            double estimated_cost = -1;
            // estimated_cost stays at the -1 sentinel unless this branch runs, and that sentinel
            // hides the usage part below.
            if (resp.user != null && resp.user.v4_user == 0 && !isPBEServer()) {
                long input = getTrafficInputBytes();
                long output = getTrafficOutputBytes();
                // 270 per GiB in double arithmetic, so 2 GiB total gives 540 and 4 MiB about
                // 1.05, before the exchange rate applies. Two -1 counters give about 0.
                estimated_cost = ((output + input) * 270) / (1024.0 * 1024 * 1024);
                // Converts the base figure with the user's rate: 540 at a rate of 0.9 becomes 486.
                estimated_cost *= resp.user.pay_exchange_rateto;
            }

            // "#.##" drops trailing zeros and rounds to two places: 12.5 prints "12.5", 3.456
            // prints "3.46" and 0 prints "0".
            DecimalFormat df = new DecimalFormat("#.##");
            String str = getString(R.string.main_status_credits);
            str += "<br />" + "<small>" + getString(R.string.balance) + ": ";
            str += df.format(credits);
            str += " " + currency;
            // The usage text uses pay_currency even when the balance fell back to "USD".
            if (estimated_cost != -1) {
                str += ", " + getString(R.string.main_status_credits_usage) + ": " +
                        String.format("%.2f", estimated_cost) + " " + resp.user.pay_currency;
            }
            str += "</small>";
            tv.setText(Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY));
            // Only a positive balance earns the check; zero or a negative balance shows the
            // credit-card icon.
            if (credits > 0) {
                icon.setText("{fa-check}");
                icon.setTextColor(getResources().getColor(R.color.main_status_check));
            } else {
                icon.setText("{fa-credit-card}");
                icon.setTextColor(getResources().getColor(R.color.main_status_times));
            }
        }

        /**
         * True when the location of the current full-VPN sid contains "PBE". An unmatched sid
         * leaves the not-selected text, which is then searched instead.
         */
        private boolean isPBEServer() {
            boolean onFlag = false;
            WelvilinAPIResp staticnodes = ((Main) getActivity()).getStaticNodes();
            String ret = getString(R.string.not_selected);
            int sid = JniGetFullVPNSid();
            if (staticnodes != null) {
                // Assumes the staticnodes array is present whenever the response is; the first
                // entry whose sid matches wins.
                for (int i = 0; i < staticnodes.staticnodes.length; i++) {
                    if (staticnodes.staticnodes[i].sid == sid) {
                        ret = staticnodes.staticnodes[i].location;
                        break;
                    }
                }
            }
            if (ret.indexOf("PBE") != -1)
                onFlag = true;
            return onFlag;
        }

        /**
         * Looks up a node's location by sid with a linear scan and returns the not-selected text
         * when there is no node data or no match.
         */
        private String getLocationBySID(int sid) {
            String ret = getString(R.string.not_selected);
            WelvilinAPIResp staticnodes = ((Main) getActivity()).getStaticNodes();
            if (staticnodes != null) {
                for (int i = 0; i < staticnodes.staticnodes.length; i++) {
                    if (staticnodes.staticnodes[i].sid == sid) {
                        ret = staticnodes.staticnodes[i].location;
                        break;
                    }
                }
            }
            return ret;
        }

        /**
         * Picks the title and location text by node mode. Advanced is checked before multipath,
         * which means advanced wins if both are on; either mode shows two hops joined by an HTML
         * arrow.
         */
        private void setServerName(TextView tv, TextView icon) {
            String location;
            String paramAdvanced = JniGetParam("welvilin.advanced_node_mode");
            String paramMultipath = JniGetParam("welvilin.multipath_mode");
            String title;

            if (paramAdvanced != null && (paramAdvanced.equals("on") || paramAdvanced.equals("true"))) {
                title = getString(R.string.staticnodes_advanced_node);
                String sid1 = JniGetParam("welvilin.fullvpn_sid_advanced_first");
                String sid2 = JniGetParam("welvilin.fullvpn_sid_advanced_second");
                // Integer.parseInt needs both sid parameters to hold decimal integers and throws
                // on null or on other text.
                String location1 = getLocationBySID(Integer.parseInt(sid1));
                String location2 = getLocationBySID(Integer.parseInt(sid2));
                location = location1 + " &rarr; " + location2;
            } else if (paramMultipath != null && (paramMultipath.equals("on") || paramMultipath.equals("true"))) {
                title = getString(R.string.staticnodes_multipath);
                String sid1 = JniGetParam("welvilin.fullvpn_sid_multipath_first");
                String sid2 = JniGetParam("welvilin.fullvpn_sid_multipath_second");
                String location1 = getLocationBySID(Integer.parseInt(sid1));
                String location2 = getLocationBySID(Integer.parseInt(sid2));
                // An unmatched first hop in multipath is shown as automatic selection and not as
                // not-selected.
                if (location1.equals(getString(R.string.not_selected)))
                    location = getString(R.string.auto_selection) + " &rarr; " + location2;
                else
                    location = location1 + " &rarr; " + location2;
            } else {
                title = getString(R.string.main_status_servername);
                int sid = JniGetFullVPNSid();
                location = getLocationBySID(sid);
            }
            tv.setText(Html.fromHtml(title + "<br /><small>" + location + "</small>",
                    Html.FROM_HTML_MODE_LEGACY));
            // The cross appears only when the whole location text equals the not-selected string.
            if (location.equals(getString(R.string.not_selected))) {
                icon.setText("{fa-times}");
                icon.setTextColor(getResources().getColor(R.color.main_status_times));
            } else {
                icon.setText("{fa-check}");
                icon.setTextColor(getResources().getColor(R.color.main_status_check));
            }
        }

        /**
         * Returns the installed label for a package, or the literal "Unknown" when the package
         * manager does not know the name.
         */
        private String getAppLabel(String packageName) {
            PackageManager pm = getActivity().getPackageManager();
            ApplicationInfo ai;
            try {
                ai = pm.getApplicationInfo(packageName, 0);
            } catch (final PackageManager.NameNotFoundException e) {
                ai = null;
            }
            return (String) (ai != null ? pm.getApplicationLabel(ai) : "Unknown");
        }

        /**
         * Precedence here is multipath, then advanced, then simple FEC, then basic; the icon is
         * always the check.
         */
        private void setServerMode(TextView tv, TextView icon) {
            String curMode = null;
            String paramAdvanced = JniGetParam("welvilin.advanced_node_mode");
            String paramMultiPath = JniGetParam("welvilin.multipath_mode");
            String simplefecMode = JniGetParam("welvilin.simplefec_mode");

            if (paramMultiPath != null && (paramMultiPath.equals("on") || paramMultiPath.equals("true"))) {
                curMode = getString(R.string.main_status_nodemode_multipath);
            } else if (paramAdvanced != null && (paramAdvanced.equals("on") || paramAdvanced.equals("true"))) {
                curMode = getString(R.string.main_status_nodemode_advanced_mode);
            } else if (simplefecMode != null && (simplefecMode.equals("on") || simplefecMode.equals("true"))) {
                curMode = getString(R.string.main_status_nodemode_simplefec);
            } else {
                curMode = getString(R.string.main_status_nodemode_basic);
            }
            tv.setText(Html.fromHtml(getString(R.string.main_status_nodemode) + "<br /><small>" +
                    curMode + "</small>", Html.FROM_HTML_MODE_LEGACY));
            icon.setText("{fa-check}");
            icon.setTextColor(getResources().getColor(R.color.main_status_check));
        }

        /**
         * Describes full or per-app VPN mode. Per-app handling starts only when fullvpn_mode is
         * exactly "off" or "false", and null or any other value shows full VPN mode.
         */
        private void setVPNMode(TextView tv, TextView icon) {
            String curMode = null;
            boolean noPerApps = false;

            String fullVPNMode = JniGetParam("welvilin.fullvpn_mode");
            if (fullVPNMode != null && (fullVPNMode.equals("off") || fullVPNMode.equals("false"))) {
                String perApp = JniGetParam("welvilin.per_app");
                // A missing per_app list shows an error text but keeps the check icon, because
                // noPerApps stays false.
                if (perApp == null) {
                    curMode = getString(R.string.per_app_vpn_mode_error);
                    noPerApps = false;
                } else {
                    List<String> cleanList = new ArrayList<String>();
                    // Splitting an empty string yields one empty name; it is not a known package,
                    // so it counts 0.
                    String[] perAppArray = perApp.split(",");
                    int count = 0;
                    // Keeps only the names that resolve to an installed app. For example "a,b"
                    // with b uninstalled gives count 1 and the clean list "a".
                    for (int i = 0; i < perAppArray.length; i++) {
                        if (getAppLabel(perAppArray[i]) != "Unknown") {
                            count++;
                            cleanList.add(perAppArray[i]);
                        }
                    }
                    // The filtered list is written back through JniSetParam, so packages no longer
                    // installed drop out of the stored setting.
                    String cleanString = String.join(",", cleanList);
                    if (perApp != cleanString)
                        JniSetParam("welvilin.per_app", cleanString);
                    String perAppReverse = JniGetParam("welvilin.per_app_reverse");
                    // Only "off" or "false" means normal per-app mode; null or any other value is
                    // shown as reverse mode.
                    if (perAppReverse != null && (perAppReverse.equals("off") || perAppReverse.equals("false"))) {
                        curMode = getString(R.string.per_app_vpn_mode);
                    } else {
                        curMode = getString(R.string.per_app_vpn_reverse_mode);
                    }
                    curMode += ". " + count + " " + getString(R.string.per_app_vpn_mode_count);
                    // A per-app list with no installed apps turns the icon into a cross.
                    noPerApps = count == 0;
                }
            } else {
                curMode = "Full VPN mode";
            }

            tv.setText(Html.fromHtml(getString(R.string.main_status_vpnmode) + "<br /><small>" +
                    curMode + "</small>", Html.FROM_HTML_MODE_LEGACY));
            if (noPerApps) {
                icon.setText("{fa-times}");
                icon.setTextColor(getResources().getColor(R.color.main_status_times));
            } else {
                icon.setText("{fa-check}");
                icon.setTextColor(getResources().getColor(R.color.main_status_check));
            }
        }

        /**
         * Reports whether packet dump is on and how large the capture file under the files
         * directory's var folder is. Nothing is set when there is no activity.
         */
        private void setPacketDump(TextView tv, TextView icon) {
            String curMode = getString(R.string.not_selected);
            String pcapSize = getString(R.string.unknown);
            long pcapByteSize;

            Activity activity = getActivity();
            if (activity != null) {
                File filesDir = activity.getApplicationContext().getFilesDir();
                try {
                    // File.length returns 0 for a missing file, so a dump that has not started
                    // shows "0 B" and not the unknown text.
                    pcapByteSize = new File(filesDir.getAbsolutePath() +
                            "/var/welvilin.pcap").length();
                    pcapSize = humanReadableByteCount(pcapByteSize, false);
                } catch (Exception e) {
                }

                String fullVPNMode = JniGetParam("welvilin.packetdump_mode");
                // The row is added only while the dump mode is on, but if it is turned off before
                // the next rebuild this shows not-selected with a cross.
                if (fullVPNMode != null && (fullVPNMode.equals("on") || fullVPNMode.equals("true"))) {
                    curMode = getString(R.string.enabled);
                    curMode += ". " + getString(R.string.main_status_packetdump_size) +
                            ": " + pcapSize;
                }
                tv.setText(Html.fromHtml(getString(R.string.pref_packetdump) + "<br /><small>" +
                        curMode + "</small>", Html.FROM_HTML_MODE_LEGACY));
                if (curMode.equals(getString(R.string.not_selected))) {
                    icon.setText("{fa-times}");
                    icon.setTextColor(getResources().getColor(R.color.main_status_times));
                } else {
                    icon.setText("{fa-check}");
                    icon.setTextColor(getResources().getColor(R.color.main_status_check));
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base adapter writes the row's title into text1 even on recycled views, which is
            // what makes the title match below reliable.
            View optionView = super.getView(position, convertView, parent);

            TextView tv = (TextView)optionView.findViewById(android.R.id.text1);
            TextView icon = (TextView)optionView.findViewById(R.id.main_status_list_icon);
            // Cross is the default, for setters that return early, such as setDataPlan and
            // setWelvilinCredits with no user info.
            icon.setText("{fa-times}");

            // Dispatch needs each row title string to be distinct; two rows with the same text
            // would both go to every matching setter.
            CharSequence text = tv.getText();
            if (text.equals(getString(R.string.main_status_credits))) {
                setWelvilinCredits(tv, icon);
            }
            if (text.equals(getString(R.string.main_status_dataplan))) {
                setDataPlan(tv, icon);
            }
            if (text.equals(getString(R.string.main_status_servername))) {
                setServerName(tv, icon);
            }
            if (text.equals(getString(R.string.main_status_nodemode))) {
                setServerMode(tv, icon);
            }
            if (text.equals(getString(R.string.main_status_traffic))) {
                setTrafficUsage(tv, icon);
            }
            if (text.equals(getString(R.string.main_status_vpnmode))) {
                setVPNMode(tv, icon);
            }
            if (text.equals(getString(R.string.pref_packetdump))) {
                setPacketDump(tv, icon);
            }
            return optionView;
        }

    }

    /**
     * Same prompt as the one in checkDataPlanSub, but with different title and message resources.
     * It runs on each tap and also sets Main's flag, so the automatic alert will not show after
     * it.
     */
    private void visitDataPlanPage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
            Intent visitDataPlan = new Intent(Intent.ACTION_VIEW, Uri.parse(mFirewallBypass.U("https://vpn.example/admin/user/dataplan/modify")));
            try {
                startActivity(visitDataPlan);
            } catch (Exception e) {
                mLogger.e("MUDEXP_00265: Failed to open URL.", e);
                Toast.makeText(getActivity(), getString(R.string.failed_to_open_url),
                        Toast.LENGTH_LONG).show();
            }
            dialog.dismiss();
        });
        builder.setNegativeButton(getString(R.string.no), null);
        AlertDialog dialog = builder.create();
        dialog.setTitle(getString(R.string.main_status_fragment_dataplan_title));
        dialog.setMessage(getString(R.string.main_status_fragment_dataplan_msg));
        dialog.show();
        ((Main) getActivity()).setNoDataPlanSubAlert();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Credits opens CreditActivity only when user info exists, the VPN service is stopped and
        // the account is not an alias. Each refusal shows a toast and returns.
        if (position == WELVILIN_MAIN_STATUS_POS_CREDITS) {
            Main m = ((Main) getActivity());
            WelvilinAPIResp resp = m.getUserInfo();
            if (resp == null || resp.user == null)
                return;
            if (isMyServiceRunning(WelvilinService.class)) {
                Toast.makeText(m, getString(R.string.credits_disconnect),
                        Toast.LENGTH_LONG).show();
                return;
            }
            // Any positive alias_uid marks an alias account, and top-ups are refused for it.
            if (resp.user.alias_uid > 0) {
                Toast.makeText(m, getString(R.string.credits_alias_account),
                        Toast.LENGTH_LONG).show();
                return;
            }

            // Extras are keyed by the app's package name; the activity receives Main's result
            // receiver and the current username.
            Intent credits = new Intent(m, CreditActivity.class)
                    .putExtra(m.getPackageName() + ".RESULT_RECEIVER",
                            m.mConnectResultReceiver)
                    .putExtra(m.getPackageName() + ".USERNAME",
                            m.getUsername());
            startActivity(credits);
        }

        if (position == WELVILIN_MAIN_STATUS_POS_DATA_PLAN) {
            visitDataPlanPage();
        }

        // Node selection is blocked while connected. Otherwise the editor follows the same
        // precedence as setServerName: advanced, then multipath, then basic.
        if (position == WELVILIN_MAIN_STATUS_POS_STATICNODES) {
            if (isMyServiceRunning(WelvilinService.class)) {
                Toast.makeText(getActivity(), getString(R.string.pref_disconnect),
                        Toast.LENGTH_LONG).show();
                return;
            }
            Main m = ((Main) getActivity());
            String paramAdvanced = JniGetParam("welvilin.advanced_node_mode");
            String paramMultiPath = JniGetParam("welvilin.multipath_mode");
            if (paramAdvanced != null && (paramAdvanced.equals("on") || paramAdvanced.equals("true"))) {
                startActivity(new Intent(m, StaticNodesAdvanced.class));
            } else if (paramMultiPath != null && (paramMultiPath.equals("on") || paramMultiPath.equals("true"))) {
                startActivity(new Intent(m, StaticNodesMultiPath.class));
            } else {
                startActivity(new Intent(m, StaticNodes.class));
            }
        }

        // Changing node mode is also blocked while WelvilinService runs; NodeMode gets Main's
        // result receiver so it can report back.
        if (position == WELVILIN_MAIN_STATUS_POS_NODE_MODE) {
            if (isMyServiceRunning(WelvilinService.class)) {
                Toast.makeText(getActivity(), getString(R.string.pref_disconnect),
                        Toast.LENGTH_LONG).show();
                return;
            }
            Main m = ((Main) getActivity());
            startActivity(new Intent(m, NodeMode.class)
                    .putExtra(m.getPackageName() + ".RESULT_RECEIVER",
                            m.getConnectResultReceiver()));
        }

        // Nothing happens while fullvpn_mode is "on" or "true". Otherwise PerApps opens only if a
        // per_app value exists, even an empty one.
        if (position == WELVILIN_MAIN_STATUS_POS_VPN_MODE) {
            Main m = ((Main) getActivity());
            String fullVpn = JniGetParam("welvilin.fullvpn_mode");
            if (fullVpn != null && (fullVpn.equals("on") || fullVpn.equals("true")))
                return;
            if (JniGetParam("welvilin.per_app") != null)
                startActivity(new Intent(m, PerApps.class)
                        .putExtra(m.getPackageName() + ".RESULT_RECEIVER",
                            m.getConnectResultReceiver()));
        }
    }

    /**
     * Returns -1 when the counter cannot be read, for example with no activity or an application
     * of another class; callers format -1 as-is.
     */
    public long getTrafficOutputBytes() {
        long ret = -1;
        try {
            MainApplication mainApplication = ((MainApplication) getActivity().getApplication());
            if (mainApplication != null)
                ret = mainApplication.getTrafficOutputBytes();
        } catch (Exception e) {
            Log.w("Welvilin", "MUDEXP_00237: Exception: " + e.toString());
        }
        return ret;
    }

    /**
     * Same pattern as getTrafficOutputBytes for received bytes, returning -1 and logging a warning
     * when the counter cannot be read.
     */
    public long getTrafficInputBytes() {
        long ret = -1;
        try {
            MainApplication mainApplication = ((MainApplication) getActivity().getApplication());
            if (mainApplication != null)
                ret = mainApplication.getTrafficInputBytes();
        } catch (Exception e) {
            Log.w("Welvilin", "MUDEXP_00238: Exception: " + e.toString());
        }
        return ret;
    }
}
