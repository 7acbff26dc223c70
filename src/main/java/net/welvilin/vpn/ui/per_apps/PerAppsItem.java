/*
 * Shows the route details for one per-app item. onCreate reads the current node SID from native
 * code and loads the static node list, which maps SIDs to locations and IPs. It then starts a
 * background loading runnable that fetches the item configuration, measures round-trip times to
 * the node, and posts Markdown text and a line chart to the UI thread. The top menu lets the user
 * pick a destination, which posts an update and then starts a fresh load, or a recommended path,
 * which writes a native parameter and closes the screen. Worker threads write the fields and the
 * UI thread reads them, so fields stay null or zero until the first load succeeds.
 */
package net.welvilin.vpn.ui.per_apps;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import io.noties.markwon.Markwon;

import java.util.ArrayList;
import java.util.List;

import net.welvilin.vpn.MainApplication;
import net.welvilin.vpn.R;
import net.welvilin.vpn.api.WelvilinAPI;
import net.welvilin.vpn.api.WelvilinAPIResp;
import net.welvilin.vpn.api.WelvilinAPIRespItem;
import net.welvilin.vpn.api.WelvilinAPIRespItemConf;
import net.welvilin.vpn.api.WelvilinAPIRespItemConfPath;
import net.welvilin.vpn.api.WelvilinAPIRespStaticNodes;
import net.welvilin.vpn.main.MainLogger;
import net.welvilin.vpn.util.EdgeToEdgeHelper;

/**
 * Each worker thread takes the state it needs from fields rather than arguments, so a field must
 * be set before the thread that reads it is started.
 */
public class PerAppsItem extends AppCompatActivity {
    /**
     * Comes from an intent extra and may be null if the extra is missing; it is also used as the
     * screen title.
     */
    private String mItemName;
    private String mItemAppId;
    private int mNodeSID;
    /**
     * Stays 0 until the destination dialog stores the rid of the chosen entry, and is then sent by
     * the update runnable.
     */
    private int mItemDestinationRid;
    /**
     * Null when the static nodes failed to load or no node has mNodeSID, and in that case no RTT
     * to the node is measured.
     */
    private String mNodePublicIP;
    /**
     * Node values stay 0 when measurement is skipped; destination values keep their last result
     * when the configuration has no RTT samples.
     */
    private int mNodeRTTAvg = 0;
    private double mNodeRTTStddev = 0;
    private int mDestRTTAvg = 0;
    private double mDestRTTStddev = 0;

    /**
     * Either dialog field may still be null if the activity was finishing when the show step ran,
     * which is why every dismiss call is wrapped in a catch that only logs.
     */
    private ProgressDialog mLoadingDialog;
    private ProgressDialog mUpdatingDialog;
    private WelvilinAPIResp mStaticNodes;
    /**
     * Null until a load returns status 200, so the menu handlers check them before opening a
     * dialog.
     */
    private WelvilinAPIRespItem mItem;
    private WelvilinAPIRespItemConf mItemConf;

    private MainLogger mLogger = MainLogger.getInstance();

    private Markwon mMarkwon;
    private TextView mRecommendedPathesView;
    private TextView mNodeNameView;
    private TextView mDestinationNameView;
    private TextView mPingView;

    private Thread mLoadingThread;
    private Thread mUpdatingThread;

