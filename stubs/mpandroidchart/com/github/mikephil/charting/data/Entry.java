// Stands in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which is not served here:
// only what ui/per_apps/PerAppsItem.java calls.
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

/** One point; its icon is not drawn by this stand-in. */
public class Entry {
    private final float mX;
    private final float mY;

    public Entry(float x, float y, Drawable icon) {
        mX = x;
        mY = y;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }
}
