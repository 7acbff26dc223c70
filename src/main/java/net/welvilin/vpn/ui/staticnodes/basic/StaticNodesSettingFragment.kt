/*
 * A bottom sheet for the RTT settings of the StaticNodes screen. One button resets ping data
 * through the application object and refreshes the list. Another button only flags that a ping
 * sync is needed. When the sheet is created, it shows the ping test count and the test progress.
 * Each action reaches the app by casting the application context to MainApplication. Each action
 * also catches any Throwable, so a failure is logged rather than propagated.
 */
package net.welvilin.vpn.ui.staticnodes.basic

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
    private val mLogger: MainLogger = MainLogger.getInstance()
    public override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val act = activity as StaticNodes
        val view = inflater.inflate(R.layout.staticnodes_setting, container)

        val resetButton = view.findViewById<Button>(R.id.staticnodes_setting_rtt_reset)
        resetButton.setOnClickListener {
            try {
                // If the context is not a MainApplication, this cast throws, and the catch below
                // logs the exception.
                var app: MainApplication? = act.getApplicationContext() as MainApplication?
                if (app != null) {
                    app.resetPing()
                    Toast.makeText(
                        act,
                        getString(R.string.staticnodes_setting_rtt_reset_clicked),
                        Toast.LENGTH_LONG
                    ).show()
                }
                // This runs even when app is null, so the list is redrawn after the click either
                // way.
                act.refreshStaticNodesList()
            } catch (e: Throwable) {
                mLogger.e("Failed to reset RTT.", e)
            }
        }

        val syncButton = view.findViewById<Button>(R.id.staticnodes_setting_rtt_sync)
        syncButton.setOnClickListener {
            try {
                var app: MainApplication? = act.getApplicationContext() as MainApplication?
                if (app != null) {
                    // This only sets a flag; unlike reset, it shows a toast but does not refresh
                    // the list.
                    app.setPingSyncNeed(true)
                    Toast.makeText(
                        act,
                        getString(R.string.staticnodes_setting_rtt_sync_clicked),
                        Toast.LENGTH_LONG
                    ).show()
                }
            } catch (e: Throwable) {
                mLogger.e("Failed to sync RTT.", e)
            }
        }

        val cycleText = view.findViewById<TextView>(R.id.staticnodes_setting_rtt_check_cycle)
        val progressBar = view.findViewById<ProgressBar>(R.id.staticnodes_setting_rtt_check_progressbar)
        // These values are read once, when the view is built; nothing in this fragment updates
        // them while the sheet is open.
        try {
            var app: MainApplication? = act.getApplicationContext() as MainApplication?
            if (app != null) {
                cycleText.setText(app.pingTestCount.toString())
                progressBar.setProgress(app.getPingTestProcess())
            }
        } catch (e: Throwable) {
            mLogger.e("Failed to update RTT status.", e)
        }

        return view
    }
}
