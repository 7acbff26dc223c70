package net.welvilin.vpn.utils;

import androidx.fragment.app.DialogFragment;

public class Dialogs {
    /**
     * Base of the app's dialog fragments.
     */
    public static class BaseFragment extends DialogFragment {
    }
}
