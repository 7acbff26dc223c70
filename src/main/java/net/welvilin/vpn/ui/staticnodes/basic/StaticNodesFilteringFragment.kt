/*
 * A bottom sheet that edits the node-list filter held in the StaticNodes activity. It has switches
 * for name filtering, case sensitivity and RTT filtering, plus a pattern text field. Each control
 * starts from the activity's current fields. Every later change writes the field back, then calls
 * saveFilteringPatternIntoPref and refreshStaticNodesList in that order. The name and ping
 * switches flip each other, so exactly one of them ends up checked after a user toggle.
 */
package net.welvilin.vpn.ui.staticnodes.basic

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.switchmaterial.SwitchMaterial
import net.welvilin.vpn.R

/**
 * Filtering the nodes being shown in the list
 */
class StaticNodesFilteringFragment : BottomSheetDialogFragment() {

    public override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // The cast requires the host activity to be StaticNodes; any other host throws a
        // ClassCastException.
        val act = activity as StaticNodes
        val view = inflater.inflate(R.layout.staticnodes_sort, container)
        val sName = view.findViewById<SwitchMaterial>(R.id.staticnodes_ad_sorting_byname)
        val sPing = view.findViewById<SwitchMaterial>(R.id.staticnodes_ad_sorting_byping)
        /*-------------------------------
                Filtering by Name
        -------------------------------*/
        sName.setChecked(act.mFilteringSwitchName)

        // case sensitive switch
        val sNameCaseSensitive =
            view.findViewById<SwitchMaterial>(R.id.staticnodes_ad_sorting_byname_case)

        sNameCaseSensitive.setChecked(act.mFilteringSwitchNameCaseSensitive)
        // The case switch starts disabled whenever ping filtering is on, matching what the ping
        // listener does when ping is checked.
        if (act.mFilteringSwitchPing) {
            sNameCaseSensitive.setEnabled(false)
        }

        sNameCaseSensitive.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            act.mFilteringSwitchNameCaseSensitive = isChecked

            act.saveFilteringPatternIntoPref()
            act.refreshStaticNodesList()
        })


        // setChecked on sPing fires sPing's listener, which calls sName.setChecked. Because a
        // listener is notified only on an actual state change, the chain ends after one round.
        // Example: turning name off sets ping on. Ping's listener then calls
        // sName.setChecked(false), which does nothing, so save and refresh each run twice.
        sName.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            act.mFilteringSwitchName = isChecked
            if (isChecked) {
                sNameCaseSensitive.setEnabled(true)
                sPing.setChecked(false)
            } else {
                sPing.setChecked(true)
            }

            act.saveFilteringPatternIntoPref()

            act.refreshStaticNodesList()
        })

        /*-------------------------------
                   Filtering by RTT
        -------------------------------*/
        sPing.setChecked(act.mFilteringSwitchPing)

        sPing.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            act.mFilteringSwitchPing = isChecked
            if (isChecked) {
                sName.setChecked(false)
                sNameCaseSensitive.setEnabled(false)
            } else {
                sName.setChecked(true)
                sNameCaseSensitive.setEnabled(true)
            }

            act.saveFilteringPatternIntoPref()
            act.refreshStaticNodesList()
        })

        /*-------------------------------
                     Pattern
        -------------------------------*/
        val text = view.findViewById<EditText>(R.id.staticnodes_ad_sorting_name)
        // With a null pattern, the field keeps the text from the layout.
        if (act.mFilteringText != null) {
            text.setText(act.mFilteringText)
        }
        // The watcher is attached after the restored text is set, so restoring does not save or
        // refresh. From then on, every edit stores the whole text, saves it and refreshes the
        // list.
        text.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
                // this space intentionally left blank
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // this space intentionally left blank
            }

            override fun afterTextChanged(s: Editable) {
                act.mFilteringText = s.toString()
                act.saveFilteringPatternIntoPref()
                act.refreshStaticNodesList()
            }
        })

        return view
    }
}
