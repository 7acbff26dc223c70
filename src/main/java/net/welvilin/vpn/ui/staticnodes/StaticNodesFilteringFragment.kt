/*
 * Bottom sheet that edits the list filter stored on the hosting StaticNodes activity: name or ping
 * sorting, name case sensitivity and a filter text. It first copies the activity's fields into the
 * widgets, then attaches listeners that write each change back, save it to preferences and refresh
 * the list.
 */
package net.welvilin.vpn.ui.staticnodes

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

class StaticNodesFilteringFragment : BottomSheetDialogFragment() {

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // The host is cast without a check, so this sheet must be shown from a StaticNodes
        // activity or it throws ClassCastException.
        val act = activity as StaticNodes
        val view = inflater!!.inflate(R.layout.staticnodes_sort, container)
        val sName: SwitchMaterial = view.findViewById(R.id.staticnodes_ad_sorting_byname)
        val sPing: SwitchMaterial = view.findViewById(R.id.staticnodes_ad_sorting_byping)
        // Starting values are set before the listeners are attached, so opening the sheet saves
        // nothing and does not refresh the list.
        sName.isChecked = act.mFilteringSwitchName
        val sNameCaseSensitive: SwitchMaterial = view.findViewById(R.id.staticnodes_ad_sorting_byname_case)
        sNameCaseSensitive.isChecked = act.mFilteringSwitchNameCaseSensitive
        // The case switch is enabled only while ping sorting is off, and the name and ping
        // listeners below keep that rule.
        if (act.mFilteringSwitchPing) {
            sNameCaseSensitive.isEnabled = false
        }
        sNameCaseSensitive.setOnCheckedChangeListener { _, isChecked ->
            act.mFilteringSwitchNameCaseSensitive = isChecked
            act.saveFilteringPatternIntoPref()
            act.refreshStaticNodesList()
        }
        // When user has changed name slider.
        sName.setOnCheckedChangeListener { _, isChecked ->
            act.mFilteringSwitchName = isChecked
            // Name and ping are kept opposite. If changing one flips the other, the other's
            // listener runs too, so a single tap can save and refresh twice. For example, checking
            // name while ping is on sets ping to false, ping's listener stores false and re-checks
            // name, which is already checked and so triggers nothing more.
            if (isChecked) {
                sNameCaseSensitive.isEnabled = true
                sPing.isChecked = false
            } else {
                // Unchecking name forces ping on, and ping's listener then disables the case
                // switch.
                sPing.isChecked = true
            }
            act.saveFilteringPatternIntoPref()
            act.refreshStaticNodesList()
        }
        // This runs after name's listener is attached but before ping's, so it triggers neither
        // listener.
        sPing.isChecked = act.mFilteringSwitchPing
        // When user has changed ping slider.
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
        val text: EditText = view.findViewById(R.id.staticnodes_ad_sorting_name)
        // A null stored text leaves the field as the layout defines it. Setting the text before
        // the watcher is added avoids a save when the sheet opens.
        if (act.mFilteringText != null) {
            text.setText(act.mFilteringText)
        }
        // Store the filtering text and refresh the list on every edit.
        text.addTextChangedListener(object : TextWatcher {
            // This runs after every edit, so preferences are written and the list is rebuilt for
            // each character typed or deleted.
            override fun afterTextChanged(s: Editable) {
                act.mFilteringText = s.toString()
                act.saveFilteringPatternIntoPref()
                act.refreshStaticNodesList()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        return view
    }
}
