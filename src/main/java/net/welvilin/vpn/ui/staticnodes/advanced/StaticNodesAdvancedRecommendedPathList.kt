/*
 * Lists recommended paths from the application's cached advanced-mode response. When the user taps
 * one, it passes that path's middle node ids to native code and closes. onCreate fills three
 * parallel lists, one entry per path, so an index means the same path in each. If the response is
 * null or its status is not 200, an alert is shown and no adapter is set.
 */
package net.welvilin.vpn.ui.staticnodes.advanced

import android.app.AlertDialog
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale
import net.welvilin.vpn.MainApplication
import net.welvilin.vpn.R
import net.welvilin.vpn.api.WelvilinAPIResp
import net.welvilin.vpn.api.WelvilinAPIRespPath
import net.welvilin.vpn.util.EdgeToEdgeHelper

class StaticNodesAdvancedRecommendedPathList : AppCompatActivity() {

	private var mList: ListView? = null
	/**
	 * Each entry is a sid string that the click listener splits on "->". It stays index-aligned
	 * with the two lists below.
	 */
	private var mRecommendedPathesSids: ArrayList<String> = ArrayList()

	private var mRecommendedPathesString: ArrayList<String> = ArrayList()
	private var mRecommendedPathesDescription: ArrayList<String> = ArrayList()

	external fun JniSetParam(key: String, value: String?): Int

	fun showAlert(msg: String) {
		val builder = AlertDialog.Builder(this)
		builder.setMessage(msg).setCancelable(false).setPositiveButton(
			getString(
				R.string.ok
			)
		) { dialog, id -> }
		builder.create().show()
	}

	/**
	 * Any exception here, such as the application not being a MainApplication, is logged and
	 * yields null, which onCreate reports as not ready.
	 */
	val advancedModeResponse: WelvilinAPIResp?
		get() {
			try {
				val mainApplication = this.application as MainApplication
				return mainApplication.advancedNodeModeResponse
			} catch (e: Exception) {
				Log.w("Welvilin", "MUDEXP_00325: Exception: $e")
			}
			return null
		}

	public override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		EdgeToEdgeHelper.enableEdgeToEdge(this)
		setContentView(R.layout.staticnodes_advanced_recommended_path)
		findViewById<View>(android.R.id.content)?.let { EdgeToEdgeHelper.applyWindowInsets(it) }

		val advancedModeResponse: WelvilinAPIResp? = advancedModeResponse
		if (null == advancedModeResponse) {
			showAlert("MUDEXP_00326: Not ready")
			return
		}

		if (200 != advancedModeResponse.status) {
			showAlert("MUDEXP_00327: Not ready")
			return
		}

		// The three lists are rebuilt together so their indices match pathes one-to-one; an empty
		// pathes gives an empty list.
		mRecommendedPathesString = ArrayList()
		mRecommendedPathesDescription = ArrayList()
		mRecommendedPathesSids = ArrayList()

		for (w in 0..<advancedModeResponse.pathes.size) {
			val pathObj: WelvilinAPIRespPath = advancedModeResponse.pathes[w]
			mRecommendedPathesString.add(pathObj.path)
			mRecommendedPathesSids.add(pathObj.path_sids)
			// Locale.US keeps a dot as decimal separator: an average of 12.3456 and a stddev of
			// 1.5 give "RTT avg: 12.35 ms, stddev: 1.50 ms".
			mRecommendedPathesDescription.add(
				String.format(
					Locale.US, "RTT avg: %.2f ms, stddev: %.2f ms",
					pathObj.expected_rttavg, pathObj.expected_rttstd
				)
			)
		}

		val adapter: ListAdapter = AdvancedRecommendedPathAdapter(
			mRecommendedPathesString

		)

		mList = findViewById<View>(R.id.recommended_path_view) as ListView
		mList!!.onItemClickListener = mItemClickListener
		mList!!.adapter = adapter
	}

	private val mItemClickListener =
		AdapterView.OnItemClickListener { parent, v, position, id ->
			val sidPath: String = mRecommendedPathesSids[position]
			// "A->B->C->D" yields four entries, B as first and C as second. Trailing empty pieces
			// are dropped, so a trailing "->" keeps the count at four. Any other count sets
			// nothing, yet the screen still closes.
			val theArr =
				sidPath.split("->".toRegex()).dropLastWhile { it.isEmpty() }
					.toTypedArray()
			// Only a four-entry path carries the first and second advanced nodes
			if (theArr.size == 4) {
				this@StaticNodesAdvancedRecommendedPathList.JniSetParam(
					"welvilin.fullvpn_sid_advanced_first", theArr[1]
				)
				this@StaticNodesAdvancedRecommendedPathList.JniSetParam(
					"welvilin.fullvpn_sid_advanced_second", theArr[2]
				)
			}

			finish()
		}

	inner class AdvancedRecommendedPathAdapter(items: ArrayList<String>) : ArrayAdapter<String?>(
		this@StaticNodesAdvancedRecommendedPathList,
		R.layout.staticnodes_advanced_recommended_path_listview,
		android.R.id.text1,
		items
	) {

		/**
		 * super.getView inflates or reuses the row and fills text1 from items. The text is then
		 * replaced with the path name and, on the next line in small type, its description, both
		 * taken from the same position.
		 */
		override fun getView(position: Int, convertView: View?, container: ViewGroup): View {
			val mname: String = mRecommendedPathesString[position]
			val mdescription: String = mRecommendedPathesDescription[position]

			val view = super.getView(position, convertView, container)
			val text = view.findViewById<TextView>(android.R.id.text1)
			text.text = Html.fromHtml(
				"$mname <br/><small>$mdescription</small>", Html.FROM_HTML_MODE_LEGACY
			)

			return view
		}
	}
}
