/*
 * Shows the static VPN nodes that WelvilinAPI loads from files as a list and lets the user inspect
 * one or pick it as the full-VPN node. onCreate starts the native library with the configuration
 * saved in preferences, loads the user and node data, reads the filter settings, and builds the
 * list through refreshStaticNodesList. A long press or tap opens a context menu: "status" starts
 * StaticNodeStatus, and "pick" writes the node's sid into the native engine, saves the engine's
 * configuration back into preferences and closes the screen. The list row positions, mStaticNodes
 * and the adapter's strings are kept parallel, so a position in any one of them refers to the same
 * node in the others.
 */
package net.welvilin.vpn.ui.staticnodes

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.ResultReceiver
import android.preference.PreferenceManager
import android.text.Html
import android.util.Log
import android.view.ContextMenu
import android.view.Menu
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

import java.util.Arrays

import net.welvilin.vpn.MainApplication
import net.welvilin.vpn.R
import net.welvilin.vpn.api.WelvilinAPI
import net.welvilin.vpn.api.WelvilinAPIResp
import net.welvilin.vpn.api.WelvilinAPIRespStaticNodes
import net.welvilin.vpn.main.MainConfSync
import net.welvilin.vpn.main.MainFirewallBypass
import net.welvilin.vpn.main.MainLogger

class StaticNodes : AppCompatActivity() {
    private var mList: ListView? = null
    private var mResultReceiver: ResultReceiver? = null
    private var mApiUserInfo: WelvilinAPIResp? = null
    private var mApiStaticNodes: WelvilinAPIResp? = null
    private var mStaticNodesAdapter: StaticNodesAdapter? = null
    private var mStaticNodes: ArrayList<WelvilinAPIRespStaticNodes>? = null
    /**
     * Set by onCreateContextMenu and read by onContextItemSelected, so the menu must be built
     * before one of its items is handled.
     */
    private var mListSelectedPosition = 0
    private val mLogger: MainLogger = MainLogger.getInstance()
    private val mFirewallBypass: MainFirewallBypass = MainFirewallBypass.getInstance()
    /**
     * Filter state is loaded from preferences in onCreate and can be written back by
     * saveFilteringPatternIntoPref; refreshStaticNodesList takes a snapshot of these four fields
     * on each call.
     */
    var mFilteringText: String? = null
    var mFilteringSwitchName = true
    var mFilteringSwitchNameCaseSensitive = false
    var mFilteringSwitchPing = false
    /**
     * Backed by the library loaded in the companion object; the RTT getters return averages and
     * standard deviations per sid that the list uses for sorting and display.
     */
    external fun JniLibInit(rootdir: String, conf: String?, init_from: Int): Int
    external fun JniGetRTTAvg(sid: Int): Double
    external fun JniGetRTTStd(sid: Int): Double
    external fun JniSetParam(key: String, value: String): Int
    external fun JniReadConfFile(): String?

