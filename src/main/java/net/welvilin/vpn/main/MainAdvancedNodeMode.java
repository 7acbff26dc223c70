/*
 * Runs one background thread that fetches a recommended shortest path to the native full-VPN
 * target sid; the thread starts when the singleton is first created. The loop calls the API only
 * while the advanced node mode parameter is on or true and the app reports neither a running
 * service nor the screen off. It also needs native code to return positive user and target ids.
 * Each fetch result is published through mResponse for getAdvancedModeResponse. After a 200 reply,
 * the same target is not fetched again until the target sid changes.
 */
package net.welvilin.vpn.main;

import java.util.Locale;

import net.welvilin.vpn.MainApplication;
import net.welvilin.vpn.api.WelvilinAPI;
import net.welvilin.vpn.api.WelvilinAPIResp;

public class MainAdvancedNodeMode {
    private static MainAdvancedNodeMode mInstance = null;
    private MainApplication  mApp;
    private Thread mThread = null;
    private MainLogger mLogger= MainLogger.getInstance();
    /**
     * Volatile because the worker thread writes it and other threads read it. It can also hold a
     * null or non-200 result, since it is assigned before the status checks.
     */
    private volatile WelvilinAPIResp mResponse = null;

    public native int JniGetUID();
    public native String JniGetParam(String qry);
    public native int JniGetFullVPNSid();

    public WelvilinAPIResp getAdvancedModeResponse() {
        return this.mResponse;
    }

    private MainAdvancedNodeMode(MainApplication app) {
        this.mApp = app;

        // The worker starts inside the constructor, so getInstance both creates and starts it; the
        // app passed on later calls is ignored.
        mThread = new Thread(new WelvilinAdvancedRunnable(), "WelvilinAdvancedRunnable");
        mThread.start();
    }

    public static synchronized MainAdvancedNodeMode getInstance(MainApplication app) {
        if (mInstance == null) {
            mInstance = new MainAdvancedNodeMode(app);
        }
        return mInstance;
    }

    private class WelvilinAdvancedRunnable implements  Runnable {
        WelvilinAdvancedRunnable() {
        }

        public boolean isAdvancedModeEnabled() {
            String mode = JniGetParam("welvilin.advanced_node_mode");
            // Only the exact lower-case values on and true enable the mode; null or any other text
            // counts as off.
            if (mode == null || ( ! mode.equals("on") &&  !mode.equals("true")) ) {
                return false;
            } else {
                return true;
            }
        }

        private void sleep(long second) {
            try {
                // Any exception from the sleep, an interrupt included, is caught and ignored, so
                // the caller just carries on with its loop.
                Thread.sleep(second * 1000);
            } catch (Exception e) {
            }
        }

        @Override public synchronized void run() {
            int last_sidto = 0;

            while (true) {
                if ( ! isAdvancedModeEnabled() ) {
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
                        String msg = String.format(Locale.US, "No UID or sidto set. (uid %d / sidto %d)", uid, sid_to);
                        mLogger.i(msg);
                        sleep(3);
                        continue;
                    }

                    // Example: after sid 12 succeeds, the loop idles in one-second steps until the
                    // native sid becomes another positive value.
                    if (last_sidto == sid_to) {
                        sleep(1);
                        continue;
                    }

                    WelvilinAPI api = new WelvilinAPI(mApp.getApplicationContext());
                    mResponse = api.loadShortestPathes(uid, sid_to);
                    // A null reply or any exception waits 60 seconds, and a non-200 status waits
                    // 10. None of these update last_sidto, so the same target is retried.
                    if (mResponse == null) {
                        sleep(60);
                        continue;
                    }
                    if (mResponse.status != 200) {
                        mLogger.w(mResponse.msg);
                        mLogger.w("'status' isn't 200.  Try again after a moment.");
                        sleep(10);
                        continue;
                    }

                    mLogger.i("Got the recommended path for the advanced node mode: sidto " + sid_to);
                    last_sidto = sid_to;

                } catch (Exception e) {
                    mLogger.e("MUDEXP_00337: Failed to calculate the shortest path: " + e, e);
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
