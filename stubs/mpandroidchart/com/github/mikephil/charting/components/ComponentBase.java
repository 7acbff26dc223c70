// Stands in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which is not served here:
// only what ui/per_apps/PerAppsItem.java calls.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    protected boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}
