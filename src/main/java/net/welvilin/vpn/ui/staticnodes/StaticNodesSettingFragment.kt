/*
 * Bottom sheet with node ping controls. One button calls resetPing on the application and
 * refreshes the StaticNodes list. Another sets the application's ping sync flag. A label and a
 * progress bar show the ping test count and progress. Each of these reaches the MainApplication
 * object inside a try block that catches any Throwable and logs it instead of propagating it.
 */
package net.welvilin.vpn.ui.staticnodes

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import net.welvilin.vpn.MainApplication
import net.welvilin.vpn.R
import net.welvilin.vpn.main.MainLogger

class StaticNodesSettingFragment : BottomSheetDialogFragment() {
    private val mLogger = MainLogger.getInstance()
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The cast is unchecked, so the sheet must be hosted by StaticNodes.
        val act = activity as StaticNodes
        val view = inflater.inflate(R.layout.staticnodes_setting, container)
        val rttReset = view.findViewById<Button>(R.id.staticnodes_setting_rtt_reset)
        rttReset.setOnClickListener {
            try {
                // The nullable cast still throws if the context is some other type, and that
                // exception lands in the catch below.
                val application = act.applicationContext as MainApplication?
                if (application != null) {
                    application.resetPing()
                    Toast.makeText(act, this.getString(R.string.staticnodes_setting_rtt_reset_clicked), Toast.LENGTH_LONG).show()
                }
                // The list is refreshed even when the application is null, and in that case no
                // toast is shown.
                act.refreshStaticNodesList()
            } catch (t: Throwable) {
                mLogger.e("Failed to reset RTT.", t)
            }
        }
        val rttSync = view.findViewById<Button>(R.id.staticnodes_setting_rtt_sync)
        rttSync.setOnClickListener {
            try {
                val application = act.applicationContext as MainApplication?
                if (application != null) {
                    // This only sets a flag. Unlike the reset button, it does not refresh the list
                    // here.
                    application.setPingSyncNeed(true)
                    Toast.makeText(act, this.getString(R.string.staticnodes_setting_rtt_sync_clicked), Toast.LENGTH_LONG).show()
                }
            } catch (t: Throwable) {
                mLogger.e("Failed to sync RTT.", t)
            }
        }
        val rttStatus = view.findViewById<TextView>(R.id.staticnodes_setting_rtt_check_cycle)
        val rttStatusBar = view.findViewById<ProgressBar>(R.id.staticnodes_setting_rtt_check_progressbar)
        // These values are read once when the view is built, and the label and bar keep them for
        // as long as the sheet stays open.
        try {
            val application = act.applicationContext as MainApplication?
            if (application != null) {
                rttStatus.text = application.pingTestCount.toString()
                rttStatusBar.progress = application.pingTestProcess
            }
        } catch (t: Throwable) {
            mLogger.e("Failed to update RTT status.", t)
        }
        return view
    }
}
