/*
 * Shows a screen listing four node modes; each row carries a title and a smaller description, and
 * tapping one switches the native layer to that mode. The mode strings are added to the list in
 * onCreate, and the adapter uses only their count, filling each row's text from the position
 * constants. The click listener tests the same constants and writes all three native mode keys
 * through JniSetParam, so the chosen mode replaces whatever was set before. It then shows a toast
 * and closes the activity, so each visit makes at most one change.
 */
package net.welvilin.vpn.ui.node_mode

import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import net.welvilin.vpn.R
import net.welvilin.vpn.util.EdgeToEdgeHelper

/**
 * These positions must follow the order of the itemList adds in onCreate. The adapter and the
 * click listener both test them, so reordering means changing the adds and these values together.
 */
private const val NODEMODE_TYPE_POS_BASIC_MODE: Int = 0
private const val NODEMODE_TYPE_POS_SIMPLEFEC_MODE: Int = 1
private const val NODEMODE_TYPE_POS_ADVANCED_MODE: Int = 2
private const val NODEMODE_TYPE_POS_MULTIPATH_MODE: Int = 3

class NodeMode : AppCompatActivity() {

    private var mList: ListView? = null

    /**
     * The base ArrayAdapter inflates the row and puts the itemList string into text1; getView then
     * replaces that text, so the list strings only set how many rows there are.
     */
    inner class NodeModeAdapter(items: ArrayList<String>) : ArrayAdapter<String>(
        this@NodeMode, R.layout.node_mode_listview,
        android.R.id.text1, items
    ) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getView(position, convertView, parent)

            // A position with no matching case keeps these defaults, so a fifth entry added to
            // itemList without a new constant and branch would show as "Unknown" with an empty
            // description.
            var title = "Unknown"
            var description = ""

            when (position) {
                NODEMODE_TYPE_POS_BASIC_MODE -> {
                    title = getString(R.string.main_status_nodemode_basic)
                    description = getString(R.string.main_status_nodemode_basic_desc)
                }
                NODEMODE_TYPE_POS_SIMPLEFEC_MODE -> {
                    title = getString(R.string.main_status_nodemode_simplefec)
                    description = getString(R.string.main_status_nodemode_simplefec_desc)
                }
                NODEMODE_TYPE_POS_ADVANCED_MODE -> {
                    title = getString(R.string.main_status_nodemode_advanced_mode)
                    description = getString(R.string.main_status_nodemode_advanced_mode_desc)
                }
                NODEMODE_TYPE_POS_MULTIPATH_MODE -> {
                    title = getString(R.string.main_status_nodemode_multipath)
                    description = getString(R.string.main_status_nodemode_multipath_desc)
                }
            }

            val textView: TextView = view.findViewById<View>(android.R.id.text1) as TextView
            // Title and description go into the HTML as they are, so markup characters in those
            // string resources are rendered as markup; the <br/> puts the description on a second
            // line in small type.
            val body = Html.fromHtml("$title <br/><small>$description</small>", Html.FROM_HTML_MODE_LEGACY)
            textView.text = body

            return view
        }
    }


    /**
     * Native setter for a named parameter; the listener ignores the returned Int, so a failed
     * write still shows the success toast.
     */
    external fun JniSetParam(key: String, value: String): Int

    public override fun onCreate(savedInstanceState: Bundle?) {
        var itemList = ArrayList<String>()

        super.onCreate(savedInstanceState)

        // Enable edge-to-edge display
        EdgeToEdgeHelper.enableEdgeToEdge(this)
        setContentView(R.layout.node_mode)

        // Apply window insets to handle system bars
        findViewById<View>(android.R.id.content)?.let { content ->
            EdgeToEdgeHelper.applyWindowInsets(content)
        }

        // The order of these adds defines row positions 0 to 3 and must match the
        // NODEMODE_TYPE_POS_ constants.
        itemList.add(getString(R.string.main_status_nodemode_basic))
        itemList.add(getString(R.string.main_status_nodemode_simplefec))
        itemList.add(getString(R.string.main_status_nodemode_advanced_mode))
        itemList.add(getString(R.string.main_status_nodemode_multipath))

        val nodeModeAdapter = NodeModeAdapter(itemList)

        mList = findViewById<View>(R.id.nodemode_view) as ListView

        // mItemClickListener is a property initialised when the activity is constructed, before
        // onCreate runs, so it is already set here even though it is declared further down.
        mList!!.setOnItemClickListener(mItemClickListener)
        mList!!.adapter = nodeModeAdapter
    }

    // Attach a click listener to the list view
    private val mItemClickListener =
        AdapterView.OnItemClickListener { _, _, position, _ ->
            if (position == NODEMODE_TYPE_POS_BASIC_MODE) {
                // Basic mode turns all three keys off; every branch writes every key, so no
                // earlier "on" value survives a change.
                JniSetParam("welvilin.multipath_mode", "off")
                JniSetParam("welvilin.simplefec_mode", "off")
                JniSetParam("welvilin.advanced_node_mode", "off")  // There is no advance mode when basic mode.
                Toast.makeText(
                    this@NodeMode,
                    getString(R.string.nodemode_use_basic),
                    Toast.LENGTH_LONG
                ).show()
            }

            // SimpleFEC mode is the only branch that turns simplefec_mode on, and it clears the
            // other two.
            if (position == NODEMODE_TYPE_POS_SIMPLEFEC_MODE) {
                JniSetParam("welvilin.multipath_mode", "off")
                JniSetParam("welvilin.simplefec_mode", "on")
                JniSetParam("welvilin.advanced_node_mode", "off")  // There is no advance mode when simplefec mode.
                Toast.makeText(
                    this@NodeMode,
                    getString(R.string.nodemode_use_simplefec),
                    Toast.LENGTH_LONG
                ).show()
            }

            // Advanced mode turns advanced_node_mode on and clears the other two.
            if (position == NODEMODE_TYPE_POS_ADVANCED_MODE) {
                JniSetParam("welvilin.multipath_mode", "off")
                JniSetParam("welvilin.simplefec_mode", "off")
                JniSetParam("welvilin.advanced_node_mode", "on")   // let's go advanced mode.
                Toast.makeText(
                    this@NodeMode,
                    getString(R.string.nodemode_use_advanced_mode),
                    Toast.LENGTH_LONG
                ).show()
            }

            // Multipath mode turns multipath_mode on and clears the other two.
            if (position == NODEMODE_TYPE_POS_MULTIPATH_MODE) {
                JniSetParam("welvilin.multipath_mode", "on")
                JniSetParam("welvilin.simplefec_mode", "off")
                JniSetParam("welvilin.advanced_node_mode", "off") // There is no advance mode when multipath mode.
                Toast.makeText(
                    this@NodeMode,
                    getString(R.string.nodemode_use_multipath),
                    Toast.LENGTH_LONG
                ).show()
            }
            // Runs for every tap, including a position that matches no branch, so the screen
            // closes right after the toast is shown.
            finish()
        }
}