    /**
     * Posts the selected destination rid for this item and, on status 200, reloads the item so the
     * screen shows the new configuration.
     */
    private final Runnable mItemUpdateDestinationRunnable = new Runnable()
    {
        private void showUpdatingProgress()
        {
            // run() is on a worker thread, so the dialog is created on the UI thread, and never
            // while the activity is finishing.
            runOnUiThread(() -> {
                if (!isFinishing()) {
                    try {
                        mUpdatingDialog =
                                ProgressDialog.show(
                                        PerAppsItem.this,
                                        getString(R.string.perapps_item_updating),
                                        getString(R.string.perapps_item_updating_desc), true);
                    } catch (Exception ex) {
                        mLogger.w("MUDEXP_00184: Exception: " + ex.toString());
                    }
                }
            });
        }

        private void triggerItemUpdateFailure(String error)
        {
            // Dismisses the updating dialog and shows the error; the error is the server's error
            // text or a fixed message.
            runOnUiThread(() -> {
                try {
                    mUpdatingDialog.dismiss();
                } catch (Exception ex) {
                    mLogger.w("MUDEXP_00185: Exception: " + ex.toString());
                }
                Toast.makeText(
                        PerAppsItem.this,
                        error,
                        Toast.LENGTH_LONG)
                        .show();
            });
        }

        public void run()
        {
            showUpdatingProgress();

            try {
                WelvilinAPI api = new WelvilinAPI(getApplicationContext());
                WelvilinAPIResp resp = api.updateItemDestinationConf(getUsername(), mItemName, mItemAppId, mItemDestinationRid);
                // A null response and a non-200 status take separate failure paths, so the user
                // sees either a generic message or the server's error.
                if (resp == null) {
                    triggerItemUpdateFailure("Failed to post the item configuration.");
                    return;
                }
                if (resp.status != 200) {
                    triggerItemUpdateFailure(resp.error);
                    return;
                }
                // The reload is started from the UI thread after the dialog is dismissed; any
                // earlier loading thread is interrupted first.
                runOnUiThread(() -> {
                    try {
                        mUpdatingDialog.dismiss();
                    } catch (Exception ex) {
                        mLogger.w("MUDEXP_00186: Exception: " + ex.toString());
                    }
                    /* Reload the item automatically. */
                    if (mLoadingThread != null) {
                        mLoadingThread.interrupt();
                    }
                    mLoadingThread = new Thread(mItemLoadingRunnable);
                    mLoadingThread.start();

                });
            } catch (Exception ex) {
                triggerItemUpdateFailure("Failed to update the item configuration.");
            }
        }
    };

