/*
 * Keeps the server copy of the user configuration in step with native state, using one background
 * thread that the singleton starts. The loop polls a native change timestamp every five seconds.
 * When the timestamp differs from the last one sent, the native config file is stored in
 * preferences (positive timestamps only), and the JSON form is posted. The post URL is first
 * passed through the shared firewall-bypass rewrite. Posts are spaced at least SYNC_INTERVAL_MS
 * after the last successful one, and the thread ends only when interrupted.
 */
package net.welvilin.vpn.main;

import java.io.IOException;

import net.welvilin.vpn.MainApplication;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MainConfSync{
    private static String TAG = "Welvilin";
    private static MainConfSync mInstance = null;
    private Thread mThread = null;
    private String mConfStr = "";
    private long mConfChangedAt = 0;
    /**
     * Time of the last successful POST. It stays zero until then, which skips the wait below.
     */
    private long mLastSyncTime = 0;
    private static final long SYNC_INTERVAL_MS = 60000;  // 1 minute between syncs

    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    private MainFirewallBypass mFirewallBypass = MainFirewallBypass.getInstance();
    private MainLogger mLogger= MainLogger.getInstance();

    public native String JniGetConfForJson();
    public native long JniGetConfChangedAt();
    public native String JniReadConfFile();

    private MainConfSync() {
        mThread = new Thread(new WelvilinConfSync(), "WelvilinConfSync");
        mThread.start();
    }

    public static synchronized MainConfSync getInstance() {
        if (mInstance == null) {
            mInstance = new MainConfSync();
        }
        return mInstance;
    }

    private class WelvilinConfSync implements  Runnable {
        WelvilinConfSync() {
        }

        @Override public synchronized void run() {
            String confJson = "";


            boolean fInterrupt = false;

            while (! fInterrupt) {
                try {
                    long curConfChangedAt = JniGetConfChangedAt();

                    // An unchanged timestamp means nothing to send, so the loop polls again in
                    // five seconds. Because mConfChangedAt starts at zero, a native zero never
                    // triggers a sync.
                    if ( curConfChangedAt == mConfChangedAt ) {
                        Thread.sleep(5000);
                        continue;
                    } else if ( curConfChangedAt > 0 ) {
                        confJson = JniReadConfFile();
                        if ( null != confJson) {
                            MainApplication.JniSaveConfToPreferences(confJson);
                        }
                    }

                    // check rate limit (1 request per minute)
                    long now = System.currentTimeMillis();
                    long timeSinceLastSync = now - mLastSyncTime;
                    // Example: a change 20 seconds after a successful sync gives timeSinceLastSync
                    // 20000, so the thread logs 40 seconds and sleeps 40000 ms before posting.
                    if (mLastSyncTime > 0 && timeSinceLastSync < SYNC_INTERVAL_MS) {
                        long waitTime = SYNC_INTERVAL_MS - timeSinceLastSync;
                        mLogger.i("conf_sync: Waiting " + (waitTime / 1000) + " seconds before next sync (60-second interval)");
                        Thread.sleep(waitTime);
                    }

                    mLogger.i("conf_sync: Syncing user configuration to the welvilin server. (confChangedAt: "+curConfChangedAt+")");

                    mConfStr = JniGetConfForJson();
                    mConfChangedAt = curConfChangedAt;

                    OkHttpClient client = new OkHttpClient();

                    RequestBody body = RequestBody.create(JSON, mConfStr);
                    Request request = new Request.Builder()
                            .url(mFirewallBypass.bypassUrl("https://vpnservice.example/api/android/conf"))
                            .post(body)
                            .build();
                    // Try-with-resources closes the response. A non-2xx status is thrown as an
                    // IOException and logged by the catch below, and mLastSyncTime stays
                    // unchanged.
                    try (Response response = client.newCall(request).execute()) {
                        if ( response.isSuccessful() ) {
                            mLastSyncTime = System.currentTimeMillis();
                        } else {
                            throw new IOException("MUDEXP_00085: Unsuccessful response");
                        }
                    }
                } catch (InterruptedException e) {
                    fInterrupt = true;
                } catch (Exception e) {
                    mLogger.e("conf_sync: MUDEXP_00086: Failed to sync the configuration: " + e.toString(), e);
                }
            }
            mLogger.i("conf_sync: Exited WelvilinConfSync thread.");
        }
    }

    static {
        System.loadLibrary("welvilin_android");
    }
}
