/*
 * Lets the user pick the static node for the "first" or "second" multipath leg, as chosen by an
 * intent extra. onCreate starts the native library with the configuration saved in preferences,
 * then loads user info and static nodes from files. It reads the filter settings and builds the
 * list through refreshStaticNodesList, which sorts and filters a copy of the nodes and keeps
 * mStaticNodes index-aligned with the shown rows. A tap opens the row's context menu, which
 * records the row position. onContextItemSelected then either opens a status screen or writes the
 * SID to a native parameter, notifies the application, copies the native configuration back into
 * preferences and finishes.
 */
package net.welvilin.vpn.ui.staticnodes.multipath

import android.content.Intent
import android.os.Bundle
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
import android.app.AlertDialog
import java.util.Locale
import net.welvilin.vpn.MainApplication
import net.welvilin.vpn.R
import net.welvilin.vpn.api.WelvilinAPI
import net.welvilin.vpn.api.WelvilinAPIResp
import net.welvilin.vpn.api.WelvilinAPIRespStaticNodes
import net.welvilin.vpn.main.MainConfSync
import net.welvilin.vpn.main.MainLogger
import net.welvilin.vpn.util.EdgeToEdgeHelper

/**
 * Select the static node for each multipath leg.
 */
class StaticNodesMultiPathList : AppCompatActivity() {

    // UI
    private var mList : ListView? = null
    /**
     * Replaced with a new adapter on every refresh, never updated in place.
     */
    private var mStaticNodesAdapter : StaticNodesAdapter? = null
    /**
     * Loaded once in onCreate and never reordered; getSIDFromLocation and the credit check search
     * this original order.
     */
    private var mApiStaticNodes : WelvilinAPIResp? = null
    /**
     * Its pay_credits value decides whether a commercial node may be picked.
     */
    private var mApiUserInfo : WelvilinAPIResp? = null

    // state
    private var mStaticNodes : ArrayList<WelvilinAPIRespStaticNodes>? = null
    /**
     * Expected to be "first" or "second"; only "first" adds the Auto Selection row and accepts SID
     * 0 as a pick.
     */
    private var mPosition : String? = null
    /**
     * Written by onCreateContextMenu and read by onContextItemSelected, so it indexes the rows as
     * shown after filtering, not the loaded list.
     */
    private var mListSelectedPosition = 0

    // logger
    private val mLogger = MainLogger.getInstance()

    // conf sync
    private val mConfSync = MainConfSync.getInstance()

    // filtering
    var mFilteringText : String? = null
    /**
     * Defaults match the defaults used when reading preferences.
     */
    var mFilteringSwitchName = true
    var mFilteringSwitchNameCaseSensitive = false
    var mFilteringSwitchPing = false

    /**
     * Show the alert that there are no credits for a commercial node.
     */
    private val mNoCreditRunnable = Runnable {
        val builder = AlertDialog.Builder(this@StaticNodesMultiPathList)

        builder.setMessage(getString(R.string.pref_nodes_nocredits))
            .setCancelable(false)
            .setPositiveButton(getString(R.string.ok)) { dialog, id ->
            }
        val alert = builder.create()
        alert.show()
    }

    /**
     * Returns the configuration text saved by saveConfFromString, or an empty string if none;
     * onCreate hands it to JniLibInit.
     */
    private fun getConfFile() : String? {
        val pref = PreferenceManager.getDefaultSharedPreferences(this)

        return pref.getString(".conf", "")
    }

