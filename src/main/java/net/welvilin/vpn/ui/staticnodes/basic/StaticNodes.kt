/*
 * Shows the static VPN nodes loaded from local files as a list the user can filter and sort, and
 * lets the user pick one as the full-VPN node through native calls. onCreate starts the native
 * library with the configuration stored in preferences. It then loads user info and nodes,
 * restores the saved filter state and builds the list. refreshStaticNodesList fills two lists in
 * the same order: the adapter's location strings and mStaticNodes, which getView and
 * onCreateContextMenu index by row position. Picking a node maps the row's location back to a sid,
 * blocks commercial nodes when the user has no credits, and sets the sid natively. It then saves
 * the native configuration back into preferences and closes the screen.
 */
package net.welvilin.vpn.ui.staticnodes.basic

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Html
import android.util.Log
import android.view.ContextMenu
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.joanzapata.android.iconify.IconDrawable
import com.joanzapata.android.iconify.Iconify

import java.util.Locale

import net.welvilin.vpn.MainApplication
import net.welvilin.vpn.R
import net.welvilin.vpn.api.WelvilinAPI
import net.welvilin.vpn.api.WelvilinAPIResp
import net.welvilin.vpn.api.WelvilinAPIRespStaticNodes
import net.welvilin.vpn.main.MainConfSync
import net.welvilin.vpn.main.MainLogger
import net.welvilin.vpn.util.EdgeToEdgeHelper

class StaticNodes : AppCompatActivity() {

    private var mList: ListView? = null
    private var mApiUserInfo: WelvilinAPIResp? = null
    private var mApiStaticNodes: WelvilinAPIResp? = null
    /**
     * Filtered, sorted nodes in exactly the adapter's row order; getView and onCreateContextMenu
     * read it by position, so it must be rebuilt together with the adapter.
     */
    private var mStaticNodes: ArrayList<WelvilinAPIRespStaticNodes?>? = null

    /**
     * True sorts by location ascending, false descending; only consulted when ping sorting is off.
     */
    var mFilteringSwitchName = true
    var mFilteringSwitchNameCaseSensitive = false
    /**
     * When true, ping sorting overrides both name orders in the comparator.
     */
    var mFilteringSwitchPing = false
    /**
     * Substring filter on location; null or empty shows every node.
     */
    var mFilteringText: String? = null

    private fun showSettingAlertDialog() {
        val settingFragment = StaticNodesSettingFragment()
        settingFragment.show(supportFragmentManager, "staticnodes_setting_fragment")
    }

    /**
     * Rows show the location string; getView adds RTT figures when a measurement exists.
     */
    inner class StaticNodesAdapter(items: ArrayList<String>)
        : ArrayAdapter<String>(this@StaticNodes, R.layout.staticnodes_list,
            android.R.id.text1, items) {

        override fun getView(position: Int, convertView: View?, container: ViewGroup): View {
            val v: View = super.getView(position, convertView, container)
            val s: WelvilinAPIRespStaticNodes? = mStaticNodes!![position]
            if (s != null) {
                // An average of zero or below leaves the plain location text that super.getView
                // already set.
                val rttAvg: Double = JniGetRTTAvg(s.sid)
                val location: String = s.location
                if (rttAvg > 0) {
                    val rttStd = JniGetRTTStd(s.sid).toInt()
                    val t: TextView = v.findViewById<View>(android.R.id.text1) as TextView
                    // Both figures are truncated by toInt, so an average of 42.7 and a stddev of
                    // 5.9 display as "RTT avg 42 ms, stddev 5 ms".
                    t.text = Html.fromHtml(
                        (location + " <br/><small>RTT avg "
                                + rttAvg.toInt() + " ms, stddev " + rttStd + " ms</small>"), Html.FROM_HTML_MODE_LEGACY
                    )
                }
            }
            return v
        }
    }