    /**
     * Shows a loading dialog, fetches the item configuration for the current node, measures the
     * node RTT, then fills the four views and draws the chart.
     */
    private final Runnable mItemLoadingRunnable = new Runnable()
    {
        private void showLoadingProgress()
        {
            runOnUiThread(() -> {
                if (!isFinishing()) {
                    try {
                        mLoadingDialog =
                                ProgressDialog.show(
                                        PerAppsItem.this,
                                        getString(R.string.perapps_item_loading),
                                        getString(R.string.perapps_item_loading_desc), true);
                    } catch (Exception ex) {
                        mLogger.w("MUDEXP_00187: Exception: " + ex.toString());
                    }
                }
            });
        }

        private void triggerItemFailure(String error)
        {
            // Every view shows the same failure text so that no stale data from an earlier load is
            // left on screen.
            runOnUiThread(() -> {
                try {
                    mLoadingDialog.dismiss();
                } catch (Exception ex) {
                    mLogger.w("MUDEXP_00188: Exception: " + ex.toString());
                }
                mMarkwon.setMarkdown(mRecommendedPathesView, getString(R.string.perapps_item_failed));
                mNodeNameView.setText(getString(R.string.perapps_item_failed));
                mDestinationNameView.setText(getString(R.string.perapps_item_failed));
                mPingView.setText(getString(R.string.perapps_item_failed));
                Toast.makeText(
                        PerAppsItem.this,
                        error,
                        Toast.LENGTH_LONG)
                        .show();
            });
        }

        private void updateServerName()
        {
            // Falls back to "Unknown" when the static nodes did not load; getLocationBySID also
            // returns it when no SID matches.
            String location = "Unknown";
            if (mStaticNodes != null) {
                location = getLocationBySID(mNodeSID);
            }
            String finalLocation = location;
            runOnUiThread(() -> mMarkwon.setMarkdown(mNodeNameView, finalLocation));
        }

        private void updateDestinationName()
        {
            runOnUiThread(() -> mMarkwon.setMarkdown(mDestinationNameView, mItemConf.destination_name));
        }

        private void updatePing()
        {
            // Integer mean and population deviation (dividing by n), e.g. samples 20, 30, 40 give
            // avg 30, squared deviations 100+0+100=200, 200/3≈66.67, stddev≈8.16; samples 10 and
            // 11 give avg 10 because of integer division.
            if (mItemConf.rtts.length > 0) {
                /* Calculate the destination RTTs. */
                int rttTotal = 0;
                for (int i = 0; i < mItemConf.rtts.length; i++) {
                    rttTotal += mItemConf.rtts[i].rtt;
                }
                mDestRTTAvg = rttTotal / mItemConf.rtts.length;
                rttTotal = 0;
                for (int i = 0; i < mItemConf.rtts.length; i++) {
                    rttTotal += (mItemConf.rtts[i].rtt - mDestRTTAvg) * (mItemConf.rtts[i].rtt - mDestRTTAvg);
                }
                mDestRTTStddev = Math.sqrt((double)rttTotal / mItemConf.rtts.length);
            }

            // Builds a nested Markdown list with two hops: phone to node, then node to the item's
            // server.
            String pingValue = "";
            /* User's phone <-> server */
            pingValue += "* " + getString(R.string.perapps_item_your_phone) + " <-> " + getString(R.string.perapps_item_node) + "\n";
            // String.format without a Locale uses the device's default locale, so the decimal
            // separator can be a comma.
            pingValue += "  * " + getString(R.string.perapps_item_avg) + ":" + mNodeRTTAvg + " ms " + getString(R.string.perapps_item_stddev) + ": " + String.format("%.2f", mNodeRTTStddev) + " ms\n";

            /* server <-> destination */
            pingValue += "* " + getString(R.string.perapps_item_node) + " <-> " + getString(R.string.perapps_item_item_server) + "\n";
            pingValue += "  * " + getString(R.string.perapps_item_avg) + ":" + mDestRTTAvg + " ms " + getString(R.string.perapps_item_stddev) + ": " + String.format("%.2f", mDestRTTStddev) + " ms\n";

            /* Update the contents in mPingView. */
            String finalPingValue = pingValue;
            runOnUiThread(() -> mMarkwon.setMarkdown(mPingView, finalPingValue));
        }

        private void updateRecommandedPathes()
        {
            String recommendedPathesValue = "";
            // A path such as "0->12->1" splits into three parts and is shown under the location of
            // SID 12. Four-part paths are skipped, and any other length is still listed with an
            // empty location.
            for (int i = 0; i < mItemConf.pathes.length; i++) {
                WelvilinAPIRespItemConfPath path = mItemConf.pathes[i];
                String[] pathes = path.path.split("->");
                String location = "";
                if (pathes.length == 3) {
                    // A non-numeric SID throws here, and the exception reaches the catch in run(),
                    // which shows the failure texts.
                    int sid = Integer.parseInt(pathes[1]);
                    location = getLocationBySID(sid);
                } else if (pathes.length == 4) {
                    continue;
                }
                recommendedPathesValue += "* " + location + "\n";
                recommendedPathesValue += "  * " + "RTT Avg: " + path.rttavg + " RTT Stddev: " + path.rttstd + "\n";
            }
            // A placeholder is shown when every path was skipped or the list is empty.
            if (recommendedPathesValue.equals("")) {
                recommendedPathesValue += getString(R.string.perapps_item_no_recommended_pathes);
            }
            String finalRecommendedPathesValue = recommendedPathesValue;
            runOnUiThread(() -> mMarkwon.setMarkdown(mRecommendedPathesView, finalRecommendedPathesValue));
        }

        private void updateItemContent(WelvilinAPIResp resp)
        {
            // A non-200 status fills the views with failure text and leaves mItem and mItemConf at
            // their previous values.
            if (resp.status != 200) {
                triggerItemFailure(resp.error);
                return;
            }

            /* Save the item and item conf. */
            mItem = resp.item;
            mItemConf = resp.item_conf;

            // Each update step posts its own lambda to the UI thread. The dismiss-and-chart lambda
            // is posted last, so the chart is drawn after the texts.
            updateServerName();
            updateDestinationName();
            updatePing();
            updateRecommandedPathes();

            runOnUiThread(() -> {
                try {
                    mLoadingDialog.dismiss();
                } catch (Exception ex) {
                    mLogger.w("MUDEXP_00189: Exception: " + ex.toString());
                }
                showRTTGraph();
            });
        }

        // Any exception in the fetch, the measurement or the rendering lands in the catch below
        // and shows the failure texts.
        public void run()
        {
            showLoadingProgress();

            try {
                WelvilinAPI api = new WelvilinAPI(getApplicationContext());
                // Uses the SID read in onCreate, so the configuration and its paths are those for
                // the current node.
                WelvilinAPIResp resp = api.getItemConf(getUsername(), mItemName, mItemAppId, mNodeSID);
                if (resp == null) {
                    triggerItemFailure("Failed to get the item response.");
                    return;
                }

                /* Measure the RTT to the node three times and take its average and stddev. */
                if (mNodeSID > 0 && mNodePublicIP != null) {
                    int rtt1 = JniCalcRTT(mNodeSID, mNodePublicIP);
                    int rtt2 = JniCalcRTT(mNodeSID, mNodePublicIP);
                    int rtt3 = JniCalcRTT(mNodeSID, mNodePublicIP);
                    // e.g. RTTs 10, 20, 30 give avg 20 and squared deviations 100+0+100=200. The
                    // sum is cast to double before dividing by 3, so the stddev is
                    // sqrt(66.67)≈8.16 and is not truncated.
                    mNodeRTTAvg = (rtt1 + rtt2 + rtt3) / 3;
                    mNodeRTTStddev = Math.sqrt((double)((rtt1 - mNodeRTTAvg) * (rtt1 - mNodeRTTAvg) + (rtt2 - mNodeRTTAvg) * (rtt2 - mNodeRTTAvg) + (rtt3 - mNodeRTTAvg) * (rtt3 - mNodeRTTAvg)) / 3);
                }

                // Runs after the measurement so that the ping text and the chart use the new node
                // averages.
                updateItemContent(resp);

            } catch (Exception ex) {
                mLogger.e("MUDEXP_00117: Failed to load the item conf for android", ex);
                triggerItemFailure("Failed to load item conf");
                return;
            }
        }
    };

