/*
 * Chooses up to two intermediate server ids for multi-path mode on a background thread that starts
 * with the singleton. While the multipath parameter is on or true and the service is neither
 * running nor screen-off, the loop calls loadShortestPathes for the native full-VPN target. From
 * paths 0 and 1, it takes the second sid of each path that has exactly four sids, stores them, and
 * reports the count to native code. Callers read the pair through getMultiPathSids, where positive
 * overrides win. notifySIDChange clears everything so the loop fetches again.
 */
package net.welvilin.vpn.main;

import java.util.Locale;

import net.welvilin.vpn.MainApplication;
import net.welvilin.vpn.api.WelvilinAPI;
import net.welvilin.vpn.api.WelvilinAPIResp;

public class MainMultiPathMode {
    private static MainMultiPathMode mInstance = null;
    private MainApplication  mApp;
    private Thread mThread = null;
    private int[] mSelectedSids = {0, 0};
    /**
     * Caller-set overrides, one per slot. A positive value replaces the chosen sid in
     * getMultiPathSids, while zero or a negative value leaves the chosen sid in place.
     */
    private int[] mOverrideSelectedSids = {0, 0};
    private boolean mSelectedSidsReady = false;
    private MainLogger mLogger= MainLogger.getInstance();
    private WelvilinAPIResp mResponse = null;

    public native int JniGetUID();
    public native String JniGetParam(String qry);
    public native int JniGetFullVPNSid();
    public native void JniSetMultiPathSidsCount(int count);

    public WelvilinAPIResp getMultiPathModeResponse() {
        return this.mResponse;
    }

    private MainMultiPathMode(MainApplication app) {
        this.mApp = app;

        mThread = new Thread(new WelvilinMultiPathRunnable(), "WelvilinMultiPathRunnable");
        mThread.start();
    }

    public static synchronized MainMultiPathMode getInstance(MainApplication app) {
        if (mInstance == null) {
            mInstance = new MainMultiPathMode(app);
        }
        return mInstance;
    }

    /**
     * Builds a new array, so changing it does not touch the stored pair. Example: chosen {5, 9}
     * with overrides {0, 7} gives {5, 7}.
     */
    public int[] getMultiPathSids() {
        int[] sids = {0, 0};
        sids[0] = mSelectedSids[0];
        sids[1] = mSelectedSids[1];

        if ( mOverrideSelectedSids[0] > 0 ) {
            sids[0] = mOverrideSelectedSids[0];
        }
        if ( mOverrideSelectedSids[1] > 0 ) {
            sids[1] = mOverrideSelectedSids[1];
        }

        return sids;
    }

    /**
     * Overrides are cleared too, so any override must be set again after a SID change. Both slots
     * read 0 until the worker refills them.
     */
    public void notifySIDChange() {
        mSelectedSidsReady = false;
        mSelectedSids[0] = 0;
        mSelectedSids[1] = 0;
        mOverrideSelectedSids[0] = 0;
        mOverrideSelectedSids[1] = 0;
    }

    public void setMultiPathOverrideSelectedSids(int index, int sid) {
        // An index outside 0 to 1 is ignored without any error.
        if ( index >= 0 && index <= 1 ) {
            mOverrideSelectedSids[index] = sid;
        }
    }

    public boolean isMultiPathSidsReady() {
        return mSelectedSidsReady;
    }

    private class WelvilinMultiPathRunnable implements  Runnable {
        WelvilinMultiPathRunnable() {
        }

        public boolean isMultiPathModeEnabled() {
            String mode = JniGetParam("welvilin.multipath_mode");
            if (mode == null || ( ! mode.equals("on") &&  !mode.equals("true")) ) {
                return false;
            } else {
                return true;
            }
        }

        private void sleep(long second) {
            try {
                Thread.sleep(second * 1000);
            } catch (Exception e) {
            }
        }

        @Override public synchronized void run() {
            int last_sidto = 0;

            while (true) {
                if ( ! isMultiPathModeEnabled() ) {
                    sleep(1);
                    continue;
                }

                if (mApp.isWelvilinServiceRunning() || mApp.isWelvilinScreenOff()) {
                    sleep(3);
                    continue;
                }

                try {
                    int uid = JniGetUID();
                    int sid_to = JniGetFullVPNSid();

                    if (uid <= 0 || sid_to <= 0) {
                        String msg = String.format(Locale.US, "mmpm: No UID or sidto set. (uid %d / sidto %d)", uid, sid_to);
                        mLogger.i(msg);
                        sleep(3);
                        continue;
                    }

                    // A notifySIDChange since the last fetch clears the sids, so they are fetched again.
                    if (last_sidto == sid_to && mSelectedSidsReady) {
                        sleep(1);
                        continue;
                    }

                    WelvilinAPI api = new WelvilinAPI(mApp.getApplicationContext());
                    mResponse = api.loadShortestPathes(uid, sid_to);
                    if (mResponse == null) {
                        sleep(60);
                        continue;
                    }
                    if (mResponse.status != 200) {
                        mLogger.w(mResponse.msg);
                        mLogger.w("mmpm: 'status' isn't 200.  Try again after a moment.");
                        sleep(10);
                        continue;
                    }

                    int index;
                    int count = 0;
                    // Example: path 0 given as 1->5->8->12 splits into four sids, so slot 0
                    // becomes 5 and count 1. A two-sid path at position 1 is skipped, and its slot
                    // keeps its current value. Paths past position 1 are split but never stored.
                    for (index = 0; index < mResponse.pathes.length; index++) {
                        String path_sids[] = mResponse.pathes[index].path_sids.split("->");
                        if ( path_sids.length != 4 ) {
                            continue;
                        }
                        if ( index <= 1 ) {
                            // A non-numeric sid makes parseInt throw. The catch below then logs it
                            // and waits 60 seconds without setting the ready flag.
                            mSelectedSids[index] = Integer.parseInt(path_sids[1]);
                            count++;
                        }
                    }

                    // The count is the number of slots this fetch filled, 0 to 2, and native code
                    // receives it even when it is zero.
                    JniSetMultiPathSidsCount(count);

                    String msg = String.format(
                            Locale.US,
                            "mmpm: Calculated the multi-path sids: %d, %d (count %d)",
                            mSelectedSids[0], mSelectedSids[1], count
                    );
                    mLogger.i(msg);

                    // The flag is set only after both slots and the count are written, so a reader
                    // that sees it ready gets this fetch's sids.
                    mSelectedSidsReady = true;
                    last_sidto = sid_to;
                } catch (Exception e) {
                    mLogger.e("MUDEXP_00324: Failed to calculate the shortest path: " + e, e);
                    sleep(60);
                    continue;
                }
            }
        }
    }

    static {
        System.loadLibrary("welvilin_android");
    }
}
