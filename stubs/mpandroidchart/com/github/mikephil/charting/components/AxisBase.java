// Stands in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which is not served here:
// only what ui/per_apps/PerAppsItem.java calls.
package com.github.mikephil.charting.components;

/**
 * An axis range: a bound the caller sets stays, the other follows the data (see calculate).
 * Grid lines are not drawn by this stand-in.
 */
public abstract class AxisBase extends ComponentBase {
    private float mAxisMinimum = 0f;
    private float mAxisMaximum = 0f;
    private boolean mCustomAxisMin = false;
    private boolean mCustomAxisMax = false;

    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
    }

    public void setAxisMinimum(float min) {
        mCustomAxisMin = true;
        mAxisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        mCustomAxisMax = true;
        mAxisMaximum = max;
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }

    /** Takes the data's range for each bound the caller did not set. */
    public void calculate(float dataMin, float dataMax) {
        if (!mCustomAxisMin)
            mAxisMinimum = dataMin;
        if (!mCustomAxisMax)
            mAxisMaximum = dataMax;
    }
}
