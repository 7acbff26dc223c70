/*
 * Detail screen for one app picked in PerApps. Its title comes from the ITEM_NAME extra, prefixed
 * with the package name, and its body is the perapps_item layout. The logging helpers forward to
 * MainLogger only when getApplication is non-null.
 */
package net.welvilin.vpn;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import net.welvilin.vpn.main.MainLogger;

public class PerAppsItem extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is set from the intent extra before the layout is inflated.
        this.setTitle(getIntent().getStringExtra(getPackageName() + ".ITEM_NAME"));
        setContentView(R.layout.perapps_item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
    public void LogI(String buf) {
        MainApplication app = (MainApplication) this.getApplication();
        if (app != null)
            MainLogger.getInstance().i(buf);
        return;
    }
    public void LogE(String buf, Throwable e) {
        MainApplication app = (MainApplication) this.getApplication();
        if (app != null)
            MainLogger.getInstance().e(buf, e);
        return;
    }
    public void LogW(String buf) {
        MainApplication app = (MainApplication) this.getApplication();
        if (app != null)
            MainLogger.getInstance().w(buf);
        return;
    }
}
