/*
 * Bottom sheet for the RTT measurement settings of the host StaticNodesMultiPathList. Reset calls
 * MainApplication.resetPing and refreshes the host's node list, while sync only sets the
 * pingSyncNeed flag. The test cycle count and progress are copied from MainApplication once, when
 * the view is created, and are not updated while the sheet is open. Every failure is caught and
 * logged with its own code instead of being rethrown.
 */
package net.welvilin.vpn.ui.staticnodes.multipath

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

class StaticNodesMultiPathSettingFragment : BottomSheetDialogFragment() {

    private val mLogger = MainLogger.getInstance()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The host must be StaticNodesMultiPathList, or this cast throws.
        val act = activity as StaticNodesMultiPathList
        val view = inflater.inflate(R.layout.staticnodes_setting, container)

        val resetButton = view.findViewById<Button>(R.id.staticnodes_setting_rtt_reset)
        resetButton.setOnClickListener {
            try {
                // The null check only covers a null context; a context of another type throws
                // here, and the catch below logs it.
                val application: MainApplication? = act.applicationContext as MainApplication?
                if (application != null) {
                    application.resetPing()
                    Toast.makeText(
                        act,
                        getString(R.string.staticnodes_setting_rtt_reset_clicked),
                        Toast.LENGTH_LONG
                    )
                        .show()
                }
                // This sits outside the null check, so the list refreshes even when no application
                // was found.
                act.refreshStaticNodesList()
            } catch (t: Throwable) {
                mLogger.e("MUDEXP_00309: Failed to reset RTT.", t)
            }
        }

        val syncButton = view.findViewById<Button>(R.id.staticnodes_setting_rtt_sync)
        syncButton.setOnClickListener {
            try {
                val application: MainApplication? = act.applicationContext as MainApplication?
                if (application != null) {
                    // Only raises the flag; this listener starts no sync work itself.
                    application.pingSyncNeed = true
                    Toast.makeText(
                        act,
                        getString(R.string.staticnodes_setting_rtt_sync_clicked),
                        Toast.LENGTH_LONG
                    )
                        .show()
                }
            } catch (t: Throwable) {
                mLogger.e("MUDEXP_00310: Failed to sync RTT.", t)
            }
        }

        val count = view.findViewById<TextView>(R.id.staticnodes_setting_rtt_check_cycle)
        val progressbar =
            view.findViewById<ProgressBar>(R.id.staticnodes_setting_rtt_check_progressbar)
        try {
            val application: MainApplication? = act.applicationContext as MainApplication?
            if (application != null) {
                // This is a snapshot taken when the sheet is built, so reopening the sheet is the
                // only way to see newer values.
                count.text = application.pingTestCount.toString()
                progressbar.progress = application.pingTestProcess
            }
        } catch (t: Throwable) {
            mLogger.e("MUDEXP_00311: Failed to update RTT status.", t)
        }

        return view
    }
}
