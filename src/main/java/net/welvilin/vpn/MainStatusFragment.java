/*
 * Shows a five-row status list for the VPN account and connection (balance, plan, server, tunnel
 * mode and traffic) and routes row taps to the matching screens or hints. Row titles are fixed
 * strings. The adapter's getView recognizes each row by its title and fills in live detail from
 * the host activity's cached user info and static node list, from native settings, and from the
 * application's traffic counters. A background thread rebuilds the adapter every three seconds
 * between start or resume and pause, which makes every row redraw with fresh values. The host
 * activity must be Main and its application MainApplication, since both are cast without checks.
 */
package net.welvilin.vpn;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import java.text.DecimalFormat;
import java.util.ArrayList;

import net.welvilin.vpn.credits.CreditActivity;
import net.welvilin.vpn.main.MainLogger;

public class MainStatusFragment extends ListFragment {

    static {System.loadLibrary("welvilin_android");}

    /**
     * Polling thread, started in onActivityCreated and interrupted in onDestroy.
     */
    private Thread mStatusRefreshThread;
    /**
     * Set once in onDestroy; the polling loop exits when it sees this.
     */
    private boolean mDestroying = false;
    /**
     * True while the fragment is started or resumed and false after onPause; the polling loop only
     * posts refreshes while it is true.
     */
    private boolean mStatusRefreshNeed = false;
    private MainStatusPopupAdapter mMainStatusPopupAdapter;

    /**
     * Builds a fresh adapter over the five titles and installs it, so the list redraws and each
     * row recomputes its detail. The title order fixes the positions that onListItemClick handles:
     * 0 credits, 1 data plan, 2 server, 3 VPN mode, 4 traffic.
     */
    private void setStatusItems(){

        // Skips the rebuild when the fragment is detached, because getString and the adapter need
        // an activity, and the polling thread can post this call at any time.
        if (getActivity() == null) return;
        if (!isAdded()) return;

        ArrayList<String> elements = new ArrayList<String>();
        elements.add(getString(R.string.main_status_credits));
        elements.add(getString(R.string.main_status_dataplan));
        elements.add(getString(R.string.main_status_servername));
        elements.add(getString(R.string.main_status_vpnmode));
        elements.add(getString(R.string.main_status_traffic));
        mMainStatusPopupAdapter = new MainStatusPopupAdapter(elements);
        setListAdapter(mMainStatusPopupAdapter);
    }

