/*
 * Shows the static nodes loaded from files as a filterable, sortable list and lets the user pick
 * one for the "first" or "second" slot named by the intent's POSITION extra. onCreate loads user
 * info and static nodes, restores the filter settings from preferences and calls
 * refreshStaticNodesList. That method sorts a copy of the nodes, filters them by location text and
 * fills mStaticNodes and the adapter with rows in the same order. The context menu handler maps
 * the chosen row's location back to a sid and either opens a status screen or writes the sid
 * through JniSetParam. After a pick the native conf text is stored in preferences under ".conf",
 * the key that getConfFile passes to JniLibInit on the next start.
 */
package net.welvilin.vpn.ui.staticnodes.advanced

import android.app.AlertDialog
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

import java.util.ArrayList
import java.util.Arrays

import net.welvilin.vpn.MainApplication
import net.welvilin.vpn.R
import net.welvilin.vpn.api.WelvilinAPI
import net.welvilin.vpn.api.WelvilinAPIResp
import net.welvilin.vpn.api.WelvilinAPIRespStaticNodes
import net.welvilin.vpn.main.MainConfSync
import net.welvilin.vpn.main.MainLogger
import net.welvilin.vpn.util.EdgeToEdgeHelper

class StaticNodesAdvancedList : AppCompatActivity() {

	private val mLogger = MainLogger.getInstance()
	private val mConfSync = MainConfSync.getInstance()

	private var mList: ListView? = null
	/**
	 * Rows currently shown, in display order; index i here matches row i of the adapter, which
	 * getView and onCreateContextMenu rely on.
	 */
	private var mStaticNodes :ArrayList<WelvilinAPIRespStaticNodes>? = null
	private var mStaticNodesAdapter: StaticNodesAdapter? = null
	/**
	 * Value of the intent extra <package>.POSITION; only "first" and "second" choose a setting key
	 * in node_pick.
	 */
	private var mPosition: String? = null
	private var mApiUserInfo: WelvilinAPIResp? = null
	/**
	 * Node list as loaded from file and never reordered; getSIDFromLocation searches this list,
	 * not the sorted one.
	 */
	private var mApiStaticNodes: WelvilinAPIResp? = null

	/**
	 * Filter state is public and mutable so code outside this class can change it;
	 * refreshStaticNodesList reads it and saveFilteringPatternIntoPref stores it.
	 */
	var mFilteringText: String? = null
	/**
	 * True sorts by location ascending and false sorts descending, unless mFilteringSwitchPing is
	 * set, which takes precedence in the comparator.
	 */
	var mFilteringSwitchName: Boolean = true
	var mFilteringSwitchNameCaseSensitive: Boolean = false
	var mFilteringSwitchPing: Boolean = false

	// Position of the selected item in the displayed (filtered and sorted) list.
	private var mListSelectedPosition: Int = 0

	/**
	 * Returns the saved conf text, or an empty string when none has been stored yet;
	 * saveConfFromString writes the same key.
	 */
	private fun getConfFile(): String? {
		val key = ".conf"
		val sp = PreferenceManager.getDefaultSharedPreferences(this)
		return sp.getString(key, "")
	}

	external fun JniLibInit(rootdir: String?, conf: String?, initFrom: Int): Int
	external fun JniGetRTTAvg(sid : Int) : Double
	external fun JniGetRTTStd(sid : Int) : Double
	external fun JniSetParam(key: String?, value: String?): Int
	external fun JniReadConfFile(): String?

	companion object {
		// Loads the native library when the class is first initialized, before any external
		// function here can be called.
		init {
			System.loadLibrary("welvilin_android")
		}
	}

