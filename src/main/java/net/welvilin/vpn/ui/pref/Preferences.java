package net.welvilin.vpn.ui.pref;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts PreferencesFragment, a framework PreferenceFragment, so it goes through
 * getFragmentManager() rather than the support one.
 */
public class Preferences extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new PreferencesFragment())
                    .commit();
        }
    }
}