    /**
     * Shows a one-time prompt to subscribers (v4_user of 1) who have no voucher, offering to open
     * the data-plan page in a browser. Main's flag records that the prompt was shown, so later
     * calls return early. Nothing happens while user info is not loaded.
     */
    private void checkDataPlanSub() {
        WelvilinAPIResp resp = ((Main)getActivity()).getUserInfo();
        if (resp == null || resp.user == null) return;
        if (resp.user.v4_user != 1) return;
        if (resp.user.voucher != null) return;
        if (((Main)getActivity()).getNoDataPlanSubAlert()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Yes opens the plan-change page through ACTION_VIEW and then closes the dialog.
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Uri uri = Uri.parse("https://vpnsvc.example/admin/user/dataplan/modify");
                Intent intent  = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.no), null);
        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(getString(R.string.dataplan_novoucher_title));
        alertDialog.setMessage(getString(R.string.dataplan_novoucher_msg));
        // The flag is set right after show, whatever the user picks, so the prompt is not
        // repeated.
        alertDialog.show();
        ((Main)getActivity()).setNoDataPlanSubAlert();
    }

    /**
     * Runs the one-time setup once the activity exists: list first, then the possible prompt, then
     * the polling thread. The list and the prompt both read from the Main activity.
     */
    @Override
    public void onActivityCreated (Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        setStatusItems();
        checkDataPlanSub();
        mStatusRefreshThread = new Thread(mStatusRefreshRunnable);
        mStatusRefreshThread.start();
    }

    /**
     * Re-enables polling when the fragment becomes visible.
     */
    @Override
    public void onStart(){
        super.onStart();
        mStatusRefreshNeed = true;
    }

    @Override
    public void onPause(){
        // Stops posting refreshes while the fragment is not in the foreground; the thread keeps
        // looping and sleeping.
        super.onPause();
        mStatusRefreshNeed = false;
    }

    @Override
    public void onResume(){
        super.onResume();
        mStatusRefreshNeed = true;
    }

    @Override
    public void onDestroy(){
        // mDestroying is set before the interrupt so that the loop, woken from sleep and catching
        // the InterruptedException, sees the flag and exits instead of sleeping again.
        mDestroying = true;
        mStatusRefreshThread.interrupt();
        super.onDestroy();
    }

    /**
     * Reports whether a service of the given class is running by comparing class names across the
     * activity manager's running-service list; MAX_VALUE asks for the whole list.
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
     * Handles taps by position; position 4 (traffic) has no action. Rows 0, 2 and 3 open screens
     * that change account or connection settings, so each refuses with a toast while the VPN
     * service is running.
     */
    @Override
    public void onListItemClick(ListView listView, View v, int position, long id){
        super.onListItemClick(listView, v, position, id);

        if (position==0) {

            Main activity = ((Main)this.getActivity());
            WelvilinAPIResp resp = activity.getUserInfo();

            // No action until user info has been loaded.
            if (resp == null || resp.user == null) return;

            if (isMyServiceRunning(WelvilinService.class)) {
                Toast.makeText(activity, getString(R.string.credits_disconnect), Toast.LENGTH_LONG).show();
                return;
            }

            // Alias accounts (alias_uid above 0) cannot open the credit screen.
            if (resp.user.alias_uid > 0) {
                Toast.makeText(activity, getString(R.string.credits_alias_account), Toast.LENGTH_LONG).show();
                return;
            }

            // Extras are keyed with the package name as prefix; the credit screen receives Main's
            // result receiver and the current username.
            Intent intent = new Intent(activity, CreditActivity.class)
                    .putExtra(activity.getPackageName() + ".RESULT_RECEIVER",
                            activity.mConnectResultReceiver)
                    .putExtra(activity.getPackageName() + ".USERNAME",
                            activity.getUsername());

            startActivity(intent);
        }

        if (position==1) {
            Toast.makeText(getActivity(), getString(R.string.main_status_dataplan_click_msg), Toast.LENGTH_LONG).show();
        }

        if (position==2) {
            if (isMyServiceRunning(WelvilinService.class)) {
                Toast.makeText(getActivity(), getString(R.string.pref_disconnect), Toast.LENGTH_LONG).show();
                return;
            }
            Main activity = ((Main)this.getActivity());
            // The server picker gets Main's result receiver under the same package-prefixed key.
            Intent intent = new Intent(activity, StaticNodes.class)
                    .putExtra(activity.getPackageName() + ".RESULT_RECEIVER",
                            activity.getConnectResultReceiver());
            startActivity(intent);
        }

        if (position==3) {

            Main activity = ((Main)this.getActivity());
            // The per-app picker is ignored silently while full VPN mode is "on"; a null or any
            // other value lets it through.
            String fullvpn = JniGetParam("welvilin.fullvpn_mode");
            if (fullvpn != null) {
                if (fullvpn.equals("on")) return;
            }

            if (isMyServiceRunning(WelvilinService.class)) {
                Toast.makeText(getActivity(), getString(R.string.pref_disconnect), Toast.LENGTH_LONG).show();
                return;
            }

            String perapp = JniGetParam("welvilin.per_app");
            // Without a per-app setting the picker is not opened.
            if (perapp == null) return;

            Intent intent = new Intent(activity, PerApps.class)
                    .putExtra(activity.getPackageName() + ".RESULT_RECEIVER",
                            activity.getConnectResultReceiver());
            startActivity(intent);

        }
    }

    /**
     * Traffic totals come from MainApplication; -1 signals that no application object was
     * available.
     */
    public long getTrafficOutputBytes() {
        MainApplication ma = (MainApplication)getActivity().getApplication();
        if (ma != null) {
            return ma.getTrafficOutputBytes();
        }
        return -1l;
    }

    /**
     * Same pattern for received bytes, -1 when no application object is available.
     */
    public long getTrafficInputBytes() {
        MainApplication ma = (MainApplication)getActivity().getApplication();
        if (ma != null) {
            return ma.getTrafficInputBytes();
        }
        return -1l;
    }

    /**
     * These forward to the shared MainLogger only when the activity has an application object;
     * otherwise nothing is logged.
     */
    public void LogI(String logMsg) {
        MainApplication ma = (MainApplication)getActivity().getApplication();
        if (ma != null) {
            MainLogger.getInstance().i(logMsg);
        }
    }

    public void LogE(String logMsg, Throwable throwable) {
        MainApplication ma = (MainApplication)getActivity().getApplication();
        if (ma != null) {
            MainLogger.getInstance().e(logMsg, throwable);
        }
    }

    public void LogW(String logMsg) {
        MainApplication ma = (MainApplication)getActivity().getApplication();
        if (ma != null) {
            MainLogger.getInstance().w(logMsg);
        }
    }

    /**
     * Native id that setServerName and isPBEServer match against each static node's sid.
     */
    public native int JniGetFullVPNSid();
    /**
     * Native lookup of a named setting; callers treat a null return as unset.
     */
    public native String JniGetParam(String aKey);

    /**
     * Adapter whose rows start as bare titles and are rewritten in getView with an HTML title, a
     * small detail line and a status icon glyph.
     */
    class MainStatusPopupAdapter extends ArrayAdapter<String> {
        MainStatusPopupAdapter(ArrayList<String> titles) {
            // Uses the main_status_list layout, placing each title into text1.
            super(getActivity(), R.layout.main_status_list, android.R.id.text1, titles);
        }

        /**
         * Subscribers (v4_user non-zero) see the subscription label, with a check only when a
         * voucher exists and a cross otherwise. Users with no user record or v4_user 0 see the
         * pay-per-traffic label with a check. The row is left untouched while user info is not
         * loaded.
         */
        private void setDataPlan(TextView item_text, TextView item_icon) {

            WelvilinAPIResp resp = ((Main)getActivity()).getUserInfo();
            if (resp == null) return;

            String msg;
            boolean check = true;

            if (resp.user != null && resp.user.v4_user != 0) {
                msg = getString(R.string.main_status_data_plan_subscribe);
                if (resp.user.voucher == null) check = false;

            } else {
                msg = getString(R.string.main_status_data_plan_ppt);
            }

            item_text.setText(Html.fromHtml(getString(R.string.main_status_dataplan) + "<br />" + "<small>" + msg + "</small>"));
            if (check) {
                item_icon.setText("{fa-check}");
                item_icon.setTextColor(getResources().getColor(R.color.main_status_check));
            } else {
                item_icon.setText("{fa-times}");
                item_icon.setTextColor(getResources().getColor(R.color.main_status_times));
            }
        }

        /**
         * Formats a byte count with one decimal and a unit prefix picked from the base-unit
         * logarithm. Example with si false: 1536 gives exp 1, prefix "Ki" and 1536/1024 = 1.5, so
         * "1.5 KiB". Anything under 1024, including -1, is printed as plain bytes, such as "-1 B".
         */
        private String humanReadableByteCount(long bytes, boolean si) {
            int unit = si ? 1000 : 1024;
            if (bytes < unit) return bytes + " B";
            int exp = (int) (Math.log(bytes) / Math.log(unit));
            String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
            return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
        }


        /**
         * Shows received and sent totals in binary units; the icon is always a check.
         */
        private void setTrafficUsage(TextView item_text, TextView item_icon) {
            long input = getTrafficInputBytes();
            long output = getTrafficOutputBytes();
            String str = "RX " + humanReadableByteCount(input, false) + " / TX " + humanReadableByteCount(output, false);

            item_text.setText(Html.fromHtml(getString(R.string.main_status_traffic) + "<br />" + "<small>" + str + "</small>"));
            item_icon.setText("{fa-check}");
            item_icon.setTextColor(getResources().getColor(R.color.main_status_check));
        }

        /**
         * Shows the balance and, for pay-per-traffic users on a non-PBE server, an estimated usage
         * cost. The balance defaults to 0 USD when there is no user record or pay_credits is
         * exactly 0.
         */
        private void setWelvilinCredits(TextView item_text, TextView item_icon) {
            WelvilinAPIResp resp = ((Main)getActivity()).getUserInfo();

            if (resp == null) return;

            double credits = 0f;
            String currency = "USD";
            if ((resp.user != null) && (resp.user.pay_credits != 0f)) {
                credits = resp.user.pay_credits;
                currency = resp.user.pay_currency;
            }

            // -1 means no usage estimate is shown
            double traffic_price = -1;
            // Only pay-per-traffic users (v4_user 0) get an estimate.
            if (resp.user != null && resp.user.v4_user == 0) {
                long input = getTrafficInputBytes();
                long output = getTrafficOutputBytes();
                if (resp.user != null && resp.user.v4_user == 0) {
                    // No estimate while the selected server's location contains PBE. Worked:
                    // 1073741824 combined bytes gives 2 * 135 * 1 = 270, times
                    // pay_exchange_rateto, so a rate of 0.01 yields 2.70.
                    if (!isPBEServer()) {
                        // estimated usage cost for pay-per-traffic users
                        traffic_price = (2 * 135 * (input + output) / 1073741824.0) * resp.user.pay_exchange_rateto;
                    }
                }
            }

            // "#.##" drops trailing zeros, so 3.0 shows as 3 and 1.256 as 1.26, while the estimate
            // always keeps two decimals.
            DecimalFormat df = new DecimalFormat("#.##");
            String stat = getString(R.string.main_status_credits);
            String str = getString(R.string.balance) + ": " + df.format(credits) + " " + currency;
            // resp.user is non-null here because an estimate is only computed when a user record
            // exists.
            if (traffic_price != -1) {
                str = str + ", " + getString(R.string.main_status_credits_usage) + ": " + String.format("%.2f", traffic_price) + " " + resp.user.pay_currency;
            }

            item_text.setText(Html.fromHtml(stat + "<br />" + "<small>" + str + "</small>"));

            // A positive balance gets a check; a zero or negative balance gets the credit-card
            // glyph in the cross color.
            if (credits > 0f) {
                item_icon.setText("{fa-check}");
                item_icon.setTextColor(getResources().getColor(R.color.main_status_check));
            } else {
                item_icon.setText("{fa-credit-card}");
                item_icon.setTextColor(getResources().getColor(R.color.main_status_times));
            }
        }

        /**
         * True when the first node whose sid matches the native selection has "PBE" anywhere in
         * its location. No node list, no match, or the "Not Selected" default all give false.
         */
        private boolean isPBEServer() {

            WelvilinAPIResp resp = ((Main)getActivity()).getStaticNodes();

            String location = "Not Selected";
            int sid = JniGetFullVPNSid();

            if (resp != null) {
                for(int i=0; i < resp.staticnodes.length; i++) {
                    if (resp.staticnodes[i].sid == sid) {
                        location = resp.staticnodes[i].location;
                        break;
                    }
                }
            }

            if (location.indexOf("PBE") != -1) return true;
            return false;
        }

        /**
         * Shows the matched node's location, or "Not Selected" with a cross when the list is
         * missing or no sid matches.
         */
        private void setServerName(TextView item_text, TextView item_icon) {

            WelvilinAPIResp resp = ((Main)getActivity()).getStaticNodes();

            String location = "Not Selected";
            int sid = JniGetFullVPNSid();

            if (resp != null) {
                for(int i=0; i < resp.staticnodes.length; i++) {
                    if (resp.staticnodes[i].sid == sid) {
                        location = resp.staticnodes[i].location;
                        break;
                    }
                }
            }

            item_text.setText(Html.fromHtml(getString(R.string.main_status_servername) + "<br />" + "<small>" + location + "</small>"));
            if (location.equals("Not Selected")) {
                item_icon.setText("{fa-times}");
                item_icon.setTextColor(getResources().getColor(R.color.main_status_times));
            } else {
                item_icon.setText("{fa-check}");
                item_icon.setTextColor(getResources().getColor(R.color.main_status_check));
            }
        }

        /**
         * Any mode value other than "off", including none, is reported as full VPN. With "off", a
         * per-app list such as "a,b,c" is reported with its entry count, 3, and a missing list
         * shows the error string. The icon is always a check.
         */
        private void setVPNMode(TextView item_text, TextView item_icon) {

            String msg = "Full VPN mode";

            String fullvpn = JniGetParam("welvilin.fullvpn_mode");
            if (fullvpn != null) {
                if (fullvpn.equals("off")) {
                    String perapp = JniGetParam("welvilin.per_app");
                    if (perapp == null) {
                        msg = getString(R.string.per_app_vpn_mode_error);
                    } else {
                        String split_str[] = perapp.split(",");
                        msg = getString(R.string.per_app_vpn_mode) + ". " + split_str.length + " " + getString(R.string.per_app_vpn_mode_count);
                    }
                }
            }

            item_text.setText(Html.fromHtml(getString(R.string.main_status_vpnmode) + "<br />" + "<small>" + msg + "</small>"));
            item_icon.setText("{fa-check}");
            item_icon.setTextColor(getResources().getColor(R.color.main_status_check));
        }

        /**
         * ArrayAdapter's getView has just put the row's title back into text1, also on a recycled
         * row, so the title can decide which setter fills in the detail.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            TextView item_text = (TextView) row.findViewById(android.R.id.text1);
            TextView item_icon = (TextView) row.findViewById(R.id.main_status_list_icon);
            // The icon starts as a cross because setters that return early would otherwise leave a
            // recycled row's old glyph.
            item_icon.setText("{fa-times}");

            // Each setter runs only for the row whose title equals its resource string.
            CharSequence stat = item_text.getText();

            if (stat.equals(getString(R.string.main_status_credits))) {
                setWelvilinCredits(item_text, item_icon);
            }

            if (stat.equals(getString(R.string.main_status_dataplan))) {
                setDataPlan(item_text, item_icon);
            }

            if (stat.equals(getString(R.string.main_status_servername))) {
                setServerName(item_text, item_icon);
            }

            if (stat.equals(getString(R.string.main_status_traffic))) {
                setTrafficUsage(item_text, item_icon);
            }

            if (stat.equals(getString(R.string.main_status_vpnmode))) {
                setVPNMode(item_text, item_icon);
            }

            return (row);
        }
    }

    /**
     * Polling loop that, every three seconds while a refresh is wanted, posts setStatusItems to
     * the UI thread, since views may only be touched there. Any exception, including the interrupt
     * from onDestroy, is swallowed, and the loop then re-checks mDestroying.
     */
    private final Runnable mStatusRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            while(!mDestroying) {
                try {
                    if(mStatusRefreshNeed){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setStatusItems();
                            }
                        });
                    }
                    Thread.sleep(3000);
                } catch (Exception e) {
                    // Ignore this, let us wait the next turn of loop.
                }
            }
        }
    };
}
