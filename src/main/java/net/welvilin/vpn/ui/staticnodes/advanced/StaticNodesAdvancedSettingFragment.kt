/*
 * Shows a bottom sheet of RTT controls for a StaticNodesAdvancedList host. The reset button calls
 * resetPing on the application, shows a toast and refreshes the host's list. The sync button only
 * raises the pingSyncNeed flag. The cycle count and progress bar are filled once, when the view is
 * created. Failures inside the handlers and the status read are logged rather than thrown.
 */
package net.welvilin.vpn.ui.staticnodes.advanced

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

class StaticNodesAdvancedSettingFragment : BottomSheetDialogFragment() {
    private val mLogger = MainLogger.getInstance()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The cast throws if the host is any other activity, and it sits outside every try block.
        val act = activity as StaticNodesAdvancedList

        val layout = inflater.inflate(
            R.layout.staticnodes_setting, container
        )
        layout.findViewById<Button>(R.id.staticnodes_setting_rtt_reset)
            .setOnClickListener {
                try {
                    // A wrong context type throws here and is caught below. The null check covers
                    // only a null result.
                    val app = act.applicationContext as MainApplication?
                    if (app != null) {
                        app.resetPing()
                        Toast.makeText(
                            act,
                            getString(R.string.staticnodes_setting_rtt_reset_clicked),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    // Runs even when app is null, so the list refreshes without a reset.
                    act.refreshStaticNodesList()
                } catch (t: Throwable) {
                    mLogger.e("MUDEXP_00334: Failed to reset RTT.", t)
                }
            }
        layout.findViewById<Button>(R.id.staticnodes_setting_rtt_sync)
            .setOnClickListener {
                try {
                    val app = act.applicationContext as MainApplication?
                    if (app != null) {
                        // Unlike reset, this does not refresh the host list; the flag is only set.
                        app.pingSyncNeed = true
                        Toast.makeText(
                            act,
                            getString(R.string.staticnodes_setting_rtt_sync_clicked),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } catch (t: Throwable) {
                    mLogger.e("MUDEXP_00335: Failed to sync RTT.", t)
                }
            }

        // The status is read once and does not change while the sheet stays open. ProgressBar
        // clamps the progress value to its range.
        val cycleText = layout.findViewById<TextView>(R.id.staticnodes_setting_rtt_check_cycle)
        val bar = layout.findViewById<ProgressBar>(R.id.staticnodes_setting_rtt_check_progressbar)
        try {
            val app = act.applicationContext as MainApplication?
            if (app != null) {
                cycleText.text = app.pingTestCount.toString()
                bar.progress = app.pingTestProcess
            }
        } catch (t: Throwable) {
            mLogger.e("MUDEXP_00336: Failed to update RTT status.", t)
        }
        return layout
    }
}
