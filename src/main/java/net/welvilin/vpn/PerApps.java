/*
 * Shows the apps chosen for per-app routing and lets the user open one of them. When the screen is
 * created it starts the native library with the app's files directory and the stored ".conf"
 * string. It then loads user and static-node data through WelvilinAPI and reads a comma-separated
 * list of package ids from the native "welvilin.per_app" parameter. Each id is turned into an
 * installed-app label and becomes one list row. Tapping a row starts PerAppsItem. If the API load
 * fails or the parameter is null, no adapter is set and the list stays empty.
 */
package net.welvilin.vpn;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import net.welvilin.vpn.main.MainFirewallBypass;
import net.welvilin.vpn.main.MainLogger;

/**
 * Lists the apps named in the native "welvilin.per_app" parameter and opens a detail screen for the
 * one tapped.
 */
public class PerApps extends AppCompatActivity {

    static {
        // Runs once, when the class is first initialized. The native methods JniLibInit and
        // JniGetParam cannot be called until this library is loaded.
        System.loadLibrary("welvilin_android");
    }

    /**
     * One list row. position is its index in the split parameter string, application_id is the
     * package id, and label is the resolved display name.
     */
    class PerAppsAdapterItem {
        public int position;
        public String application_id;
        public String label;
    }

    ArrayList<PerAppsAdapterItem> mPerAppsAdapterItems;
    private ListView mList;
    private ResultReceiver mResultReceiver;
    private WelvilinAPIResp mApiStaticNodes = null;
    private WelvilinAPIResp mApiUserInfo = null;
    private int mListSelectedPosition;
    private PerAppsAdapter mPerAppsAdapter;

    private AdapterView.OnItemClickListener mItemClickListener =
            new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> a, View v, int position, long id) {

                    // The adapter holds the same item objects as mPerAppsAdapterItems, so the
                    // tapped row's id and label are the ones passed on.
                    PerAppsAdapterItem item = (PerAppsAdapterItem) mList.getAdapter().getItem(position);
                    // The extra keys are prefixed with this app's package name. PerAppsItem reads
                    // ITEM_NAME with the same prefix, so both sides must change together.
                    Intent itemIntent = new Intent(PerApps.this, PerAppsItem.class)
                            .putExtra(getPackageName() + ".ITEM_APPID", item.application_id)
                            .putExtra(getPackageName() + ".ITEM_NAME", item.label);;
                    startActivity(itemIntent);
                }
            };
    
    private String getConfFile()
    {
        SharedPreferences conf = PreferenceManager.getDefaultSharedPreferences(this);
        // Yields an empty string when ".conf" was never stored, and that value goes to JniLibInit
        // unchanged.
        return conf.getString(".conf", "");
    }

    private boolean getFirewallBypassMode() {
        MainApplication app = (MainApplication) getApplication();
        if (app == null)
            return false;
        else
            return MainFirewallBypass.getInstance().getMode();
    }

    private String getFirewallBypassHostPort() {
        // No bypass proxy in this version: MainFirewallBypass renames the API domain instead.
        return null;
    }

    public String getAppLabel(String application_id)
    {
        final PackageManager pm = getApplicationContext().getPackageManager();
        ApplicationInfo ai;
        try {
            // Flags 0 ask for no extra metadata. For a package that is not installed the
            // NameNotFoundException is caught, so the row shows "Unknown" instead of failing.
            ai = pm.getApplicationInfo(application_id, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
        }
        final String applicationName =
                (String) (ai != null ? pm.getApplicationLabel(ai) : "Unknown");
        return applicationName;
    }
    /**
     * Initialization of the GUI
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The native side must be initialized before JniGetParam is called below.
        JniLibInit(getApplicationContext().getFilesDir().getAbsolutePath(), getConfFile());

        setContentView(R.layout.perapps);
        mList = (ListView) findViewById(R.id.perapps_list);
        mResultReceiver = getIntent().getParcelableExtra(getPackageName() + ".RESULT_RECEIVER");

        /**
         * Load user and static nodes information
         */
        try {
            // Any exception from building the API or from either load ends onCreate early, after
            // logging, so the list gets no adapter.
            WelvilinAPI mApi = new WelvilinAPI(PerApps.this,
                    getFirewallBypassMode(), getFirewallBypassHostPort());
            mApiUserInfo = mApi.loadUserInfo();
            mApiStaticNodes = mApi.loadStaticNodes();
        } catch (Exception e) {
            LogE("Failed to load static nodes information.", e);
            return;
        }

        String application_ids_str;
        application_ids_str = JniGetParam("welvilin.per_app");
        if (application_ids_str == null)
            return;
        // For example, "a,b" gives two rows, and "a,b," also gives two because split drops
        // trailing empty strings. An empty parameter gives one row with id "" and the label
        // "Unknown".
        String[] application_ids = application_ids_str.split(",");
        this.mPerAppsAdapterItems = new ArrayList<PerAppsAdapterItem>();
        for (int i=0; i < application_ids.length; i++) {
            String label = getAppLabel(application_ids[i]);
            PerAppsAdapterItem ni = new PerAppsAdapterItem();
            ni.position = i;
            ni.label = label;
            ni.application_id = application_ids[i];
            this.mPerAppsAdapterItems.add(ni);
        }
        // The adapter and getView share this same list, so the positions in both refer to the same
        // items.
        this.mPerAppsAdapter = new PerAppsAdapter(this.mPerAppsAdapterItems);
        mList.setAdapter(mPerAppsAdapter);
        mList.setOnItemClickListener(mItemClickListener);
        registerForContextMenu(mList);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    public native int JniLibInit(String rootdir, String conf);

    public native String JniGetParam(String path);

    class PerAppsAdapter extends ArrayAdapter<PerAppsAdapterItem> {

        PerAppsAdapter(ArrayList<PerAppsAdapterItem> pis) {
            // Reuses the staticnodes_list row layout, which must contain a TextView with id
            // android.R.id.text1.
            super(PerApps.this, R.layout.staticnodes_list, android.R.id.text1, pis);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // The base class first fills text1 from the item's toString. The next lines replace
            // that text with the app label.
            View view = super.getView(position, convertView, parent);
            TextView t1 = (TextView) view.findViewById(android.R.id.text1);
            t1.setText(mPerAppsAdapterItems.get(position).label);
            return view;
        }
    }

    /**
     * Logs only when getApplication returns non-null. The same check guards LogE and LogW below.
     */
    public void LogI(String buf) {
        MainApplication app = (MainApplication) getApplication();
        if (app != null)
            MainLogger.getInstance().i(buf);
        return;
    }

    public void LogE(String buf, Throwable e) {
        MainApplication app = (MainApplication) getApplication();
        if (app != null)
            MainLogger.getInstance().e(buf, e);
        return;
    }

    public void LogW(String buf) {
        MainApplication app = (MainApplication) getApplication();
        if (app != null)
            MainLogger.getInstance().w(buf);
        return;
    }


}