    private val mNoCreditRunnable: Runnable = object : Runnable {
        override fun run() {
            // A non-cancelable notice whose OK button only dismisses it; it is shown when a user
            // with no credits tries to pick a commercial node.
            val builder: AlertDialog.Builder = AlertDialog.Builder(this@StaticNodes)
            builder.setMessage(getString(R.string.pref_nodes_nocredits))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok)) { dialog, id -> }
            val alert: AlertDialog = builder.create()
            alert.show()
        }
    }

    /**
     * Returns the configuration that saveConfFromString stored under ".conf", or an empty string
     * before anything has been saved; onCreate passes it to JniLibInit.
     */
    private fun getConfFile(): String? {
        val pref: SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(this)
        return pref.getString(".conf", "")
    }

    /**
     * Rebuilds the adapter from mApiStaticNodes by sorting a copy and then filtering it; it does
     * nothing before the list view and node data exist.
     */
    fun refreshStaticNodesList() {
        val info: ArrayList<String> = ArrayList()

        if (mList == null || mApiStaticNodes == null) return
        if (mApiStaticNodes!!.staticnodes == null) return

        // Set Filtering conditions
        val ftext = mFilteringText
        val fsw_location = mFilteringSwitchName
        val fsw_location_case = mFilteringSwitchNameCaseSensitive
        val fsw_ping = mFilteringSwitchPing

        // Copy static nodes into a sortable array
        val staticnodes = arrayOfNulls<WelvilinAPIRespStaticNodes>(mApiStaticNodes!!.staticnodes.size)
        // Sorting a copy leaves mApiStaticNodes in its loaded order, which getSIDFromLocation
        // relies on when it searches by location.
        for (i in 0..mApiStaticNodes!!.staticnodes.size - 1) {
            staticnodes[i] = mApiStaticNodes!!.staticnodes[i]
        }

        // Sort staticnodes by comparator
        try {
            // Ping mode takes precedence over the name switch: RTT is ascending, the name switch
            // on gives location A to Z, and both off gives Z to A.
            Arrays.sort(staticnodes,
                Comparator<WelvilinAPIRespStaticNodes> { staticnode1, staticnode2 ->
                    if (fsw_ping) {
                        var tping1: Double = JniGetRTTAvg(staticnode1!!.sid)
                        var tping2: Double = JniGetRTTAvg(staticnode2!!.sid)
                        if (tping1 < 0.0) tping1 = 0.0
                        if (tping2 < 0.0) tping2 = 0.0
                        // Negative averages are clamped to 0, so they sort ahead of every measured
                        // node.
                        return@Comparator tping1.compareTo(tping2)
                    } else if (fsw_location) {
                        return@Comparator staticnode1!!.location.compareTo(
                            staticnode2!!.location
                        )
                    } else {
                        return@Comparator staticnode2!!.location.compareTo(
                            staticnode1!!.location
                        )
                    }
                })
        } catch (e_sort: Exception) {
            // If the sort fails, the array keeps whatever order it had when the exception was
            // raised, and the list is still built from it.
            mLogger.e("MUDEXP_00132: Failed to sort the staticnodes.  Ignored.", e_sort)
        }
        mStaticNodes = ArrayList()
        for (i in 0..staticnodes.size - 1) {
            val status_info: WelvilinAPIRespStaticNodes? = staticnodes[i]
            val location = status_info!!.location
            // A null or empty filter text keeps every node. Otherwise the text must occur in the
            // location: "tok" matches "Tokyo" in case-insensitive mode because both sides are
            // lowercased, but it is skipped in case-sensitive mode.
            if (ftext != null && ftext.length > 0) {
                if (fsw_location_case) {
                    if (location.indexOf(ftext) == -1) continue
                } else {
                    val location_lowcase = location.toLowerCase()
                    val keyword_lowcase = ftext.toLowerCase()
                    if (location_lowcase.indexOf(keyword_lowcase) == -1) continue
                }
            }
            // info and mStaticNodes are appended together, so each adapter position maps to the
            // matching node object.
            info.add(location)
            mStaticNodes!!.add(staticnodes[i]!!)
        }
        mStaticNodesAdapter = StaticNodesAdapter(info)
        mList!!.adapter = mStaticNodesAdapter
    }

    private fun getFilteringPatternFromPref() {
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        mFilteringText = pref.getString(".filtering_text", "")
        mFilteringSwitchName =
            pref.getBoolean(".filtering_switch_name", true)
        mFilteringSwitchNameCaseSensitive =
            pref.getBoolean(".filtering_switch_name_case", false)
        mFilteringSwitchPing =
            pref.getBoolean(".filtering_switch_ping", false)
    }

    fun saveFilteringPatternIntoPref() {
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        // Uses the same four keys as getFilteringPatternFromPref, each written in its own
        // asynchronous edit.
        pref.edit().putString(".filtering_text", mFilteringText).apply()
        pref.edit().putBoolean(".filtering_switch_name", mFilteringSwitchName).apply()
        pref.edit().putBoolean(".filtering_switch_name_case", mFilteringSwitchNameCaseSensitive)
            .apply()
        pref.edit().putBoolean(".filtering_switch_ping", mFilteringSwitchPing).apply()
    }

    private fun showFilteringAlertDialog() {
        // If both the name switch and ping mode are set, ping is cleared before the dialog opens,
        // so the dialog starts with name ordering.
        if (mFilteringSwitchName && mFilteringSwitchPing) mFilteringSwitchPing = false
        val staticnodes_filtering_fragment = StaticNodesFilteringFragment()
        staticnodes_filtering_fragment.show(supportFragmentManager, "staticnodes_filtering_fragment")
    }

    private fun showSettingAlertDialog() {
        val staticnodes_setting_fragment = StaticNodesSettingFragment()
        staticnodes_setting_fragment.show(supportFragmentManager, "staticnodes_setting_fragment")
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context: Context = this.applicationContext
        var rootdir: String = context.filesDir.absolutePath
        // Runs before any other native call on this screen; the configuration comes from the last
        // saveConf, or is empty before one has run.
        JniLibInit(rootdir, getConfFile(), 3)
        setContentView(R.layout.staticnodes)
        mList = findViewById(R.id.staticnodes_list)
        mList!!.setOnItemClickListener(mItemClickListener)
        mResultReceiver = intent.getParcelableExtra(
            packageName + ".RESULT_RECEIVER"
        )

        mLogger.i("UI: Moved in the staticnodes screen.")

        // Get a list of staticnodes
        try {
            val welvilin_api = WelvilinAPI(this)
            mApiUserInfo = welvilin_api.loadUserInfoFromFile()
            mApiStaticNodes = welvilin_api.loadStaticNodesFromFile()
        } catch (ex: Exception) {
            mLogger.e(
                "MUDEXP_00133: " +
                        "Failed to load static nodes information.",
                ex
            )
            // On a load failure, the filter settings, the list and the context menu registration
            // are all skipped, which leaves the screen empty.
            return
        }

        // Retrieve filtering pattern from share preferences
        getFilteringPatternFromPref()

        // Update list
        refreshStaticNodesList()
        registerForContextMenu(mList)
    }

    override fun onCreateContextMenu(
        menu: ContextMenu, v: View,
        menuInfo: ContextMenu.ContextMenuInfo
    ) {
        super.onCreateContextMenu(menu, v, menuInfo)
        val info = menuInfo as AdapterView.AdapterContextMenuInfo
        // Uses the filtered and sorted mStaticNodes, which matches the adapter's positions, to
        // title the menu with the node's location.
        val staticnodes_info = mStaticNodes!![info.position]
        val inflater = menuInflater
        inflater.inflate(R.menu.staticnodes_menu, menu)
        menu.setHeaderTitle(staticnodes_info.location)
        mListSelectedPosition = info.position
    }

    /**
     * Returns the sid of the first node in the unsorted API list whose location equals the given
     * text exactly, or 0 when the data is missing or nothing matches. Callers treat 0 and negative
     * values as no node.
     */
    private fun getSIDFromLocation(location: String): Int {
        if (mApiStaticNodes == null) return 0
        for (i in 0..mApiStaticNodes!!.staticnodes.size - 1) {
            if (location != mApiStaticNodes!!.staticnodes[i].location) continue
            return mApiStaticNodes!!.staticnodes[i].sid
        }
        return 0
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.node_status) {
            val location: String
            location = try {
                // The adapter item is the location string, so a node is identified by its location
                // and not by its list position.
                mList!!.adapter.getItem(mListSelectedPosition) as String
            } catch (ex: Exception) {
                mLogger.e(
                    "MUDEXP_00202: " +
                            "failed to get the item: " + mListSelectedPosition,
                    ex
                )
                return false
            }
            if (mApiStaticNodes == null) return false
            val sid = getSIDFromLocation(location)
            if (sid > 0) {
                val intent: Intent =
                    Intent(this, StaticNodeStatus::class.java)
                        .putExtra(packageName + ".SID", sid.toString())
                startActivity(intent)
            }
            return true
        } else if (item.itemId == R.id.node_pick) {
            val location: String
            location = try {
                mList!!.adapter.getItem(mListSelectedPosition) as String
            } catch (ex: Exception) {
                mLogger.e(
                    "MUDEXP_00203: " +
                            "failed to get the item: " + mListSelectedPosition,
                    ex
                )
                return false
            }
            val sid = getSIDFromLocation(location)
            if (sid > 0) {
                var usable_node = true
                // When the user's credits are zero or below, a node flagged as commercial
                // (commercial_node non-zero) is refused and the no-credit dialog is shown instead;
                // non-commercial nodes stay usable.
                if (mApiUserInfo!!.user.pay_credits <= 0.0 && mApiStaticNodes != null) {
                    for (k in 0..mApiStaticNodes!!.staticnodes.size - 1) {
                        if (mApiStaticNodes!!.staticnodes[k].sid == sid &&
                            mApiStaticNodes!!.staticnodes[k].commercial_node != 0
                        ) {
                            usable_node = false
                            runOnUiThread(mNoCreditRunnable)
                            break
                        }
                    }
                }
                if (usable_node) {
                    // Order matters: the engine gets the new sid first, the application is
                    // notified, and then saveConf reads the updated configuration from the engine
                    // before the activity finishes.
                    JniSetParam("welvilin.fullvpn_sid", sid.toString())
                    notifySIDChange(sid)
                    Toast.makeText(
                        this,
                        getString(R.string.sid_changed), Toast.LENGTH_SHORT
                    ).show()
                    saveConf()
                    finish()
                }
            }
            return true
        }
        return false
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.staticnodes_topmenu, menu)
        // Font-based icons replace the menu resources' icons for the filter and settings items.
        val filterIcon = IconDrawable(this, Iconify.IconValue.fa_filter)
            .colorRes(R.color.grey_light).actionBarSize()
        menu.findItem(R.id.filtering).icon = filterIcon
        val cogIcon = IconDrawable(this, Iconify.IconValue.fa_cog)
            .colorRes(R.color.grey_light)
            .actionBarSize()
        menu.findItem(R.id.setting).icon = cogIcon
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.filtering -> showFilteringAlertDialog()
            R.id.setting -> showSettingAlertDialog()
        }
        // Always delegates to the superclass, even for items handled here, so the return value
        // comes from AppCompatActivity.
        return super.onOptionsItemSelected(item)
    }

    private fun setConfSyncNeeds() {
        val mainapp: MainApplication
        try {
            // If the application is not a MainApplication, the method returns without touching
            // MainConfSync.
            mainapp = this.application as MainApplication
            // MainConfSync's thread uploads the conf once the engine's change stamp moves.
            MainConfSync.getInstance()
        } catch (e_cast: Exception) {
            return
        }
    }

    private fun saveConfFromString(conf: String) {
        val pref: SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(this)
        val editor: SharedPreferences.Editor = pref.edit()
        editor.putString(".conf", conf)
        // commit writes synchronously, so the value is stored before finish runs and the next
        // onCreate can read it.
        editor.commit()

        setConfSyncNeeds()
    }

    private fun saveConf() {
        // A null result from the engine is only logged as a warning, and the saved preference
        // keeps its previous value.
        val conf: String? = JniReadConfFile()
        if (conf != null) {
            mLogger.i("Saving .conf file into preferences...")
            saveConfFromString(conf)
        } else {
            mLogger.w("MUDEXP_00134: Failed to read the .conf file")
        }
    }

    private val mItemClickListener: AdapterView.OnItemClickListener =
        object : AdapterView.OnItemClickListener {
            public override fun onItemClick(
                parent: AdapterView<*>?,
                v: View,
                position: Int,
                id: Long,
            ) {
                // Open the listview option menu
                v.showContextMenu()
            }
        }

    override fun onDestroy() {
        super.onDestroy()
    }

    fun notifySIDChange(sid: Int) {
        val mainapp: MainApplication
        try {
            mainapp = this.application as MainApplication
            // Any failure, including the cast, is logged as a warning and does not stop the pick
            // from going ahead.
            mainapp.notifySIDChange()
        } catch (e: Exception) {
            Log.w("Welvilin", "MUDEXP_00226: Exception: " + e)
        }
    }

    inner class StaticNodesAdapter(items: ArrayList<String>) :
        ArrayAdapter<String?>(
            this@StaticNodes,
            R.layout.staticnodes_list, android.R.id.text1, items
        ) {
        public override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // The base adapter has already written the plain location into text1, so a recycled
            // row never keeps an older RTT line.
            val view = super.getView(position, convertView, parent)
            val node = mStaticNodes!![position] ?: return view
            val rtt = JniGetRTTAvg(node.sid)
            val location = node.location
            // Only nodes with a positive average get a second line. For example, an average of
            // 42.7 and a deviation of 3.9 are shown as "RTT avg 42 ms, stddev 3 ms" because both
            // values are truncated by toInt.
            if (rtt > 0) {
                val rttstd = JniGetRTTStd(node.sid)
                val tv = view.findViewById<View>(android.R.id.text1) as TextView
                tv.setText(
                    Html.fromHtml(
                        location +
                                " <br/><small>RTT avg " + rtt.toInt() + " ms, stddev " +
                                rttstd.toInt() + " ms</small>", Html.FROM_HTML_MODE_LEGACY
                    )
                )
            }
            return view
        }
    }

    companion object {
        init {
            // Loads the native library when the class is initialized, before any external function
            // on this screen can be called.
            System.loadLibrary("welvilin_android")
        }
    }
}