    /**
     * Rebuilds stringList and mStaticNodes in the same order, so row N of the adapter and
     * mStaticNodes[N] describe one node; getView, the click listener and the context menu all rely
     * on this pairing.
     */
    fun refreshStaticNodesList() {
        val stringList = ArrayList<String>()

        // Any of these early returns keeps the previous adapter, so the list is not cleared.
        if (mList == null) return
        if (mApiStaticNodes == null) return
        if (mApiStaticNodes!!.staticnodes == null) return

        val pattern = mFilteringText
        val totalSize = mApiStaticNodes!!.staticnodes.size
        // Sorting a copy leaves mApiStaticNodes in its loaded order.
        val sortedNodes = arrayOfNulls<WelvilinAPIRespStaticNodes>(totalSize)
        for (i in 0..totalSize - 1) {
            sortedNodes[i] = mApiStaticNodes!!.staticnodes.get(i)
        }

        // sort by ping or by name
        try {
            // With ping sorting, a negative RTT (no measurement) counts as 0, so unmeasured nodes
            // sort first. When ping sorting is off, the name switch picks ascending (true) or
            // descending (false) location order.
            sortedNodes.sortWith { x, y ->
                if (mFilteringSwitchPing) {
                    // Each comparison makes a native call, so a sort costs several RTT lookups per
                    // node.
                    var rttX = JniGetRTTAvg(x!!.sid)
                    var rttY = JniGetRTTAvg(y!!.sid)

                    if (rttX < 0) {
                        rttX = 0.0
                    }
                    if (rttY < 0) {
                        rttY = 0.0
                    }
                    // Example: RTTs of -1 and 30 become 0 and 30, so the unmeasured node sorts
                    // first.
                    rttX.compareTo(rttY)
                } else if (mFilteringSwitchName) {
                    // String.compareTo is case-sensitive, so "Zurich" sorts before "amsterdam"
                    // because uppercase letters order before lowercase.
                    x!!.location.compareTo(y!!.location)
                } else {
                    y!!.location.compareTo(x!!.location)
                }
            }
        } catch (ex: Exception) {
            // After a failed sort the list is still built from the array in whatever order it
            // holds.
            mLogger.e("MUDEXP_00312: Failed to sort the staticnodes.  Ignored.", ex)
        }

        mStaticNodes = ArrayList()

        // if the position is the first leg, add the automatic selection to the list.
        if (mPosition.equals("first")) {
            // A synthetic row with SID 0 added before filtering, so it is always row 0 and is
            // never hidden by the filter text.
            val autoNode = WelvilinAPIRespStaticNodes()

            stringList.add("Auto Selection")
            autoNode.commercial_node = 1
            autoNode.sid = 0
            autoNode.location = "Auto Selection"
            autoNode.ip = ""
            mStaticNodes!!.add(autoNode)
        }

        nodes@ for (i in 0..totalSize - 1) {
            val s = sortedNodes[i]
            val loc = s!!.location

            // filter
            if ((pattern != null) && (pattern.length > 0)) {
                if (mFilteringSwitchNameCaseSensitive) {
                    // Plain substring match: "Tok" matches "Tokyo" but "tok" does not.
                    if (loc.indexOf(pattern) == -1) {
                        continue@nodes
                    }
                } else {
                    // Both sides are lowercased with the default locale, so "tok" matches "Tokyo"
                    // here.
                    if (loc.lowercase(Locale.getDefault()).indexOf(pattern.lowercase(Locale.getDefault())) == -1) {
                        continue@nodes
                    }
                }
            }

            stringList.add(loc)
            mStaticNodes!!.add(s)
        }

        mLogger.i("UI: multipath staticnodes list refreshed: rows=${stringList.size}, total=$totalSize, filter=\"${pattern ?: ""}\", sortByPing=${mFilteringSwitchPing}, sortByNameAsc=${mFilteringSwitchName}, position=$mPosition")
        // Setting a new adapter redraws the list, and getView reads RTTs again.
        mStaticNodesAdapter = StaticNodesAdapter(stringList)
        mList!!.adapter = mStaticNodesAdapter
    }

    // pref from & save to config
    private fun getFilteringPatternFromPref() {
        val pref = PreferenceManager.getDefaultSharedPreferences(this)

        // A missing key yields an empty pattern, which refreshStaticNodesList treats as no filter.
        mFilteringText = pref.getString(".filtering_text", "")
        mFilteringSwitchName = pref.getBoolean(".filtering_switch_name", true)
        mFilteringSwitchNameCaseSensitive = pref.getBoolean(".filtering_switch_name_case", false)
        mFilteringSwitchPing = pref.getBoolean(".filtering_switch_ping", false)
    }

    /**
     * Each value is written in its own asynchronous apply; a null mFilteringText removes the key,
     * so the next read returns the empty default.
     */
    fun saveFilteringPatternIntoPref() {
        val pref = PreferenceManager.getDefaultSharedPreferences(this)

        pref.edit().putString(".filtering_text", mFilteringText).apply()
        pref.edit().putBoolean(".filtering_switch_name", mFilteringSwitchName).apply()
        pref.edit().putBoolean(".filtering_switch_name_case", mFilteringSwitchNameCaseSensitive).apply()
        pref.edit().putBoolean(".filtering_switch_ping", mFilteringSwitchPing).apply()
    }

