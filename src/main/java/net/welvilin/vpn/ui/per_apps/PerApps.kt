/*
 * Lists the apps named in the native welvilin.per_app setting and opens a detail screen for the
 * one the user taps. onCreate first starts the native library with the app's files directory and
 * the stored configuration, then loads user info and static nodes from files. Next it reads
 * welvilin.per_app as a comma-separated list of package names and turns each installed package
 * into a row with its label and icon. mPerAppsAdapterItems is both the list handed to the adapter
 * and the list getView reads by position, so the two stay aligned. A tap sends the row's package
 * id and label to PerAppsItem.
 */
package net.welvilin.vpn.ui.per_apps

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.ResultReceiver
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import net.welvilin.vpn.R
import net.welvilin.vpn.api.WelvilinAPI
import net.welvilin.vpn.api.WelvilinAPIResp
import net.welvilin.vpn.main.MainFirewallBypass
import net.welvilin.vpn.main.MainLogger
import net.welvilin.vpn.util.EdgeToEdgeHelper

class PerApps : AppCompatActivity() {
    private val mFirewallBypass = MainFirewallBypass.getInstance()
    private val mLogger = MainLogger.getInstance()

    private var mList: ListView? = null
    private var mApiStaticNodes: WelvilinAPIResp? = null
    private var mApiUserInfo: WelvilinAPIResp? = null
    private var mPerAppsAdapter: PerAppsAdapter? = null
    private var mPerAppsAdapterItems: ArrayList<PerAppsAdapterItem>? = null
    private var mResultReceiver: ResultReceiver? = null


    /**
     * Returns the configuration stored under ".conf" in the default preferences, or an empty
     * string if none has been saved; onCreate passes it unchanged to JniLibInit.
     */
    private fun getConfFile(): String? {
        val pref = PreferenceManager.getDefaultSharedPreferences(this)

        return pref.getString(".conf", "")
    }


    /**
     * onCreate treats a null result for welvilin.per_app as having no app list and stops before
     * any adapter is set.
     */
    external fun JniGetParam(key:String): String?
    external fun JniLibInit(rootdir: String, conf: String?, init_from: Int): Int
    external fun JniGetFullVPNSid(): Int


    companion object {
        /**
         * Runs once, when the class is first initialised, so the native library is loaded before
         * any external function is called on an instance.
         */
        init {
            System.loadLibrary("welvilin_android")
        }
    }

    /**
     * Returns null for a package that is not installed, and onCreate skips that entry.
     */
    private fun getAppInfo(appid: String): ApplicationInfo? {
        val pm = applicationContext.packageManager

        try {
            return pm.getApplicationInfo(appid, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            return  null
        }
    }

    private fun getAppIcon(info: ApplicationInfo): Drawable {
        val pm = applicationContext.packageManager

        return pm.getApplicationIcon(info)

    }

    private fun getAppLabel(info: ApplicationInfo): String {
        val pm = applicationContext.packageManager

        return pm.getApplicationLabel(info) as String
    }

    inner class PerAppsAdapterItem{
        /**
         * Holds the entry's index in the welvilin.per_app list, not its row index; for
         * "a,missing,b" the item for b has position 2 but is shown in row 1.
         */
        var position:Int = 0
        var label:String? = null
        var application_id:String? = null
        var logo: Drawable? = null
    }


    inner class PerAppsAdapter(items: ArrayList<PerAppsAdapterItem>) : ArrayAdapter<PerAppsAdapterItem>(
        this@PerApps, R.layout.perapps_row, R.id.perAppTitle, items) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view =  super.getView(position, convertView, parent)

            val title = view.findViewById<View>(R.id.perAppTitle) as TextView
            val imageView = view.findViewById<View>(R.id.perAppIcon) as ImageView

            // Reads the same list that was passed to the base adapter, so position indexes the
            // matching item; the base view's text is replaced by the label.
            val item = mPerAppsAdapterItems!![position]

            title.text = item.label
            imageView.setImageDrawable(item.logo)

            return view
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val home = applicationContext.filesDir.absolutePath
        val conf: String? = this.getConfFile()

        // Native init runs with the app's files directory and stored configuration before
        // welvilin.per_app is read below.
        JniLibInit(home, conf,0)

        // Enable edge-to-edge display
        EdgeToEdgeHelper.enableEdgeToEdge(this)
        setContentView(R.layout.perapps)

        // Apply window insets to handle system bars
        findViewById<View>(android.R.id.content)?.let { content ->
            EdgeToEdgeHelper.applyWindowInsets(content)
        }

        mList = findViewById<View>(R.id.perapps_list) as ListView

        // The extra's key is the package name followed by ".RESULT_RECEIVER"; the field is null
        // when the starting Intent has no such extra.
        mResultReceiver = intent.getParcelableExtra(packageName + ".RESULT_RECEIVER")

        try {
            val api = WelvilinAPI(this@PerApps)

            mApiUserInfo = api.loadUserInfoFromFile()
            mApiStaticNodes = api.loadStaticNodesFromFile()
        } catch (e: Exception) {
            mLogger.e("MUDEXP_00119: Failed to load static nodes information.", e)
            // On failure the screen stays open with an empty list and no click listener. The same
            // happens when welvilin.per_app is unset.
            return
        }

        val perapps = JniGetParam("welvilin.per_app") ?: return
        // dropLastWhile removes only trailing empty strings, so "com.a,com.b," gives two entries
        // while an empty entry in the middle is kept.
        val pmArray = perapps.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        mPerAppsAdapterItems = ArrayList();

        for (i in pmArray.indices) {
            val info = getAppInfo(pmArray[i])

            // Packages that cannot be resolved add no row, so the list can be shorter than
            // pmArray.
            info?.let {
                val item = PerAppsAdapterItem()
                item.position = i
                item.label = getAppLabel(it)
                item.application_id = pmArray[i]
                item.logo = getAppIcon(it)

                mPerAppsAdapterItems!!.add(item)
            }
        }
        // The adapter is created only after every row has been added.
        mPerAppsAdapter = PerAppsAdapter(mPerAppsAdapterItems!!)

        mList!!.adapter = mPerAppsAdapter
        mList!!.setOnItemClickListener(mItemClickListener)

        // At last, bind the context menu to the list view
        registerForContextMenu(mList)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    //
    //  Item clicked
    //
    private val mItemClickListener =
        AdapterView.OnItemClickListener { _, _, position, _ ->
            val adapter = mList!!.adapter
            // getItem returns an entry from mPerAppsAdapterItems, the same list getView draws
            // from, so the tapped row and the item always match.
            val item =
                adapter.getItem(position) as PerAppsAdapterItem

            // Both extra keys are prefixed with this app's package name; the detail screen reads
            // the package id and the display label under these keys.
            val i = Intent(this@PerApps, PerAppsItem::class.java).apply {
                putExtra("$packageName.ITEM_APPID", item.application_id)
                putExtra("$packageName.ITEM_NAME", item.label)
            }
            startActivity(i)
        }
}
