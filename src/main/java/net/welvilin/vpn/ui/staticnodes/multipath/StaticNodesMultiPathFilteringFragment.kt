/*
 * Bottom sheet that edits the node filtering state stored in fields of the host
 * StaticNodesMultiPathList. That state covers sorting by name or by ping, name case sensitivity
 * and a text pattern. Every control writes its field, then calls saveFilteringPatternIntoPref,
 * then refreshStaticNodesList, in that order. The name and ping switches stay mutually exclusive
 * because each listener sets the other switch, which fires that switch's listener as well.
 */
package net.welvilin.vpn.ui.staticnodes.multipath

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

class StaticNodesMultiPathFilteringFragment : BottomSheetDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The sheet must be hosted by StaticNodesMultiPathList, because any other host makes this
        // cast throw.
        val act = activity as StaticNodesMultiPathList
        val view = inflater.inflate(R.layout.staticnodes_sort, container)

        val sName = view.findViewById<SwitchMaterial>(R.id.staticnodes_ad_sorting_byname)
        val sPing = view.findViewById<SwitchMaterial>(R.id.staticnodes_ad_sorting_byping)
        // Initial states are set before the listeners are attached, so restoring them does not
        // save or refresh.
        sName.isChecked = act.mFilteringSwitchName

        val sNameCaseSensitive =
            view.findViewById<SwitchMaterial>(R.id.staticnodes_ad_sorting_byname_case)
        sNameCaseSensitive.isChecked = act.mFilteringSwitchNameCaseSensitive
        // Case sensitivity only matters for name sorting, so it is greyed out while ping sorting
        // is on.
        if (act.mFilteringSwitchPing) sNameCaseSensitive.isEnabled = false

        sNameCaseSensitive.setOnCheckedChangeListener { _, isChecked ->
            act.mFilteringSwitchNameCaseSensitive = isChecked
            act.saveFilteringPatternIntoPref()
            act.refreshStaticNodesList()
        }

        sName.setOnCheckedChangeListener { _, isChecked ->
            act.mFilteringSwitchName = isChecked

            if (isChecked) {
                sNameCaseSensitive.isEnabled = true
                // Example: ping is on and the user turns name on. This line unchecks ping, so the
                // ping listener stores false, re-checks name (already checked, so no callback),
                // enables case sensitivity, saves and refreshes. Control then returns here and
                // saves and refreshes a second time.
                sPing.isChecked = false
            } else {
                sPing.isChecked = true
            }

            act.saveFilteringPatternIntoPref()
            act.refreshStaticNodesList()
        }

        sPing.isChecked = act.mFilteringSwitchPing
        sPing.setOnCheckedChangeListener { _, isChecked ->
            act.mFilteringSwitchPing = isChecked
            if (isChecked) {
                sName.isChecked = false
                sNameCaseSensitive.isEnabled = false
            } else {
                sName.isChecked = true
                sNameCaseSensitive.isEnabled = true
            }

            act.saveFilteringPatternIntoPref()
            act.refreshStaticNodesList()
        }

        val text = view.findViewById<EditText>(R.id.staticnodes_ad_sorting_name)
        // A null stored pattern leaves the field empty. This runs before the watcher is attached,
        // so restoring text does not trigger a save.
        if (act.mFilteringText != null) text.setText(act.mFilteringText)
        text.addTextChangedListener(object : TextWatcher {
            // Runs on every edit, so each keystroke saves the pattern and refreshes the list.
            override fun afterTextChanged(mPattern: Editable) {
                act.mFilteringText = mPattern.toString()
                act.saveFilteringPatternIntoPref()
                act.refreshStaticNodesList()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        return view
    }
}
