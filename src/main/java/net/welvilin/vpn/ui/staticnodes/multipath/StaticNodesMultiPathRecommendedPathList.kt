/*
 * Lists recommended multipath routes taken from the multiPathModeResponse cached on
 * MainApplication. Each response path fills three parallel lists: display text, an RTT description
 * and a "->" separated sid chain, all at the same index. The adapter renders the first two for
 * each row. Tapping a row passes the chain's middle two sids to native code through JniSetParam
 * and closes the activity.
 */
package net.welvilin.vpn.ui.staticnodes.multipath

import android.app.AlertDialog
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.util.ArrayList
import java.util.Locale
import net.welvilin.vpn.MainApplication
import net.welvilin.vpn.R
import net.welvilin.vpn.api.WelvilinAPIResp
import net.welvilin.vpn.api.WelvilinAPIRespPath
import net.welvilin.vpn.util.EdgeToEdgeHelper

private const val NODEMODE_TYPE_POS_BASIC_MODE = 0
private const val NODEMODE_TYPE_POS_MULTIPATH_MODE = 3

class StaticNodesMultiPathRecommendedPathList : AppCompatActivity() {
    /**
     * Native method bound by the JNI naming rules to this class; its Int result is ignored by
     * callers here.
     */
    external fun JniSetParam(keystr: String?, valuestr: String?): Int

    /**
     * These three lists must stay the same length, since row position indexes all of them.
     */
    private var mRecommendedPathesString: ArrayList<String> = arrayListOf()
    private var mRecommendedPathesDescription: ArrayList<String> = arrayListOf()
    private var mRecommendedPathesSids: ArrayList<String> = arrayListOf()
    private var mList: ListView? = null

    private val mItemClickListener =
        AdapterView.OnItemClickListener { _, _, position, _ ->
            val sids =
                mRecommendedPathesSids[position].split("->").dropLastWhile { it.isEmpty() }
                    .toTypedArray()
            // dropLastWhile removes trailing empty parts, so both "a->b->c->d" and "a->b->c->d->"
            // give four parts, and parts 1 and 2 are stored. Any other count sets nothing, but the
            // activity still finishes.
            if (sids.size == 4) {
                JniSetParam("welvilin.fullvpn_sid_multipath_first", sids[1])
                JniSetParam("welvilin.fullvpn_sid_multipath_second", sids[2])
            }
            finish()
        }

    /**
     * Holds an array of recommended pathes for multi path.
     */
    inner class MultiPathRecommendedPathAdapter(items: ArrayList<String>?) :
        ArrayAdapter<String?>(
            this@StaticNodesMultiPathRecommendedPathList,
            R.layout.staticnodes_multipath_recommended_path_listview,
            android.R.id.text1,
            items as List<String?>
        ) {
        override fun getView(
            position: Int,
            convertView: View?,
            parent: ViewGroup
        ): View {
            // Reads the activity's lists rather than the adapter's items. This works because
            // onCreate passes mRecommendedPathesString itself as the items.
            val path: String = mRecommendedPathesString[position]
            val desc: String = mRecommendedPathesDescription[position]
            val view = super.getView(position, convertView, parent)

            val textView: TextView = view.findViewById(android.R.id.text1)
            // Path on the first line, RTT description in small text below
            textView.text = Html.fromHtml("$path <br/><small>$desc</small>", Html.FROM_HTML_MODE_LEGACY)

            return view
        }
    }

    /**
     * A failed cast of the application is logged and gives null, the same result as no cached
     * response.
     */
    fun getMultiPathModeResponse(): WelvilinAPIResp? {
        try {
            val mainApplication: MainApplication =
                application as MainApplication
            return mainApplication.multiPathModeResponse
        } catch (e: Exception) {
            Log.w("Welvilin", "MUDEXP_00318: Exception: $e")
        }
        return null
    }

    /**
     * The dialog cannot be dismissed without pressing OK, and OK does nothing else, so the
     * activity stays open.
     */
    fun showAlert(msg: String) {
        val builder = AlertDialog.Builder(this@StaticNodesMultiPathRecommendedPathList)
        builder.setMessage(msg)
            .setCancelable(false)
            .setPositiveButton(getString(R.string.ok)
            ) { _, _ -> }
        val alert = builder.create()
        alert.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Apply edge-to-edge
        EdgeToEdgeHelper.enableEdgeToEdge(this)
        
        setContentView(R.layout.staticnodes_multipath_recommended_path)
        
        findViewById<View>(android.R.id.content)?.let {
            EdgeToEdgeHelper.applyWindowInsets(it)
        }

        // With no response, the list never gets an adapter and stays empty behind the alert.
        val mResp: WelvilinAPIResp = getMultiPathModeResponse()
            ?: run {
                showAlert("MUDEXP_00319: Not ready")
                return
            }
        // Any status other than 200 counts as not ready.
        if (mResp.status != 200) {
            showAlert("MUDEXP_00320: Not ready")
            return
        }
        mRecommendedPathesString = ArrayList()
        mRecommendedPathesDescription = ArrayList()
        mRecommendedPathesSids = ArrayList()
        val num = mResp.pathes.size
        for (xx in 0 until num) {
            val p: WelvilinAPIRespPath = mResp.pathes[xx]
            mRecommendedPathesString.add(p.path)
            mRecommendedPathesSids.add(p.path_sids)
            // Locale.US forces a dot decimal separator. For example, an average of 12.3 and a
            // deviation of 0.5 give "RTT avg: 12.30 ms, stddev: 0.50 ms".
            mRecommendedPathesDescription.add(
                String.format(
                    Locale.US,
                    "RTT avg: %.2f ms, stddev: %.2f ms",
                    p.expected_rttavg,
                    p.expected_rttstd
                )
            )
        }
        val pathadapter = MultiPathRecommendedPathAdapter(mRecommendedPathesString)
        mList = findViewById<View>(R.id.recommended_path_view) as ListView
        mList!!.onItemClickListener = mItemClickListener
        mList!!.adapter = pathadapter
    }
}
