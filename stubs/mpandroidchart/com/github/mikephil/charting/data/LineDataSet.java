// Stands in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which is not served here:
// only what ui/per_apps/PerAppsItem.java calls.
package com.github.mikephil.charting.data;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * A line through its entries in order, with circles on the points and an optional fill. Sizes are
 * in dp. Icons, value texts, the legend form and the highlight line are not drawn here, so their
 * settings are accepted and have no effect.
 */
public class LineDataSet implements ILineDataSet {
    private final List<Entry> mEntries;
    private int mColor = Color.BLACK;
    private int mCircleColor = Color.BLACK;
    private float mLineWidth = 1f;
    private float mCircleRadius = 4f;
    private boolean mDrawCircleHole = true;
    private DashPathEffect mDashPathEffect = null;
    private boolean mDrawFilled = false;
    private int mFillColor = Color.BLACK;
    private IFillFormatter mFillFormatter = null;

    /**
     * The label is dropped, though the library keeps it for the legend; a null list is not
     * replaced by an empty one as in the library.
     */
    public LineDataSet(List<Entry> entries, String label) {
        mEntries = entries;
    }

    @Override
    public List<Entry> getEntries() {
        return mEntries;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public void setCircleColor(int color) {
        mCircleColor = color;
    }

    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    public void setCircleRadius(float radius) {
        mCircleRadius = radius;
    }

    public void setDrawCircleHole(boolean enabled) {
        mDrawCircleHole = enabled;
    }

    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        mDashPathEffect = new DashPathEffect(new float[] { lineLength, spaceLength }, phase);
    }

    public void setDrawFilled(boolean filled) {
        mDrawFilled = filled;
    }

    public void setFillColor(int color) {
        mFillColor = color;
    }

    public void setFillFormatter(IFillFormatter formatter) {
        mFillFormatter = formatter;
    }

    public void setDrawIcons(boolean enabled) {
    }

    public void setFormLineWidth(float width) {
    }

    public void setFormLineDashEffect(DashPathEffect effect) {
    }

    public void setFormSize(float size) {
    }

    public void setValueTextSize(float size) {
    }

    public void enableDashedHighlightLine(float lineLength, float spaceLength, float phase) {
    }

    /**
     * The library draws sets in its renderer; this set draws itself.
     */
    @Override
    public void draw(Canvas canvas, LineChart chart) {
        if (mEntries.isEmpty())
            return;
        Path line = new Path();
        for (int i = 0; i < mEntries.size(); i++) {
            Entry e = mEntries.get(i);
            if (i == 0)
                line.moveTo(chart.getPixelX(e.getX()), chart.getPixelY(e.getY()));
            else
                line.lineTo(chart.getPixelX(e.getX()), chart.getPixelY(e.getY()));
        }

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (mDrawFilled) {
            // Closed down to the formatter's y (the left axis minimum when there is none).
            float fillY = chart.getPixelY(mFillFormatter != null
                    ? mFillFormatter.getFillLinePosition(this, chart)
                    : chart.getAxisLeft().getAxisMinimum());
            Path fill = new Path(line);
            fill.lineTo(chart.getPixelX(mEntries.get(mEntries.size() - 1).getX()), fillY);
            fill.lineTo(chart.getPixelX(mEntries.get(0).getX()), fillY);
            fill.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(mFillColor);
            // Fixed here; the library's fill alpha defaults to 85 but can be set.
            paint.setAlpha(85);
            canvas.drawPath(fill, paint);
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(mColor);
        paint.setStrokeWidth(chart.dp(mLineWidth));
        paint.setPathEffect(mDashPathEffect);
        canvas.drawPath(line, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setPathEffect(null);
        for (Entry e : mEntries) {
            float x = chart.getPixelX(e.getX());
            float y = chart.getPixelY(e.getY());
            paint.setColor(mCircleColor);
            canvas.drawCircle(x, y, chart.dp(mCircleRadius), paint);
            if (mDrawCircleHole) {
                paint.setColor(Color.WHITE);
                // Always white at half the radius; the library's hole color and radius are
                // settable.
                canvas.drawCircle(x, y, chart.dp(mCircleRadius) / 2, paint);
            }
        }
    }
}
