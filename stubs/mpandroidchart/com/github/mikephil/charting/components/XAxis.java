// Stands in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which is not served here:
// only what ui/per_apps/PerAppsItem.java calls.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
