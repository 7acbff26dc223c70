/*
 * Shows a two-row list for choosing the first and second node of a multipath setup. Each row's
 * subtitle comes from a stored SID read through the native JniGetParam and is matched against the
 * static node list loaded from file in onCreate. Tapping a row opens StaticNodesMultiPathList with
 * a POSITION extra of "first" or "second". The top-menu item opens the recommended-path screen.
 * The list is rebuilt in onResume, so a choice made on another screen shows up on return.
 */
package net.welvilin.vpn.ui.staticnodes

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.joanzapata.android.iconify.IconDrawable
import com.joanzapata.android.iconify.Iconify

import net.welvilin.vpn.R
import net.welvilin.vpn.api.WelvilinAPI
import net.welvilin.vpn.api.WelvilinAPIResp
import net.welvilin.vpn.main.MainLogger
import net.welvilin.vpn.ui.staticnodes.multipath.StaticNodesMultiPathList
import net.welvilin.vpn.ui.staticnodes.multipath.StaticNodesMultiPathRecommendedPathList
import net.welvilin.vpn.util.EdgeToEdgeHelper

/**
 * Row indexes must match the order of the items added in updateList and the cases handled in
 * getView.
 */
private const val STATICNODES_MULTIPATH_POS_FIRST_NODE = 0
private const val STATICNODES_MULTIPATH_POS_SECOND_NODE = 1