    /**
     * Show the filtering option alert dialog.
     */
    private fun showFilteringAlertDialog() {
        // The sort checks ping before name, so ping would take priority; clearing it here gives
        // name sorting priority when both are on.
        if ((mFilteringSwitchName) && (mFilteringSwitchPing)) {
            mFilteringSwitchPing = false
        }

        val fg = StaticNodesMultiPathFilteringFragment()
        fg.show(supportFragmentManager, "staticnodes_filtering_fragment")
    }

    private fun showSettingAlertDialog() {
        val fg = StaticNodesMultiPathSettingFragment()
        fg.show(supportFragmentManager, "staticnodes_setting_fragment")
    }

    /**
     * All variables are reset.  Data is not restored across the screen orientation or theme change.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EdgeToEdgeHelper.enableEdgeToEdge(this)

        // Runs before the layout is set and before any RTT call, passing the files directory and
        // the saved configuration (possibly empty).
        JniLibInit(applicationContext.filesDir.absolutePath, getConfFile(), 3)
        setContentView(R.layout.staticnodes)

        // Edge-to-Edge: Apply system bar insets to the content root view
        val contentLayout = findViewById<View>(android.R.id.content)
        contentLayout?.let { EdgeToEdgeHelper.applyWindowInsets(it) }

        // The extra key is prefixed with the package name; a missing extra leaves mPosition null,
        // which matches neither "first" nor "second".
        mPosition = intent.getStringExtra("${packageName}.POSITION")

        mList = findViewById<ListView>(R.id.staticnodes_list)
        mList!!.setOnItemClickListener(mItemClickListener)

        mLogger.i("UI: Moved in the multipath staticnodes screen.")

        // On a load failure onCreate returns before the filter prefs, the refresh and the
        // context-menu registration, so the list stays empty and taps open no menu.
        try {
            val api = WelvilinAPI(this)

            mApiUserInfo = api.loadUserInfoFromFile()
            mApiStaticNodes = api.loadStaticNodesFromFile()
        } catch (ex: Exception) {
            mLogger.e("MUDEXP_00313: Failed to load static nodes information.", ex)
            return
        }

        getFilteringPatternFromPref()
        refreshStaticNodesList()

        // Required for view.showContextMenu in the click listener to reach onCreateContextMenu.
        registerForContextMenu(mList)
    }

    /**
     * StaticNodes list adapter.
     */
    inner class StaticNodesAdapter(items : ArrayList<String>) : ArrayAdapter<String>(
        this@StaticNodesMultiPathList,
        R.layout.staticnodes_list,
        android.R.id.text1,
        items) {

        /**
         * Looks up the node by the same position as the row string, relying on
         * refreshStaticNodesList keeping both lists aligned.
         */
        override fun getView(position: Int,
                    convertView: View?,
                    parent: ViewGroup): View {
            val view = super.getView(position, convertView, parent)
            val staticNode = mStaticNodes!!.get(position)

            if (staticNode != null) {
                val avg = JniGetRTTAvg(staticNode.sid)
                val loc = staticNode.location

                // Only a positive average replaces the plain location text; for 0 or a negative
                // value the row keeps what super.getView set.
                if (avg > 0.0) {
                    val std = JniGetRTTStd(staticNode.sid)
                    // toInt truncates, so an average of 42.7 shows as 42 ms; the location is
                    // placed into the HTML as is.
                    view.findViewById<TextView>(android.R.id.text1).setText(Html.fromHtml("${loc} <br/><small>RTT avg ${avg.toInt()} ms, stddev ${std.toInt()} ms</small>", Html.FROM_HTML_MODE_LEGACY))
                }
            }

            return view
        }
    }

    // OnItemClickListener
    private val mItemClickListener: AdapterView.OnItemClickListener =
        AdapterView.OnItemClickListener { parent, view, position, id ->
            val sid = mStaticNodes?.getOrNull(position)?.sid ?: -1
            // getOrNull makes an out-of-range position log sid -1 and location "null" instead of
            // throwing.
            val location = mStaticNodes?.getOrNull(position)?.location ?: "null"

            mLogger.i("UI: multipath staticnodes item clicked: position=$position, id=$id, sid=$sid, location=\"$location\", pickPosition=$mPosition")

            // Open the row's context menu on a single tap.
            val shown = view.showContextMenu()
            // A single tap thus leads to the same menu a long press would, through
            // registerForContextMenu.
            mLogger.i("UI: multipath staticnodes showContextMenu result=$shown, position=$position, sid=$sid, pickPosition=$mPosition")
        }

