/*
 * Shows two fixed rows, first node and second node. Each row displays the location of a static
 * node whose SID comes from the native JniGetParam lookup. onCreate loads user info and
 * static-node data from file once. updateList builds a fresh adapter on create and on every
 * resume, and getView re-reads the SID parameters each time a row is drawn. Tapping a row opens
 * StaticNodesAdvancedList with a "first" or "second" position extra, and the action-bar item opens
 * the recommended-path list.
 */
package net.welvilin.vpn.ui.staticnodes

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.Menu
import android.view.MenuItem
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
import net.welvilin.vpn.ui.staticnodes.advanced.StaticNodesAdvancedList
import net.welvilin.vpn.ui.staticnodes.advanced.StaticNodesAdvancedRecommendedPathList
import net.welvilin.vpn.util.EdgeToEdgeHelper

/**
 * Row indexes shared by the click listener and the adapter's getView; they match the order in
 * which updateList adds labels.
 */
internal const val STATICNODES_ADVANCED_POS_FIRST_NODE = 0

internal const val STATICNODES_ADVANCED_POS_SECOND_NODE = 1

class StaticNodesAdvanced : AppCompatActivity() {
	private val mLogger = MainLogger.getInstance()
	private var mList: ListView? = null
	private var mApiUserInfo: WelvilinAPIResp? = null
	/**
	 * Filled once in onCreate; it stays null if loading failed, and the adapter then shows the
	 * error string.
	 */
	private var mApiStaticNodes: WelvilinAPIResp? = null

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.staticnodes_advanced_topmenu, menu)

		// Builds a font-icon drawable, fa_arrows_h, tinted light grey and sized for the action
		// bar.
		val icon = IconDrawable(
			this,
			Iconify.IconValue.fa_arrows_h
		)
			.colorRes(R.color.grey_light)
			.actionBarSize()
		menu.findItem(R.id.recommended_path).setIcon(icon)
		return true
	}

	private fun moveToRecommendedPathScreen() {
		val intent = Intent(this, StaticNodesAdvancedRecommendedPathList::class.java)
		startActivity(intent)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		val id = item.itemId
		if (id == R.id.recommended_path) {
			moveToRecommendedPathScreen()
		}
		// Runs even after handling the recommended-path item, so the superclass result is what
		// gets returned.
		return super.onOptionsItemSelected(item)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		EdgeToEdgeHelper.enableEdgeToEdge(this)
		setContentView(R.layout.staticnodes_advanced)

		// Apply window insets to content view
		findViewById<android.view.View>(android.R.id.content)?.let {
			EdgeToEdgeHelper.applyWindowInsets(it)
		}

		// A load failure is only logged; the list is still built, and its rows then read as
		// errors.
		try {
			val api = WelvilinAPI(this)
			mApiUserInfo = api.loadUserInfoFromFile()
			mApiStaticNodes = api.loadStaticNodesFromFile()
		} catch (ex: Exception) {
			mLogger.e("MUDEXP_00338: Failed to load static nodes information.", ex)
		}
		updateList()
	}

	override fun onResume() {
		super.onResume()
		// Rebuilding on resume redraws the rows, so locations are looked up again when returning
		// from another screen.
		updateList()
	}

	private fun updateList() {
		// These labels are only the adapter's backing items; getView replaces the displayed text
		// for each row.
		val items = ArrayList<String?>()
		items.add(getString(R.string.first_node))
		items.add(getString(R.string.second_node))

		val adapter = StaticNodesAdvancedAdapter(items)
		mList = findViewById(R.id.staticnodes_advanced_view)
		mList?.onItemClickListener = mItemClickListener
		mList?.adapter = adapter
	}

	private val mItemClickListener: AdapterView.OnItemClickListener =
		AdapterView.OnItemClickListener { _, _, position, _ ->
			if (position == STATICNODES_ADVANCED_POS_FIRST_NODE) {
				val intent = Intent(
					this
				,
					StaticNodesAdvancedList::class.java
				)
				intent.putExtra(packageName + ".POSITION", "first")
				startActivity(intent)
			}
			if (position == STATICNODES_ADVANCED_POS_SECOND_NODE) {
				val intent = Intent(this,
					StaticNodesAdvancedList::class.java
				)
				intent.putExtra(packageName + ".POSITION", "second")
				startActivity(intent)
			}
		}

	inner class StaticNodesAdvancedAdapter(items: ArrayList<String?>) :
		ArrayAdapter<String?>(this, R.layout.staticnodes_advanced_listview, android.R.id.text1, items) {
		/**
		 * Scans the static-node list linearly and returns the location of the first entry with a
		 * matching sid. Missing data yields the error string, and no match yields not_found; for
		 * example, a sid of 5 absent from the list gives not_found.
		 */
		private fun getLocationBySID(sid: Int): String {
			if (mApiStaticNodes == null) {
				return getString(R.string.error)
			}
			val count = mApiStaticNodes!!.staticnodes.size
			for (i in 0 until count) {
				if (sid == mApiStaticNodes!!.staticnodes[i].sid) {
					return mApiStaticNodes!!.staticnodes[i].location
				}
			}
			return getString(R.string.not_found)
		}

		private val firstNodeString: String
			get() = try {
			// A null parameter falls through the elvis operator to the error string. A non-numeric
			// value throws NumberFormatException from toInt, which is caught, logged and also
			// turned into the error string.
			JniGetParam("welvilin.fullvpn_sid_advanced_first")?.let {
				getLocationBySID(
					it.toInt()
				)
			} ?: getString(R.string.error)
			} catch (e: NumberFormatException) {
				mLogger.e("MUDEXP_00357: Failed to parse first node SID", e)
				getString(R.string.error)
			}

		private val secondNodeString: String
			get() = try {
			// Same resolution as the first node, using the second-node parameter key.
			JniGetParam("welvilin.fullvpn_sid_advanced_second")?.let {
				getLocationBySID(
					it.toInt()
				)
			} ?: getString(R.string.error)
			} catch (e: NumberFormatException) {
				mLogger.e("MUDEXP_00358: Failed to parse second node SID", e)
				getString(R.string.error)
			}

		override fun getView(position: Int, convertView: android.view.View?, container: ViewGroup): android.view.View {
			// The superclass inflates or reuses the row view, and only its text1 is rewritten
			// below.
			val view = super.getView(position, convertView, container)
			var title = ""
			var location = ""

			when (position) {
				STATICNODES_ADVANCED_POS_FIRST_NODE -> {
					title = getString(R.string.first_node)
					location = firstNodeString
				}
				STATICNODES_ADVANCED_POS_SECOND_NODE -> {
					title = getString(R.string.second_node)
					location = secondNodeString
				}
				else -> {
					// Positions beyond the two known rows keep an empty location.
					title = getString(R.string.unknown)
				}
			}

			val txt = view.findViewById<TextView>(android.R.id.text1)
			// Title and location are joined as HTML with a line break, with the location in small
			// text; both values are inserted as-is into the markup.
			val textString = "$title <br/><small>$location</small>"
			txt.text = Html.fromHtml(textString, Html.FROM_HTML_MODE_LEGACY)
			return view
		}
	}

	/**
	 * Native lookup of a parameter by key; callers treat null as an absent value.
	 */
	external fun JniGetParam(key: String): String?
}
