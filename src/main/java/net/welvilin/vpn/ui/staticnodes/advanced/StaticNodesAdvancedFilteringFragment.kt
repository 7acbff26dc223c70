/*
 * A bottom sheet that edits the sort and filter settings stored as fields on the host
 * StaticNodesAdvancedList. Every change writes the field, saves it to preferences and refreshes
 * the host list. The name and ping switches are kept mutually exclusive, and the case switch is
 * enabled only when sorting by name. Initial values are set before each listener is attached, so
 * opening the sheet saves nothing.
 */
package net.welvilin.vpn.ui.staticnodes.advanced

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.switchmaterial.SwitchMaterial

import net.welvilin.vpn.R

class StaticNodesAdvancedFilteringFragment : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // Throws ClassCastException if the sheet is shown from any other activity.
        val act = activity as StaticNodesAdvancedList

        val v = inflater.inflate(R.layout.staticnodes_sort, container)

        val sw_name = v.findViewById<SwitchMaterial>(R.id.staticnodes_ad_sorting_byname)
        val sw_ping = v.findViewById<SwitchMaterial>(R.id.staticnodes_ad_sorting_byping)

        sw_name.isChecked = act.mFilteringSwitchName

        val sw_case = v.findViewById<SwitchMaterial>(R.id.staticnodes_ad_sorting_byname_case)

        sw_case.isChecked = act.mFilteringSwitchNameCaseSensitive

        // Case sensitivity only applies to name sorting, so it is locked while ping sorting is
        // active.
        if (act.mFilteringSwitchPing) sw_case.isEnabled = false

        sw_case.setOnCheckedChangeListener { _, isChecked ->
            // replace variable
            act.mFilteringSwitchNameCaseSensitive = isChecked
            act.saveFilteringPatternIntoPref()
            // update display
            act.refreshStaticNodesList()
        }

        // Changing one switch sets the other, which fires the other's listener. For example,
        // turning name on unchecks ping, and ping's listener re-checks name (already on, so no
        // further event). The result is two saves and two refreshes.
        sw_name.setOnCheckedChangeListener { _, isChecked ->
            // replace variable
            act.mFilteringSwitchName = isChecked
            if (act.mFilteringSwitchName) {
                sw_case.isEnabled = true
                if (sw_ping.isChecked) {
                    sw_ping.isChecked = false
                }
            } else {
                sw_ping.isChecked = true
            }
            act.saveFilteringPatternIntoPref()
            act.refreshStaticNodesList()
        }

        // Set after sw_name's listener is attached but before its own, so this does not trigger
        // saving.
        sw_ping.isChecked = act.mFilteringSwitchPing

        sw_ping.setOnCheckedChangeListener { _, isChecked ->
            // replace variable
            act.mFilteringSwitchPing = isChecked
            if (act.mFilteringSwitchPing) {
                sw_name.isChecked = false
                sw_case.isEnabled = false
            } else {
                sw_name.isChecked = true
                sw_case.isEnabled = true
            }
            act.saveFilteringPatternIntoPref()
            act.refreshStaticNodesList()
        }

        val filter_text = v!!.findViewById<EditText>(R.id.staticnodes_ad_sorting_name)

        // A null filter text leaves the field at its layout default.
        if (act.mFilteringText != null) {
            filter_text.setText(act.mFilteringText)
        }

        // Attached after setText, so the restored text is not saved again. Each edit saves and
        // refreshes the list.
        filter_text.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                act.mFilteringText = s.toString()
                act.saveFilteringPatternIntoPref()
                act.refreshStaticNodesList()
            }
        })

        return v
    }

}