    /**
     * The context menu of the item.
     */
    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo)

        // The cast holds because the menu is registered on a ListView, which supplies
        // AdapterContextMenuInfo.
        val info = menuInfo as AdapterView.AdapterContextMenuInfo
        val staticNode = mStaticNodes!!.get(info.position)

        val inflater = menuInflater

        inflater.inflate(R.menu.staticnodes_menu, menu)

        mLogger.i("UI: multipath staticnodes context menu: position=${info.position}, sid=${staticNode?.sid ?: -1}, location=\"${staticNode?.location ?: "null"}\", pickPosition=$mPosition")
        menu.setHeaderTitle(staticNode.location)
        // Saved so that onContextItemSelected, which gets no row info, knows which row was chosen.
        mListSelectedPosition = info.position
    }

    /**
     * Linear search of the loaded list by location text. The first match wins, so duplicate
     * location names resolve to the earlier node. It returns 0 when nothing matches or no nodes
     * are loaded, which is the case for the Auto Selection row.
     */
    private fun getSIDFromLocation(location : String?) : Int {
        if (mApiStaticNodes == null) {
            return 0
        }
        for (i in 0..mApiStaticNodes!!.staticnodes.size - 1) {
            if (location == mApiStaticNodes!!.staticnodes.get(i)!!.location) {
                return mApiStaticNodes!!.staticnodes.get(i)!!.sid
            }
        }
        return 0
    }

    override fun onContextItemSelected(_item: MenuItem): Boolean {
        if (_item.itemId == R.id.node_status) {
            var item : String?

            try {
                // The row text is turned back into a SID by name, not through mStaticNodes.
                item = mList!!.adapter.getItem(mListSelectedPosition) as String
            } catch (ex: Exception) {
                mLogger.e("MUDEXP_00314: failed to get the item: ${mListSelectedPosition}", ex)
                return false
            }

            if (mApiStaticNodes == null) {
                return false
            }
            val sid = getSIDFromLocation(item)
            // The Auto Selection row resolves to 0, so the status screen is skipped but the item
            // is still reported as handled.
            if (sid > 0) {
                val intent = Intent(this, StaticNodeMultiPathStatus::class.java)
                intent.putExtra("${packageName}.SID", sid.toString())
                startActivity(intent)
            }
            return true
        } else if (_item.itemId == R.id.node_pick) {
            mLogger.i("UI: multipath staticnodes node_pick entered: selectedPosition=$mListSelectedPosition, pickPosition=$mPosition")

            var item : String?

            try {
                item = mList!!.adapter.getItem(mListSelectedPosition) as String
            } catch (ex: Exception) {
                mLogger.e("MUDEXP_00315: failed to get the item: ${mListSelectedPosition}", ex)
                return false
            }

            val sid = getSIDFromLocation(item)
            mLogger.i("UI: multipath staticnodes node_pick item=\"${item}\", sid=${sid}, pickPosition=$mPosition, payCredits=${mApiUserInfo?.user?.pay_credits ?: -1.0}")

            // If the SID is found, apply it.
            if (sid > 0) {
                val nodes = mApiStaticNodes!!
                val user = mApiUserInfo!!

                // Only users with no remaining credits are checked; a node whose commercial_node
                // is non-zero is then refused and the dialog is shown.
                if (user.user.pay_credits <= 0) {
                    for (i in 0..nodes.staticnodes.size -1) {
                        if (nodes.staticnodes.get(i)!!.sid == sid) {
                            if (nodes.staticnodes.get(i)!!.commercial_node != 0) {
                                mLogger.i("UI: multipath staticnodes node_pick blocked by no credits: sid=$sid")
                                // runOnUiThread runs the dialog at once when already on the UI
                                // thread, as it is in this callback.
                                runOnUiThread(mNoCreditRunnable)
                                return true
                            }
                        }
                    }
                }

                // With an unknown position nothing is written, yet the notify, save and finish
                // steps below still run.
                if (mPosition.equals("first")) {
                    val result =JniSetParam("welvilin.fullvpn_sid_multipath_first", sid.toString())
                    mLogger.i("UI: multipath staticnodes node_pick set welvilin.fullvpn_sid_multipath_first=$sid, result=$result")
                } else if (mPosition.equals("second")) {
                    val result =JniSetParam("welvilin.fullvpn_sid_multipath_second", sid.toString())
                    mLogger.i("UI: multipath staticnodes node_pick set welvilin.fullvpn_sid_multipath_second=$sid, result=$result")
                } else {
                    mLogger.w("MUDEXP_00424: multipath staticnodes node_pick has unknown position: pickPosition=$mPosition, sid=$sid")
                }

                // saveConf runs after JniSetParam, so the configuration it reads from native code
                // already holds the new SID.
                notifySIDChange()
                Toast.makeText(this, getString(R.string.sid_changed), Toast.LENGTH_SHORT).show()
                saveConf()

                finish()
                return true
            } else {
                // automatic mode is selected
                if (mPosition.equals("first")) {
                    val result = JniSetParam("welvilin.fullvpn_sid_multipath_first", sid.toString())
                    mLogger.i("UI: multipath staticnodes node_pick set welvilin.fullvpn_sid_multipath_first=$sid, result=$result")
                    notifySIDChange()
                    Toast.makeText(this, getString(R.string.sid_changed), Toast.LENGTH_SHORT).show()
                    saveConf()
                    finish()
                    return true
                } else {
                    // For the second leg an unresolved name writes nothing and the screen stays
                    // open.
                    mLogger.w("MUDEXP_00425: multipath staticnodes node_pick failed to resolve sid: item=\"$item\", selectedPosition=$mListSelectedPosition, pickPosition=$mPosition")
                    return true
                }
            }
        }
        // Items other than status and pick are not handled here.
        return false
    }

    /*
     * Menu
     */

    /**
     * Create the menu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        val inflater = menuInflater

        inflater.inflate(R.menu.staticnodes_topmenu, menu)

        // set icon
        val filtering = IconDrawable(this, Iconify.IconValue.fa_filter)
            .colorRes(R.color.grey_light)
            .actionBarSize()
        // Both items are assumed to exist in the inflated menu; each gets a font icon in place of
        // any icon from the menu resource.
        val filteringMenuItem = menu.findItem(R.id.filtering)

        filteringMenuItem.setIcon(filtering)

        // set icon
        val setting = IconDrawable(this, Iconify.IconValue.fa_cog)
            .colorRes(R.color.grey_light)
            .actionBarSize()
        val settingsMenuItem = menu.findItem(R.id.setting)

        settingsMenuItem.setIcon(setting)

        return true
    }

    /**
     * Menu handler.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.filtering -> {
                showFilteringAlertDialog()
                return true
            }
            R.id.setting -> {
                showSettingAlertDialog()
                return true
            }
        }
        // Unhandled items, such as Up navigation, fall through to the default handling.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Uses synchronous commit, unlike the apply calls for the filter settings, and writes the same
     * ".conf" key that getConfFile reads on the next onCreate.
     */
    private fun saveConfFromString(conf : String) {
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val edit = pref.edit()

        edit.putString(".conf", conf)
        edit.commit()
    }

    /**
     * Save configuration.
     */
    private fun saveConf() {
        // A null result leaves the previously saved configuration in preferences unchanged.
        val conf = JniReadConfFile()
        if (conf != null) {
            mLogger.i("Saving .conf file into preferences...")
            saveConfFromString(conf)
        } else {
            mLogger.w("MUDEXP_00316: Failed to read the .conf file")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Notify the SID change.
     * The callback code expects the application object is a type of MainApplication.
     */
    fun notifySIDChange() {
        // If the application is not a MainApplication, the cast throws and the change is only
        // logged, not delivered.
        try {
            val app = application as MainApplication
            app.notifySIDChange()
        } catch (e: Exception) {
            Log.w("Welvilin", "MUDEXP_00317: Exception: $e")
        }
    }

    // JNI
    external fun JniLibInit(rootdir : String, conf : String?, init_from : Int) : Int
    /**
     * The sort treats a negative result as no measurement, and getView shows RTT text only for
     * positive values.
     */
    external fun JniGetRTTAvg(sid : Int) : Double
    external fun JniGetRTTStd(sid : Int) : Double
    external fun JniReadConfFile() : String?
    external fun JniSetParam(key : String, value : String) : Int

    companion object {
        // Load the 'welvilin_android' native library when the class is loaded.
        init {
            // Runs when the class is initialized, so the library is loaded before any external
            // method is called.
            System.loadLibrary("welvilin_android")
        }
    }
}