    /**
     * commit writes synchronously, so the configuration is stored before node_pick calls finish().
     */
    private fun saveConfFromString(conf: String?) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = prefs.edit()
        editor.putString(".conf", conf)
        editor.commit()
    }

    private fun saveConf() {
        // A null read is only logged; the previously stored ".conf" stays unchanged.
        val s = JniReadConfFile()
        if (s != null) {
            mLogger.i("Saving .conf file into preferences...")
            saveConfFromString(s)
        } else {
            mLogger.w("MUDEXP_00134: Failed to read the .conf file")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Each early return keeps whatever adapter was set before, so the list stays as it was until
     * the nodes are loaded.
     */
    fun refreshStaticNodesList() {
        if (mList == null) {
            return
        }
        if (mApiStaticNodes == null) {
            return
        }
        if (mApiStaticNodes!!.staticnodes == null) {
            return
        }
        val nodes = ArrayList<String>()

        val filteringText: String? = mFilteringText
        // Sort a copy so the loaded array keeps its order
        val s: Array<WelvilinAPIRespStaticNodes> = mApiStaticNodes!!.staticnodes.copyOf()
        try {
            // Any exception thrown while sorting is caught below, and the copy is then used in
            // whatever order it holds.
            s.sortWith { s1: WelvilinAPIRespStaticNodes?, s2: WelvilinAPIRespStaticNodes? ->
                if (mFilteringSwitchPing) {
                    // Example: averages of -1 and 30 compare as 0 against 30, so the unmeasured
                    // node comes first.
                    val rtt1: Double = JniGetRTTAvg(s1!!.sid)
                    val rtt2: Double = JniGetRTTAvg(s2!!.sid)
                    // Unmeasured RTTs (negative) count as 0 ms, so those nodes sort first.
                    return@sortWith (if (rtt1 < 0) 0.0 else rtt1).compareTo(if (rtt2 < 0) 0.0 else rtt2)
                } else if (mFilteringSwitchName) {
                    // String.compareTo orders by character code, so "Zurich" sorts before
                    // "amsterdam".
                    return@sortWith s1!!.location.compareTo(s2!!.location)
                } else {
                    return@sortWith s2!!.location.compareTo(s1!!.location)
                }
            }
        } catch (e: Exception) {
            // Ignore the exception and show the list as it is.
            mLogger.e("MUDEXP_00132: Failed to sort the staticnodes." +
                    "  Ignored.", e)
        }
        // A new list is built on every refresh, and rows are appended to it in step with nodes.
        mStaticNodes = ArrayList()

        for (i in s.indices) {
            val item = s[i].location
            // Filtering is skipped entirely for null or empty text.
            if ((filteringText != null) && (filteringText.length > 0)) {
                if (mFilteringSwitchNameCaseSensitive) {
                    if (item.indexOf(filteringText) == -1) {
                        continue
                    }
                } else {
                    // Both sides are lowercased with the default locale, so "tokyo" matches "Tokyo
                    // 2".
                    val item_cf = item.lowercase(Locale.getDefault())
                    val filteringText_cf = filteringText.lowercase(Locale.getDefault())
                    if (item_cf.indexOf(filteringText_cf) == -1) {
                        continue
                    }
                }
            }
            // Both lists are appended at the same time, which keeps row positions in the adapter
            // and mStaticNodes aligned.
            nodes.add(item)
            mStaticNodes!!.add(s[i])
        }
        mLogger.i(
            "UI: staticnodes list refreshed: rows=${nodes.size}, total=${s.size}, filter=\"${filteringText ?: ""}\", " +
                "sortByPing=$mFilteringSwitchPing, sortByNameAsc=$mFilteringSwitchName"
        )
        // Every refresh installs a fresh adapter, and the ListView redraws from it.
        mStaticNodesAdapter = StaticNodesAdapter(nodes)
        mList!!.adapter = mStaticNodesAdapter
    }

    private fun showFilteringAlertDialog() {
        // Sorting by name and by ping are exclusive; name wins.
        if (mFilteringSwitchName) {
            // Example: with name and ping both true, ping is reset to false before the dialog
            // opens. Ping stays on only while name sorting is false.
            if (mFilteringSwitchPing) {
                mFilteringSwitchPing = false
            }
        }
        val filterFragment = StaticNodesFilteringFragment()
        filterFragment.show(supportFragmentManager, "staticnodes_filtering_fragment")
    }

    /**
     * Shows a dialog that cannot be cancelled; its OK button does nothing beyond closing it.
     */
    private val mNoCreditRunnable: Runnable = object : Runnable {
        override fun run() {
            val builder = AlertDialog.Builder(this@StaticNodes)
            builder.setMessage(getString(R.string.pref_nodes_nocredits))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok)) { dialog: DialogInterface?, id: Int -> }
            builder.create().show()
        }
    }

    /**
     * Each value goes through its own asynchronous apply; the keys must match those read in
     * getFilteringPatternFromPref.
     */
    fun saveFilteringPatternIntoPref() {
        // save the filter condition, etc. into prefs
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        prefs.edit().putString(".filtering_text", mFilteringText).apply()
        prefs.edit().putBoolean(".filtering_switch_name", mFilteringSwitchName).apply()
        prefs.edit()
            .putBoolean(".filtering_switch_name_case", mFilteringSwitchNameCaseSensitive).apply()
        prefs.edit().putBoolean(".filtering_switch_ping", mFilteringSwitchPing).apply()
    }

    /**
     * Defaults when nothing is saved: empty text, name ascending, case-insensitive, ping off.
     */
    private fun getFilteringPatternFromPref() {
        val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        mFilteringText = prefs.getString(".filtering_text", "")
        mFilteringSwitchName = prefs.getBoolean(".filtering_switch_name", true)
        mFilteringSwitchNameCaseSensitive = prefs.getBoolean(".filtering_switch_name_case", false)
        mFilteringSwitchPing = prefs.getBoolean(".filtering_switch_ping", false)
    }

    /**
     * Returns an empty string when no configuration has been saved; onCreate passes this to
     * JniLibInit.
     */
    private fun getConfFile(): String? {
        val pref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val conf = pref.getString(".conf", "")
        return conf
    }

    /**
     * A tap opens the row's context menu; getOrNull keeps the log line working for an out-of-range
     * position, printing sid -1 and location "null".
     */
    private val mItemClickListener = AdapterView.OnItemClickListener { parent, view, position: Int, id: Long ->
        val item = mStaticNodes?.getOrNull(position)
        val sid = item?.sid ?: -1
        val location = item?.location ?: "null"
        mLogger.i(
            "UI: staticnodes item clicked: " +
                "position=$position, id=$id, sid=$sid, location=\"$location\""
        )
        val shown = view.showContextMenu()
        mLogger.i(
            "UI: staticnodes showContextMenu result=$shown, position=$position, sid=$sid"
        )
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        EdgeToEdgeHelper.enableEdgeToEdge(this)
        // The native library is initialised with the files directory and the stored configuration
        // before any RTT or parameter call is made.
        JniLibInit(
            applicationContext.filesDir.absolutePath, getConfFile(),
            3
        )
        setContentView(R.layout.staticnodes)
        val content = findViewById<View>(android.R.id.content)
        if (content != null) {
            EdgeToEdgeHelper.applyWindowInsets(content)
        }
        mList = findViewById<View>(R.id.staticnodes_list) as ListView
        mList!!.onItemClickListener = mItemClickListener
        mLogger.i("UI: Moved in the staticnodes screen.")
        try {
            val api = WelvilinAPI(this)
            mApiUserInfo = api.loadUserInfoFromFile()
            mApiStaticNodes = api.loadStaticNodesFromFile()
        } catch (e: Exception) {
            mLogger.e("MUDEXP_00133: Failed to load static nodes information: $e", e)
            return
        }
        getFilteringPatternFromPref()
        refreshStaticNodesList()
        // Registration is required for the showContextMenu call in mItemClickListener to produce a
        // menu.
        registerForContextMenu(mList)
    }

    external fun JniReadConfFile(): String?

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo)
        val info = menuInfo as AdapterView.AdapterContextMenuInfo
        // info.position is a row index, valid for mStaticNodes because the two lists are built
        // together.
        val item = mStaticNodes!![info.position]
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.staticnodes_menu, menu)
        mLogger.i(
            "UI: staticnodes context menu: position=${info.position}" +
                ", sid=${item?.sid ?: -1}, location=\"${item?.location ?: "null"}\""
        )
        menu.setHeaderTitle(item!!.location)
        // Kept for onContextItemSelected, which reads the adapter's string at this position.
        mListSelectedPosition = info.position
    }

    /**
     * Linear search by exact location; the first match wins, and 0 means not found or nodes not
     * loaded. Callers accept only sid > 0.
     */
    private fun getSIDFromLocation(location: String): Int {
        var sid = 0
        if (mApiStaticNodes == null) {
            return sid
        }
        val nodes: Array<WelvilinAPIRespStaticNodes> = mApiStaticNodes!!.staticnodes
        for (i in nodes.indices) {
            if (location == nodes[i].location) {
                sid = nodes[i].sid
                break
            }
        }
        return sid
    }

    /**
     * The row position of the last opened context menu, set in onCreateContextMenu.
     */
    private var mListSelectedPosition = 0
    override fun onContextItemSelected(_item: MenuItem): Boolean {
        // Opens the status screen with the sid passed as a string under packageName + ".SID"; an
        // unresolved sid opens nothing but still returns true.
        if (_item.itemId == R.id.node_status) {
            var item: String
            try {
                item = mList!!.adapter.getItem(mListSelectedPosition) as String
            } catch (e: Exception) {
                mLogger.e(
                    "MUDEXP_00202: failed to get the item: $mListSelectedPosition", e
                )
                return false
            }
            if (mApiStaticNodes == null) {
                return false
            }
            val sid = getSIDFromLocation(item)
            if (sid > 0) {
                val intent = Intent(
                    this@StaticNodes,
                    StaticNodeStatus::class.java
                )
                intent.putExtra("$packageName" + ".SID", sid.toString())
                startActivity(intent)
            }
            return true
        } else if (_item.itemId == R.id.node_pick) {
            mLogger.i(
                "UI: staticnodes node_pick entered: selectedPosition=$mListSelectedPosition"
            )
            val item: String
            try {
                item = mList!!.adapter.getItem(mListSelectedPosition) as String
            } catch (e: Exception) {
                mLogger.e(
                    "MUDEXP_00203: failed to get the item: $mListSelectedPosition", e
                )
                return false
            }
            val sid: Int = getSIDFromLocation(item)
            mLogger.i(
                "UI: staticnodes node_pick item=\"$item\", sid=$sid" +
                    ", payCredits=${mApiUserInfo?.user?.pay_credits ?: -1.0}"
            )
            if (sid > 0) {
                // Block only paid nodes on no credit
                if (mApiUserInfo!!.user.pay_credits <= 0) {
                    val nodes = mApiStaticNodes!!.staticnodes
                    for (i in nodes.indices) {
                        if (nodes[i].sid == sid) {
                            if (nodes[i].commercial_node != 0) {
                                mLogger.i(
                                    "UI: staticnodes node_pick blocked " +
                                        "by no credits: sid=$sid"
                                )
                                // Returning here skips setting the sid, so the current node stays
                                // selected.
                                runOnUiThread(mNoCreditRunnable)
                                return true
                            }
                        }
                    }
                }
                // The native result is only logged; the steps below run whatever it returns.
                val result: Int = JniSetParam("welvilin.fullvpn_sid", sid.toString())
                mLogger.i(
                    "UI: staticnodes node_pick set welvilin.fullvpn_sid=$sid, result=$result"
                )
                // The application is notified first. saveConf then stores the configuration text
                // the native side returns after the change, which the next JniLibInit call reads
                // back through getConfFile.
                notifySIDChange()
                Toast.makeText(
                    this@StaticNodes,
                    getString(R.string.sid_changed), Toast.LENGTH_SHORT
                ).show()
                saveConf()
                finish()
                return true
            }
            // The location matched no loaded node, so nothing is changed; true still marks the
            // menu item as handled.
            mLogger.w(
                "MUDEXP_00428: staticnodes node_pick failed to resolve sid: " +
                    "item=\"$item\", selectedPosition=$mListSelectedPosition"
            )
            return true
        }
        return false
    }

    /* Creating the ActionBar menu items */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.staticnodes_topmenu, menu)
        // Both toolbar icons are drawn in the same grey at action-bar size.
        val filtering = IconDrawable(this, Iconify.IconValue.fa_filter).colorRes(R.color.grey_light).actionBarSize()
        menu.findItem(R.id.filtering).setIcon(filtering)
        val setting = IconDrawable(this, Iconify.IconValue.fa_cog).colorRes(R.color.grey_light).actionBarSize()
        menu.findItem(R.id.setting).setIcon(setting)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.filtering -> showFilteringAlertDialog()
            R.id.setting -> showSettingAlertDialog()
        }
        // Even after a dialog opens, the item is still passed to the superclass.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Any exception, including a failed cast to MainApplication, is logged and ignored, so the
     * pick still completes.
     */
    private fun notifySIDChange() {
        try {
            (application as MainApplication).notifySIDChange()
        } catch (e: Exception) {
            Log.w("Welvilin", "MUDEXP_00226: Exception: $e")
        }
    }

    private val mLogger: MainLogger = MainLogger.getInstance()
    private val mConfSync: MainConfSync = MainConfSync.getInstance()
    private var mStaticNodesAdapter: StaticNodesAdapter? = null
    external fun JniLibInit(
        rootdir: String, conf: String?,
        init_from: Int
    ): Int

    external fun JniSetParam(key: String, value: String?): Int
    /**
     * In this class, only a value above 0 is treated as a measurement; the sort maps negative
     * values to 0 ms.
     */
    external fun JniGetRTTAvg(sid: Int): Double
    external fun JniGetRTTStd(sid: Int): Double

    companion object {
        /**
         * Loads the native library when the class is first initialised, before any external
         * function can run.
         */
        init {
            System.loadLibrary("welvilin_android")
        }
    }
}
