package net.welvilin.vpn.utils;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Fills a Bundle in one chained expression.
 */
public class BundleBuilder {
    private final Bundle mBundle = new Bundle();

    public BundleBuilder putParcelableArrayList(String key, ArrayList<? extends Parcelable> value) {
        mBundle.putParcelableArrayList(key, value);
        return this;
    }

    public Bundle build() {
        return mBundle;
    }
}