	/**
	 * Rebuilds the adapter from mApiStaticNodes using the current filter fields, and returns
	 * without touching the list if the view or the loaded nodes are missing.
	 */
	fun refreshStaticNodesList() {
		val slist = ArrayList<String>()

		if (mList == null) {
			return
		}

		if (mApiStaticNodes == null) {
			return
		}

		val staticNodes = mApiStaticNodes!!
		if (staticNodes.staticnodes == null) {
			return
		}

		val filteringText = mFilteringText

		val size = staticNodes.staticnodes.size
		// Sorts a copy, so the order in mApiStaticNodes stays as loaded.
		val sns : Array<WelvilinAPIRespStaticNodes?> = arrayOfNulls(size)
		for (i in 0 .. (size - 1)) {
			sns[i] = staticNodes.staticnodes[i]
		}
		try {
			// Ping mode orders by ascending RTT average, with negative averages counted as 0 so
			// those nodes come first; otherwise it orders by location, ascending when
			// mFilteringSwitchName is true and descending when false.
			Arrays.sort(sns, Comparator<WelvilinAPIRespStaticNodes?>{n1, n2 ->
				if (mFilteringSwitchPing) {
					val avg1 = JniGetRTTAvg(n1!!.sid)
					val avg2 = JniGetRTTAvg(n2!!.sid)
					val n1 = if (avg1 < 0) {0.0} else {avg1}
					val n2 = if (avg2 < 0) {0.0} else {avg2}
					n1.compareTo(n2)
				} else if (mFilteringSwitchName) {
					n1!!.location.compareTo(n2!!.location)
				} else {
					n2!!.location.compareTo(n1!!.location)
				}
			})
		} catch (e: Exception) {
			// A failed sort is logged, and the list is still built from sns as it stands.
			mLogger.e("MUDEXP_00328: Failed to sort the staticnodes.  Ignored.", e)
		}

		mStaticNodes = ArrayList<WelvilinAPIRespStaticNodes>()

		for (i in 0 .. (size - 1)) {
			val sn = sns[i]!!
			val name = sn.location

			// Keeps a node only if its location contains the filter text, and empty or null text
			// keeps all nodes. For example "tok" matches "Tokyo 2" only in the case-insensitive
			// mode.
			if (!(filteringText.isNullOrEmpty())) {
				if (mFilteringSwitchNameCaseSensitive) {
					if (name.indexOf(filteringText) == -1) {
						continue
					}
				} else {
					if (name.toLowerCase().indexOf(filteringText.toLowerCase()) == -1) {
						continue
					}
				}
			}

			slist.add(name)
			// slist and mStaticNodes get the same entries in the same order, so their positions
			// line up.
			mStaticNodes?.add(sn)
		}

		mLogger.i("UI: advanced staticnodes list refreshed: rows=" + slist.size + ", total=" + size + ", filter=\"" + (filteringText ?: "") + "\"" +
			", sortByPing=" + mFilteringSwitchPing + ", sortByNameAsc=" + mFilteringSwitchName + ", position=" + mPosition)

		mStaticNodesAdapter = StaticNodesAdapter(slist)
		mList!!.setAdapter(mStaticNodesAdapter)
	}

	private fun getFilteringPatternFromPref() {
		val sp = PreferenceManager.getDefaultSharedPreferences(this)

		mFilteringText = sp.getString(".filtering_text", "")
		mFilteringSwitchName = sp.getBoolean(".filtering_switch_name", true)
		mFilteringSwitchNameCaseSensitive = sp.getBoolean(".filtering_switch_name_case", false)
		mFilteringSwitchPing = sp.getBoolean(".filtering_switch_ping", false)
	}

	fun saveFilteringPatternIntoPref()
	{
		val sp = PreferenceManager.getDefaultSharedPreferences(this)

		// Each key is written with its own editor and apply, so the four writes are saved
		// asynchronously.
		sp.edit().putString(".filtering_text", mFilteringText).apply()
		sp.edit().putBoolean(".filtering_switch_name", mFilteringSwitchName).apply()
		sp.edit().putBoolean(".filtering_switch_name_case", mFilteringSwitchNameCaseSensitive).apply()
		sp.edit().putBoolean(".filtering_switch_ping", mFilteringSwitchPing).apply()
	}