class StaticNodesMultiPath : AppCompatActivity() {
    /**
     * Stays null if loading in onCreate throws. In that case every row subtitle resolves to the
     * error string.
     */
    private var mApiStaticNodes: WelvilinAPIResp? = null
    private var mApiUserInfo: WelvilinAPIResp? = null
    private var mList: ListView? = null
    private val mLogger = MainLogger.getInstance()
    /**
     * Maps a row index to the POSITION value sent to the node list screen. Any other position
     * starts nothing.
     */
    private val mItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
        if (position == STATICNODES_MULTIPATH_POS_FIRST_NODE) {
            val intent = Intent(this@StaticNodesMultiPath, StaticNodesMultiPathList::class.java)
            // The extra key is built from the package name at run time, so the receiving screen
            // must read it with the same prefix.
            intent.putExtra("$packageName.POSITION", "first")
            startActivity(intent)
        }
        if (position == STATICNODES_MULTIPATH_POS_SECOND_NODE) {
            val intent = Intent(this@StaticNodesMultiPath, StaticNodesMultiPathList::class.java)
            intent.putExtra("$packageName.POSITION", "second")
            startActivity(intent)
        }
    }

    /**
     * Each call creates a new adapter, so getView runs again and re-reads the native parameters.
     * The item strings only fill text1 until getView replaces it with the HTML title and subtitle.
     */
    private fun updateList() {
        val items = ArrayList<String>()
        items.add(getString(R.string.first_node)) // STATICNODES_MULTIPATH_POS_FIRST_NODE
        items.add(getString(R.string.second_node)) // STATICNODES_MULTIPATH_POS_SECOND_NODE
        val adapter = StaticNodesMultiPathAdapter(items)
        // Attach the adapter to a ListView
        mList = findViewById(R.id.staticnodes_multipath_view)
        mList?.onItemClickListener = mItemClickListener
        mList?.adapter = adapter
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Create top menu
        menuInflater.inflate(R.menu.staticnodes_multipath_topmenu, menu)
        // The icon is drawn from an icon font in light grey at action-bar size and replaces the
        // menu item's own icon. Returning true makes the menu visible.
        val iconButton = IconDrawable(this, Iconify.IconValue.fa_arrows_h)
            .colorRes(R.color.grey_light)
            .actionBarSize()
        menu.findItem(R.id.recommended_path).icon = iconButton
        return true
    }

    private fun moveToRecommendedPathScreen() {
        val intent = Intent(this, StaticNodesMultiPathRecommendedPathList::class.java)
        startActivity(intent)
    }

    /**
     * The recommended-path item starts its screen but still falls through to super, whose result
     * is returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.recommended_path -> {
                moveToRecommendedPathScreen()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Enable edge-to-edge display
        EdgeToEdgeHelper.enableEdgeToEdge(this)
        
        // Inflate
        setContentView(R.layout.staticnodes_multipath)
        
        // Apply window insets for edge-to-edge display
        val rootView = findViewById<View>(android.R.id.content)
        rootView?.let {
            EdgeToEdgeHelper.applyWindowInsets(it)
        }
        
        // Failures are logged, not rethrown, and updateList still runs. If loadUserInfoFromFile
        // throws, the static nodes are never loaded either.
        try {
            val apiHandle = WelvilinAPI(this)
            mApiUserInfo = apiHandle.loadUserInfoFromFile()
            mApiStaticNodes = apiHandle.loadStaticNodesFromFile()
        } catch (e: Exception) {
            mLogger.e("MUDEXP_00308: Failed to load static nodes information.", e)
        }
        updateList()
    }

    override fun onResume() {
        super.onResume()
        // On first launch onResume follows onCreate, so the list is built twice.
        updateList() // Need to refresh.
    }

    /**
     * Declared as an inner class so it can reach the activity's mApiStaticNodes, getString and
     * JniGetParam.
     */
    inner class StaticNodesMultiPathAdapter : ArrayAdapter<String> {
        constructor(data: ArrayList<String>) : super(
            this@StaticNodesMultiPath,
            R.layout.staticnodes_multipath_listview, android.R.id.text1, data
        )

        /**
         * Does a linear scan for the SID, and the first matching entry wins. For example, SID 5
         * with no entry returns not_found, while an unloaded list returns error.
         */
        private fun getLocationBySID(sid: Int): String {
            if (mApiStaticNodes == null) return getString(R.string.error)
            for (i in 0 until mApiStaticNodes!!.staticnodes.size) {
                if (sid == mApiStaticNodes!!.staticnodes.get(i).sid) {
                    return mApiStaticNodes!!.staticnodes.get(i).location
                }
            }
            return getString(R.string.not_found)
        }

        /**
         * Worked cases: "0" gives auto_selection, "12" gives the location for SID 12, "abc" gives
         * error, and null or empty gives error.
         */
        private fun getFirstNodeString(): String {
            val firstNodeString = JniGetParam( "welvilin.fullvpn_sid_multipath_first")
            if (firstNodeString != null && firstNodeString.length > 0) {
                try {
                    val sidNumber = Integer.valueOf(firstNodeString)
                    return if (sidNumber == 0) {
                        // 0 means automatic selection
                        getString(R.string.auto_selection)
                    } else {
                        getLocationBySID(sidNumber.toInt())
                    }
                } catch (e: NumberFormatException) {
                    return getString(R.string.error)
                }
            }
            return getString(R.string.error)
        }

        /**
         * Unlike the first node, 0 is not special-cased here. "0" goes through getLocationBySID
         * and returns not_found unless some node has SID 0.
         */
        private fun getSecondNodeString(): String {
            val secondNodeString = JniGetParam("welvilin.fullvpn_sid_multipath_second")
            if (secondNodeString != null && secondNodeString.length > 0) {
                try {
                    val sidNumber = Integer.valueOf(secondNodeString)
                    return getLocationBySID(sidNumber)
                } catch (e: NumberFormatException) {
                    return getString(R.string.error)
                }
            }
            return getString(R.string.error)
        }

        /**
         * super.getView inflates or reuses the row layout and fills text1 with the plain item
         * string. That text is then replaced below.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val rootView = super.getView(position, convertView, parent)
            var res_name = ""
            var res_subname = ""
            when (position) {
                STATICNODES_MULTIPATH_POS_FIRST_NODE -> {
                    res_name = getString(R.string.first_node)
                    res_subname = getFirstNodeString()
                }
                STATICNODES_MULTIPATH_POS_SECOND_NODE -> {
                    res_name = getString(R.string.second_node)
                    res_subname = getSecondNodeString()
                }
                else -> res_name = getString(R.string.unknown)
            }
            val text1 = rootView.findViewById<TextView>(android.R.id.text1)
            // Puts the node name on the first line and the resolved location in small text on a
            // second line.
            val nodeString = "$res_name <br/><small>$res_subname</small>"
            text1.text = Html.fromHtml(nodeString, Html.FROM_HTML_MODE_LEGACY)
            return rootView
        }
    }

    /**
     * Declared external, so it binds to a native implementation at run time. Calling it before
     * that is registered throws UnsatisfiedLinkError.
     */
    external fun JniGetParam(keyname: String?): String?
}
