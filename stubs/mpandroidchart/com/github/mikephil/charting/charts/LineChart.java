// Stands in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which is not served here:
// only what ui/per_apps/PerAppsItem.java calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * A plain view that draws the lines of its data, scaled into the view: x over the data's range,
 * y over the left axis (its set bounds, else the data's). No gestures, grid, axes or legend.
 */
public class LineChart extends View implements LineDataProvider {
    private final Description mDescription = new Description();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private LineData mData = null;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() {
        return mDescription;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    /**
     * These four setters ignore their argument, unlike MPAndroidChart, which stores the flag.
     */
    public void setTouchEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setData(LineData data) {
        mData = data;
        invalidate();
    }

    public float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    public float getPixelX(float x) {
        float left = getPaddingLeft() + dp(8);
        float width = getWidth() - getPaddingRight() - dp(8) - left;
        float range = mXAxis.getAxisMaximum() - mXAxis.getAxisMinimum();
        return left + (x - mXAxis.getAxisMinimum()) / (range > 0 ? range : 1f) * width;
    }

    public float getPixelY(float y) {
        float bottom = getHeight() - getPaddingBottom() - dp(8);
        float height = bottom - getPaddingTop() - dp(8);
        float range = mAxisLeft.getAxisMaximum() - mAxisLeft.getAxisMinimum();
        return bottom - (y - mAxisLeft.getAxisMinimum()) / (range > 0 ? range : 1f) * height;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data nothing is drawn, where MPAndroidChart writes its no-data text.
        if (mData == null)
            return;
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE;
        float yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        for (ILineDataSet set : mData.getDataSets()) {
            for (Entry e : set.getEntries()) {
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        }
        if (xMin > xMax)
            return;
        mXAxis.calculate(xMin, xMax);
        mAxisLeft.calculate(yMin, yMax);
        // Unlike MPAndroidChart, the description is never drawn and the right axis takes no part
        // in scaling.
        for (ILineDataSet set : mData.getDataSets())
            set.draw(canvas, this);
    }
}