	private fun showFilteringAlertDialog() {
		// Name and ping sorting are not both left on; before the dialog opens, ping is cleared in
		// favour of name.
		if (mFilteringSwitchName && mFilteringSwitchPing) {
			mFilteringSwitchPing = false
		}
		val dialogFragment = StaticNodesAdvancedFilteringFragment()
		dialogFragment.show(supportFragmentManager, "staticnodes_filtering_fragment")
	}

	private fun showSettingAlertDialog() {
		val dialogFragment = StaticNodesAdvancedSettingFragment()
		dialogFragment.show(supportFragmentManager, "staticnodes_setting_fragment")
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		EdgeToEdgeHelper.enableEdgeToEdge(this)

		// Initialize the JNI library
		JniLibInit(
			applicationContext.getFilesDir().getAbsolutePath(),
			getConfFile(),
			3
		)

		setContentView(R.layout.staticnodes)

		// Apply window insets to the root view
		val rootView = findViewById<View>(android.R.id.content)
		if (rootView != null) {
			EdgeToEdgeHelper.applyWindowInsets(rootView)
		}

		val fname = packageName + ".POSITION"
		val intent: Intent = getIntent()
		// May be null if the caller sent no extra, in which case node_pick logs an unknown
		// position.
		mPosition = intent.getStringExtra(fname)

		mList = findViewById<View>(R.id.staticnodes_list) as ListView
		mList!!.onItemClickListener = mItemClickListener
		mLogger.i("UI: Moved in the advanced staticnodes screen.")

		try {
			val api = WelvilinAPI(this)
			mApiUserInfo = api.loadUserInfoFromFile()
			mApiStaticNodes = api.loadStaticNodesFromFile()
		} catch (e: Exception) {
			mLogger.e("MUDEXP_00329: Failed to load static nodes information.", e)
			// On load failure the screen stays empty: filters are not read, the list is not filled
			// and no context menu is registered.
			return
		}

		getFilteringPatternFromPref()

		refreshStaticNodesList()

		// Registers the list so long presses open the node menu built in onCreateContextMenu.
		registerForContextMenu(mList!!)
	}

	private fun noCredit() {
		val builder: AlertDialog.Builder = AlertDialog.Builder(this@StaticNodesAdvancedList)
		builder.setMessage(getString(R.string.pref_nodes_nocredits))
			.setCancelable(false)
			.setPositiveButton(
				getString(R.string.ok)
			) { _, _ -> }
		val alert = builder.create()
		alert.show()
	}