    static {
        // Runs once when the class is initialized, before any of the native methods below can be
        // called.
        System.loadLibrary("welvilin_android");
    }

    /**
     * Fallback source of the username when the application object has none.
     */
    public native String JniGetUsername();

    /**
     * Gives the node SID that this screen loads the configuration for and measures against.
     */
    public native int JniGetFullVPNSid();

    /**
     * The returned int is used as milliseconds in the averages and in the chart.
     */
    public native int JniCalcRTT(int sid, String ip);

    /**
     * Used here only to store a new node SID as a string; the return value is ignored.
     */
    public native int JniSetParam(String key, String value);

    /**
     * Declare the menu for the top right panel.
     * @param menu Menu items.
     * @return true
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Both items get Font Awesome icons in the light grey color at action bar size.
        getMenuInflater().inflate(R.menu.perapps_item_topmenu, menu);

        IconDrawable icon = new IconDrawable(this,
                Iconify.IconValue.fa_bus)
                .colorRes(R.color.grey_light)
                .actionBarSize();
        MenuItem flag_item = menu.findItem(R.id.perapps_item_topmenu_destinations);
        flag_item.setIcon(icon);

        icon = new IconDrawable(this,
                Iconify.IconValue.fa_road)
                .colorRes(R.color.grey_light)
                .actionBarSize();
        flag_item = menu.findItem(R.id.perapps_item_topmenu_recommended_pathes);
        flag_item.setIcon(icon);

        /* Return true so that the menu is displayed. */
        return true;
    }

    private String getLocationBySID(int sid)
    {
        // Linear scan: the first matching SID wins, and "Unknown" is returned when none matches or
        // the static nodes did not load.
        for (int i = 0; mStaticNodes != null && i < mStaticNodes.staticnodes.length; i++) {
            WelvilinAPIRespStaticNodes node = mStaticNodes.staticnodes[i];
            if (node.sid == sid) {
                return node.location;
            }
        }
        return "Unknown";
    }

    /**
     * Labels are added in the same order as mItem.destinations, so the clicked index maps straight
     * to the rid of that destination.
     */
    private void showDestinationAlertDialog()
    {
        List<String> destinations = new ArrayList<String>();
        /* Go through all destinations. */
        for (int i = 0; i < mItem.destinations.length; i++) {
            destinations.add(mItem.destinations[i].location);
        }
        final CharSequence[] pathesArr = destinations.toArray(new CharSequence[destinations.size()]);
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle(getString(R.string.perapps_item_select_dst));
        ab.setItems(pathesArr, (dialog, which) -> {
            mLogger.i("Item No " + which + " picked");

            /* Update the destination here. */
            for (int i = 0; i < mItem.destinations.length; i++) {
                if (i == which) {
                    mItemDestinationRid = mItem.destinations[i].rid;
                    break;
                }
            }

            // Interrupts any running load or update before starting the update, whose success path
            // then starts a new load.
            if (mLoadingThread != null) {
                mLoadingThread.interrupt();
            }
            if (mUpdatingThread != null) {
                mUpdatingThread.interrupt();
            }
            mUpdatingThread = new Thread(mItemUpdateDestinationRunnable);
            mUpdatingThread.start();
        });
        AlertDialog alertDialog = ab.create();
        alertDialog.show();
    }

    /**
     * pathesToDisplay and sids grow together, one entry per three-part path, so the clicked index
     * picks the matching SID; unlike the text view, no other path length gets an entry.
     */
    private void showRecommendedPathesAlertDialog()
    {
        List<String> pathesToDisplay = new ArrayList<String>();
        List<Integer> sids = new ArrayList<Integer>();
        /* Go through all pathes. */
        for (int i = 0; i < mItemConf.pathes.length; i++) {
            WelvilinAPIRespItemConfPath path = mItemConf.pathes[i];
            String[] pathes = path.path.split("->");
            mLogger.i("Path: " + path.path);
            if (pathes.length == 3) {
                /* 0->sid->1 */
                int sid = Integer.parseInt(pathes[1]);
                mLogger.i("SID from: " + sid);
                String location = getLocationBySID(sid);
                pathesToDisplay.add(location);
                sids.add(sid);
            } else if (pathes.length == 4) {
                continue;
            }
        }
        /* If there is no path, just return. */
        if (pathesToDisplay.size() <= 0) {
            return;
        }

        final CharSequence[] pathesArr = pathesToDisplay.toArray(new CharSequence[pathesToDisplay.size()]);
        final Integer[] sidsArr = sids.toArray(new Integer[sids.size()]);
        mLogger.i(pathesToDisplay.toString());
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle(getString(R.string.perapps_item_recommended_pathes));
        ab.setItems(pathesArr, (dialog, which) -> {
            int sid = sidsArr[which];
            // e.g. picking the entry for "0->12->1" stores "12" as the node SID. The activity then
            // finishes, and the next screen reads that SID through JniGetFullVPNSid.
            JniSetParam("welvilin.fullvpn_sid", Integer.toString(sid));
            Toast.makeText(this, getString(R.string.sid_changed), Toast.LENGTH_LONG).show();
            finish();
        });
        AlertDialog alertDialog = ab.create();
        alertDialog.show();
    }

    /**
     * A handler for the items in the menu.
     *
     * @param item A type of the item
     * @return the result of the base handler.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Both branches fall through to the superclass handler, whether or not a dialog was shown.
        int id = item.getItemId();
        if (id == R.id.perapps_item_topmenu_recommended_pathes) {
            /* If there is no recommended pathes, ignore this. */
            if (mItemConf == null ||
                    mItemConf.pathes == null ||
                    mItemConf.pathes.length <= 0) {
                ;
            } else {
                this.showRecommendedPathesAlertDialog();
            }
        } else if (id == R.id.perapps_item_topmenu_destinations) {
            if (mItem == null ||
                mItem.destinations == null ||
                mItem.destinations.length <= 0) {
                ;
            } else {
                this.showDestinationAlertDialog();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private void loadStaticNodes() throws Exception
    {
        WelvilinAPI api = new WelvilinAPI(getApplicationContext());
        // Any exception here propagates to onCreate, which logs it and leaves mNodePublicIP null.
        WelvilinAPIResp resp = api.loadStaticNodesFromFile();
        mStaticNodes = resp;
    }

    private String getPublicIPFromStaticNodes()
    {
        // Dereferences mStaticNodes directly. It is only called inside onCreate's try, so a null
        // list ends up as a logged exception there.
        for (int i = 0; i < mStaticNodes.staticnodes.length; i++) {
            WelvilinAPIRespStaticNodes node = mStaticNodes.staticnodes[i];
            if (node.sid == mNodeSID) {
                // The first node with the current SID wins; null disables the RTT measurement in
                // the loading runnable.
                return node.ip;
            }
        }

        /* Not found. Return null. */
        return null;
    }

    private String getUsername()
    {
        // Prefers the application's stored username and asks native code only when that is null;
        // returns null only when there is no application object.
        MainApplication application = (MainApplication) getApplication();
        if (application != null) {
            String username = application.getUsername();
            if (username == null) {
                username = JniGetUsername();
            }
            return username;
        }
        return null;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Edge-to-edge is enabled before the layout is set, and insets are applied to the content
        // root afterwards, when it exists.
        EdgeToEdgeHelper.enableEdgeToEdge(this);
        setContentView(R.layout.perapps_item);

        View root = findViewById(android.R.id.content);
        if (root != null) {
            EdgeToEdgeHelper.applyWindowInsets(root);
        }

        mRecommendedPathesView = findViewById(R.id.perapps_item_recommended_pathes);
        mNodeNameView = findViewById(R.id.perapps_item_node_name);
        mDestinationNameView = findViewById(R.id.perapps_item_destination_name);
        mPingView = findViewById(R.id.perapps_item_ping);

        // Extras are keyed by the package name plus a suffix, so they must be sent with the same
        // prefix.
        mItemName = getIntent().getStringExtra(getPackageName() + ".ITEM_NAME");
        setTitle(mItemName);
        mItemAppId = getIntent().getStringExtra(getPackageName() + ".ITEM_APPID");

        // Read before the static nodes are loaded because the IP lookup needs this SID.
        mNodeSID = JniGetFullVPNSid();

        /* Load the static nodes array. */
        try {
            // Must finish before the loading thread starts, because that thread reads mStaticNodes
            // and mNodePublicIP.
            loadStaticNodes();
            mNodePublicIP = getPublicIPFromStaticNodes();
        } catch (Exception ex) {
            mLogger.e("MUDEXP_00118: Failed to load the information.", ex);
        }

        // Created before the thread starts, because every lambda the thread posts renders through
        // it.
        mMarkwon = Markwon.create(getApplicationContext());

        /* Load the item in a background thread. */
        mLoadingThread = new Thread(mItemLoadingRunnable);
        mLoadingThread.start();
    }

    /**
     * Returns 0 for an empty RTT array, so the chart axis then covers only the node average.
     */
    private float getMaximumRTTValue()
    {
        float result = 0f;
        for (int i = 0; i < mItemConf.rtts.length; i++) {
            if (mItemConf.rtts[i].rtt > result) {
                result = (float)mItemConf.rtts[i].rtt;
            }
        }
        return result;
    }

    private void showRTTGraph()
    {
        LineChart chart = findViewById(R.id.perapps_item_chart);
        chart.setBackgroundColor(Color.WHITE);

        // no description text
        chart.getDescription().setEnabled(false);

        // enable touch gestures
        chart.setTouchEnabled(true);

        chart.setDrawGridBackground(false);

        // enable scaling and dragging
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);

        XAxis xl = chart.getXAxis();
        xl.enableGridDashedLine(10f, 10f, 0f);

        YAxis leftAxis = chart.getAxisLeft();

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

        leftAxis.enableGridDashedLine(10f, 10f, 0f);
        // Headroom above the plotted points, e.g. node avg 20 and max destination RTT 50 give 20 +
        // 65 = 85, while the highest point is 70. With both at 0 the maximum equals the minimum.
        leftAxis.setAxisMaximum((float)mNodeRTTAvg + (getMaximumRTTValue() * 1.3f));
        leftAxis.setAxisMinimum(0f);

        setData(chart);
    }

    private void setData(LineChart chart)
    {
        ArrayList<Entry> values = new ArrayList<>();
        for (int i = 0; i < mItemConf.rtts.length; i++) {
            // Each point is one destination sample shifted by the node average, which estimates
            // the full phone-to-server RTT. x is the sample index, and the attached icon is hidden
            // by setDrawIcons(false).
            values.add(new Entry(i, (float)mItemConf.rtts[i].rtt + (float)mNodeRTTAvg, getResources().getDrawable(R.drawable.app)));
        }

        LineDataSet set1;

        // create a dataset and give it a type
        set1 = new LineDataSet(values, "RTT");

        set1.setDrawIcons(false);
        // draw dashed line
        set1.enableDashedLine(10f, 5f, 0f);

        // black lines and points
        set1.setColor(Color.BLACK);
        set1.setCircleColor(Color.BLACK);

        // line thickness and point size
        set1.setLineWidth(1f);
        set1.setCircleRadius(2f);

        // draw points as solid circles
        set1.setDrawCircleHole(false);

        // customize legend entry
        set1.setFormLineWidth(1f);
        set1.setFormLineDashEffect(new DashPathEffect(new float[]{10f, 5f}, 0f));
        set1.setFormSize(15.f);

        // text size of values
        set1.setValueTextSize(0f);

        // draw selection line as dashed
        set1.enableDashedHighlightLine(10f, 5f, 0f);

        // set the filled area
        set1.setDrawFilled(true);
        // The fill reaches down to the left axis minimum, which showRTTGraph sets to 0, so the
        // area under the line is shaded to the bottom.
        set1.setFillFormatter(new IFillFormatter() {
            @Override
            public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                return chart.getAxisLeft().getAxisMinimum();
            }
        });

        // set color of filled area
        set1.setFillColor(Color.BLACK);

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1); // add the data sets

        // create a data object with the data sets
        LineData data = new LineData(dataSets);

        // set data
        chart.setData(data);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
}