	override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo)

		val info = menuInfo as AdapterView.AdapterContextMenuInfo

		val clickedItem = mStaticNodes!![info.position]

		val inflater = menuInflater
		inflater.inflate(R.menu.staticnodes_menu, menu)

		mLogger.i(
			"UI: advanced staticnodes context menu: position=" + info.position +
				", sid=" + (clickedItem?.sid ?: -1) +
				", location=\"" + (clickedItem?.location ?: "null") + "\", pickPosition=" + mPosition
		)

		menu.setHeaderTitle(clickedItem!!.location)

		// Remember the selected position for the context item handlers
		mListSelectedPosition = info.position
	}

	/**
	 * A plain tap does not pick a node; it opens the context menu for the tapped row.
	 */
	private val mItemClickListener = AdapterView.OnItemClickListener { _: AdapterView<*>?, v: View, i: Int, l: Long ->
		val sid = mStaticNodes?.getOrNull(i)?.sid ?: -1
		mLogger.i(
			"UI: advanced staticnodes item clicked: position=" + i + ", id=" + l +
				", sid=" + sid +
				", location=\"" + (mStaticNodes?.getOrNull(i)?.location ?: "null") + "\", pickPosition=" + mPosition
		)
		val handled = v.showContextMenu()
		mLogger.i(
			"UI: advanced staticnodes showContextMenu result=" + handled +
				", position=" + i + ", sid=" + sid + ", pickPosition=" + mPosition
		)
	}

	/**
	 * Maps a location back to its sid by a linear search of the unfiltered list and returns the
	 * first match. It returns 0 when nothing matches or no nodes are loaded, and callers accept
	 * only sid > 0.
	 */
	private fun getSIDFromLocation(location: String?): Int {
		val staticNodes = mApiStaticNodes ?: return 0

		val size = staticNodes.staticnodes.size
		for (i in 0..(size - 1)) {
			if (location == staticNodes.staticnodes[i].location) {
				return staticNodes.staticnodes[i].sid
			}
		}
		return 0
	}

	override fun onContextItemSelected(_item: MenuItem): Boolean {
		when (_item.itemId) {
			R.id.node_status -> {
				val item = try {
					// mListSelectedPosition was stored by onCreateContextMenu, and the adapter row
					// holds only the location string.
					mList!!.adapter.getItem(mListSelectedPosition) as String
				} catch (e: Exception) {
					mLogger.e("MUDEXP_00330: failed to get the item: " + mListSelectedPosition, e)
					return false
				}
				if (mApiStaticNodes == null) {
					return false
				}
				val sid = getSIDFromLocation(item)
				// When no sid is found, the when branch falls through and the method still returns
				// true.
				if (sid > 0) {
					val statusIntent = Intent(this, StaticNodeAdvancedStatus::class.java)
					statusIntent.putExtra(packageName + ".SID", sid.toString())
					startActivity(statusIntent)
					return true
				}
			}
			R.id.node_pick -> {
				mLogger.i(
					"UI: advanced staticnodes node_pick entered: selectedPosition=" + mListSelectedPosition +
						", pickPosition=" + mPosition
				)
				val item = try {
					mList!!.adapter.getItem(mListSelectedPosition) as String
				} catch (e: Exception) {
					mLogger.e("MUDEXP_00331: failed to get the item: " + mListSelectedPosition, e)
					return false
				}
				val sid = getSIDFromLocation(item)
				mLogger.i(
					"UI: advanced staticnodes node_pick item=\"" + item + "\", sid=" + sid +
						", pickPosition=" + mPosition + ", payCredits=" + (mApiUserInfo?.user?.pay_credits ?: -1.0)
				)
				if (sid > 0) {
					// First, check whether this staticnode is commercial and
					// we have enough credits
					if (mApiUserInfo!!.user.pay_credits <= 0) {
						var commercialNode = false

						(0 .. (mApiStaticNodes!!.staticnodes.size - 1)).forEach {
							if (mApiStaticNodes!!.staticnodes[it].sid == sid &&
								mApiStaticNodes!!.staticnodes[it].commercial_node != 0) {
								commercialNode = true
							}
						}
						if (commercialNode) {
							mLogger.i("UI: advanced staticnodes node_pick blocked by no credits: sid=" + sid)
							// This is called on the UI thread, so the runnable runs at once.
							runOnUiThread(mNoCreditRunnable)
							return true
						}
					}

					// Change the SID
					if (mPosition == "first") {
						val result = JniSetParam("welvilin.fullvpn_sid_advanced_first", sid.toString())
						mLogger.i(
							"UI: advanced staticnodes node_pick set welvilin.fullvpn_sid_advanced_first=" +
								sid + ", result=" + result
						)
					} else if (mPosition == "second") {
						val result = JniSetParam("welvilin.fullvpn_sid_advanced_second", sid.toString())
						mLogger.i(
							"UI: advanced staticnodes node_pick set welvilin.fullvpn_sid_advanced_second=" +
								sid + ", result=" + result
						)
					} else {
						mLogger.w(
							"MUDEXP_00426: advanced staticnodes node_pick has unknown position: pickPosition=" +
								mPosition + ", sid=" + sid
						)
					}

					// Runs for any position value, including an unknown one for which no parameter
					// was set.
					notifySIDChange()

					Toast.makeText(this, getString(R.string.sid_changed), Toast.LENGTH_SHORT).show()

					// Stores the updated native conf so that JniLibInit receives it on the next
					// onCreate.
					saveConf()

					finish()

					return true
				} else {
					// With no sid found, the "first" slot is still written, using the value 0
					// returned by getSIDFromLocation; other positions only log a warning.
					if (mPosition == "first") {
						val result = JniSetParam("welvilin.fullvpn_sid_advanced_first", sid.toString())
						mLogger.i(
							"UI: advanced staticnodes node_pick set welvilin.fullvpn_sid_advanced_first=" +
								sid + ", result=" + result
						)
						Toast.makeText(this, getString(R.string.sid_changed), Toast.LENGTH_SHORT).show()
						saveConf()
						finish()
						return true
					}
					mLogger.w(
						"MUDEXP_00427: advanced staticnodes node_pick failed to resolve sid: item=\"" + item +
							"\", selectedPosition=" + mListSelectedPosition + ", pickPosition=" + mPosition
					)
				}
			}
			else -> return false
		}
		return true
	}

	// :begin, Top Menu

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		val inflater = menuInflater
		inflater.inflate(R.menu.staticnodes_topmenu, menu)

		val filtering = IconDrawable(this, Iconify.IconValue.fa_filter)
			.colorRes(R.color.grey_light)
			.actionBarSize()
		menu.findItem(R.id.filtering).icon = filtering

		val setting = IconDrawable(this, Iconify.IconValue.fa_cog)
			.colorRes(R.color.grey_light)
			.actionBarSize()
		menu.findItem(R.id.setting).icon = setting
		return true
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		// Handle item selection
		when (item.itemId) {
			R.id.filtering -> showFilteringAlertDialog()
			R.id.setting -> showSettingAlertDialog()
		}
		// Both menu items open a dialog fragment, and the return value still comes from the
		// superclass.
		return super.onOptionsItemSelected(item)
	}

	// :end, Top Menu

	private fun saveConfFromString(conf: String) {
		val key = ".conf"
		val sp = PreferenceManager.getDefaultSharedPreferences(this)
		val ed = sp.edit()
		ed.putString(key, conf)
		// commit writes synchronously, so the value is stored before the caller goes on to finish.
		ed.commit()
	}

	private fun saveConf() {
		// A null result from the native side leaves the stored conf unchanged.
		val conf = JniReadConfFile()

		if (conf != null) {
			mLogger.i("Saving .conf file into preferences...")
			saveConfFromString(conf)
		} else {
			mLogger.w("MUDEXP_00332: Failed to read the .conf file")
		}
	}

	private val mNoCreditRunnable = Runnable {
		noCredit()
	}

	override fun onDestroy() {
		super.onDestroy()
	}

	fun notifySIDChange() {
		try {
			// The cast fails if the application object is not MainApplication, and any exception
			// here is only logged.
			val main = application as MainApplication
			main.notifySIDChange()
		} catch (e: Exception) {
			Log.w("Welvilin", "MUDEXP_00333: Exception: " + e)
		}
	}

	/* :begin, inner class */
	inner class StaticNodesAdapter (items : ArrayList<String>) : ArrayAdapter<String>(
		this@StaticNodesAdvancedList, R.layout.staticnodes_list, android.R.id.text1, items) {
		override fun getView(position: Int, convertView: View?, container: ViewGroup): View {
			val v = super.getView(position, convertView, container)

			// Relies on mStaticNodes matching the adapter's items row for row.
			val s = mStaticNodes!![position]

			if (s != null) {
				val srtt = JniGetRTTAvg(s.sid)
				val name = s.location

				// Only positive RTT averages are shown; otherwise the row keeps the plain location
				// set by super.getView. For example, an average of 42.9 and a stddev of 3.2 show
				// as "42 ms" and "3 ms", because toInt truncates.
				if (srtt > 0) {
					val srttStd = JniGetRTTStd(s.sid)
					val text = v.findViewById<TextView>(android.R.id.text1)

					val html = "$name <br/><small>RTT avg ${srtt.toInt()} ms, stddev ${srttStd.toInt()} ms</small>"

					text.text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
				}
			}

			return v
		}
	}
	/* :end, inner class */
}
