/*
 * Measures round-trip times to every static node and uploads the results as JSON. A single
 * instance starts a background thread on creation. The thread waits until node data exists, the
 * service is not running and the screen is on. It then runs a ping round with up to three
 * concurrent PingOneRunnable threads, for at most three rounds. After a round it posts per-node
 * averages and standard deviations while mSyncForce is set or fewer than three uploads were made.
 * Getters expose round and tick counters for progress display, and resetPing zeroes them so rounds
 * and uploads can begin again.
 */
package net.welvilin.vpn.main;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import net.welvilin.vpn.MainApplication;
import net.welvilin.vpn.api.WelvilinAPIRespStaticNodes;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MainRttCheck {
    private static MainRttCheck mInstance = null;
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private final int CYCLE_LIMIT_MAX = 2;
    /**
     * run() compares mSyncCount against this after each round, so at most three uploads happen
     * unless mSyncForce asks for another.
     */
    private final int SYNC_COUNT_MAX = 3;
    /**
     * Caps how many ping threads testPingToStaticnodes keeps started but not yet joined.
     */
    private final int PING_ONE_RUNNABLE_MAX = 3;

    private MainApplication mApp;

    private Thread mThread;
    /**
     * Starts true so the first finished round is uploaded; run() clears it once syncRTTInfo
     * returns true.
     */
    private boolean mSyncForce = true;
    private int mSyncCount = 0;
    /**
     * Counts finished node pings across all rounds; ping threads increment it under the instance
     * lock.
     */
    private int mTestTicks = 0;
    private int mCycleCount = 0; // Num of entire route checks

    private MainLogger mLogger = MainLogger.getInstance();
    private MainFirewallBypass mFirewallBypass = MainFirewallBypass.getInstance();

    public static synchronized MainRttCheck getInstance(MainApplication app) {
        if (mInstance == null) {
            mInstance = new MainRttCheck(app);
        }

        return mInstance;
    }

    public String getPingStatusString() {
        // The total is the literal 3, the same cap testPingToStaticnodes applies; after two rounds
        // this gives "(2 / 3)".
        return String.format(Locale.US, "(%d / %d)", mCycleCount, 3);
    }

    public void setPingSyncNeed(boolean status) {
        mSyncForce = status;
    }

    public boolean getPingSyncNeed() {
        return mSyncForce;
    }

    public void resetPing() {
        // Zeroing the round and sync counters lets the ping thread run three more rounds and make
        // three more uploads.
        mCycleCount = 0;
        mSyncCount = 0;
        mTestTicks = 0;
        JniResetRTT();
    }

    public int getPingTestCount() {
        return mCycleCount;
    }

    // Return the progress of the current round in percent
    public int getPingTestProcess() {
        if (mApp.getApiStaticNodes() == null) {
            return 0;
        }

        if (mApp.getApiStaticNodes().staticnodes.length == 0) {
            return 0;
        }

        // Ticks carry over between rounds, so the modulo keeps the value inside the current round;
        // with 5 nodes and 7 ticks, (7 % 5) * 100 / 5 = 40.
        return (mTestTicks % mApp.getApiStaticNodes().staticnodes.length) * 100 / mApp.getApiStaticNodes().staticnodes.length;
    }

    private MainRttCheck(MainApplication app) {
        mApp = app;

        // Starting the thread here means the first getInstance call begins background probing.
        mThread = new Thread(mPingRunnable, "WelvilinPingThread");
        mThread.start();
    }

    private Runnable mPingRunnable = new Runnable() {
        private void sleep(long sec) {
            try {
                // An interrupt is swallowed and only ends the sleep early.
                Thread.sleep(1000 * sec);
            } catch (Exception e) {
                return;
            }
        }

        private boolean syncRTTInfo() {
            mLogger.i("Syncing RTT information to the welvilin server.");
            try {
                String access_token = JniGetParam("mudrun.jwt");
                // With no token nothing is sent and false is returned, so mSyncForce stays set and
                // mSyncCount is unchanged.
                if (access_token == null || access_token.length() == 0) {
                    return false;
                }

                WelvilinAPIRespStaticNodes sn;
                // Builds a JSON array by hand; two nodes give [{"sid": 1,"rttcnt": 2,"rttavg":
                // 12.34,"rttstd": 0.50},{...}] with no trailing comma.
                String body = "[";

                for (int i = 0; i < mApp.getApiStaticNodes().staticnodes.length; i++) {
                    sn = mApp.getApiStaticNodes().staticnodes[i];

                    String avg = String.format(Locale.US, "%.2f", JniGetRTTAvg(sn.sid)); // Precision after the decimal point
                    String std = String.format(Locale.US, "%.2f", JniGetRTTStd(sn.sid));

                    body += "{";
                    body += "\"sid\": " + sn.sid + ",";
                    // Each entry carries the number of rounds done so far, the same for every
                    // node.
                    body += "\"rttcnt\": " + mCycleCount + ",";
                    body += "\"rttavg\": " + avg + ",";
                    body += "\"rttstd\": " + std ;
                    body += "}";

                    if (i + 1 != mApp.getApiStaticNodes().staticnodes.length) {
                        body += ",";
                    }
                }
                body += "]";

                OkHttpClient client = new OkHttpClient();
                RequestBody requestBody = RequestBody.create(JSON, body);
                Request request = new Request.Builder()
                        .url(mFirewallBypass.U("https://api-misc.welvilin.net/api/user/rtt_update"))
                        .addHeader("Authorization", access_token)
                        .post(requestBody)
                        .build();
                try (Response response = client.newCall(request).execute()) {
                    // A status outside 2xx becomes an IOException, so the catch below logs it like
                    // a network error.
                    if (!response.isSuccessful()) {
                        throw new IOException("MUDEXP_00085: Unsuccessful response");
                    }
                }

                mLogger.i("Synced RTT information.");
            } catch (Exception e) {
                mLogger.e("MUDEXP_00323: Failed to sync the configuration" + e.toString(), e);
            }

            // Reached after success and after a logged failure alike, so a failed upload still
            // counts toward SYNC_COUNT_MAX and still returns true.
            mSyncCount++;
            return true;
        }

        private void testPingToStaticnodes() {
            // Once three rounds are done, each call returns at once until resetPing zeroes
            // mCycleCount.
            if (mCycleCount >= 3) {
                return;
            }

            mLogger.i("Perform the RTT check.");

            int nextRunnable = 0;
            ArrayList<Thread> threadPool     = new ArrayList<Thread>();
            ArrayList<Thread> pingThreadPool = new ArrayList<Thread>();

					WelvilinAPIRespStaticNodes sn;
            try {
                // One thread per node is created but not started; threadPool holds waiting threads
                // and pingThreadPool holds started ones in start order.
                for (int i = 0; i < mApp.getApiStaticNodes().staticnodes.length; i++) {
                    sn = mApp.getApiStaticNodes().staticnodes[i];
									
                    PingOneRunnable runnable = new PingOneRunnable(sn.sid, sn.ip, mCycleCount);
                    threadPool.add(new Thread(runnable));
									}
									
								while (true) {
									// The round ends when every thread has been joined, or stops
									// early once the service is running; while the screen is off
									// it rechecks every five seconds and starts nothing.
									if ( (threadPool.size() == 0 && pingThreadPool.size() == 0) || mApp.isWelvilinServiceRunning() ) {
										break;
									} else if ( mApp.isWelvilinScreenOff() ) {
										sleep(5);
										continue;
									}
									
				          // nextRunnable counts started threads not yet joined; with five nodes,
				          // three start, the first is joined, then the fourth starts.
				          while (nextRunnable != PING_ONE_RUNNABLE_MAX) {
					            // Throw in new runnables to the pool if available
					            if ( threadPool.size() > 0 ) {
												Thread t = threadPool.remove(0);
												t.start();
												nextRunnable++;
												pingThreadPool.add(t);
											} else {
												break;
											}
				          }
					     
					     		// Wait for the oldest running thread to finish
				          if ( pingThreadPool.size() > 0 ) {
										Thread t = pingThreadPool.remove(0);
										// Waits on the oldest started thread, not on whichever
										// finishes first, so one slow node holds back new starts.
										t.join();
										nextRunnable--;
								  }
								}
							} catch (Exception e) {
								mLogger.w("MUDEXP_00130: Ping check exception: " + e);
							}
							
							// Clean up 
							while ( pingThreadPool.size() > 0 ) {
								Thread t = pingThreadPool.remove(0);
								t.interrupt();
							}
							
							// The round counts even when it was cut short or threw.
							mCycleCount++;
        }
        
        @Override
        public void run() {
            while (true) {
                // Each check that fails sleeps and loops again, so a round starts only when all
                // three conditions allow it.
                if (mApp.getApiStaticNodes() == null) {
                    sleep(1);
                    continue;
                } else if (mApp.isWelvilinServiceRunning()) {
                    sleep(3);
                    continue;
                } else if (mApp.isWelvilinScreenOff()) {
                    sleep(3);
                    continue;
                }

                testPingToStaticnodes();

                if (mSyncForce || mSyncCount < SYNC_COUNT_MAX) {
                    if (syncRTTInfo()) {
                        mSyncForce = false;
                    }
                }

                sleep(3);
            }
        }
    };

    private class PingOneRunnable implements Runnable {
        private int mSid;
        private String mIp;
        private int mCycle;

        public PingOneRunnable(int sid, String ip, int cycle) {
            mSid = sid; mIp = ip; mCycle = cycle;
        }

        @Override
        public void run() {
            // The returned RTT is only logged here; syncRTTInfo later reads per-node figures
            // through JniGetRTTAvg and JniGetRTTStd.
            int ret = JniCalcRTT(mSid, mIp);
            // Locks the outer instance because several ping threads bump the shared counter at
            // once.
            synchronized (MainRttCheck.this) {
                mTestTicks++;
            }
            mLogger.d("RTT test <" + mCycle + ">: SID " + mSid + " IP " + mIp + " RTT " + ret);
        }
    }

    public native int JniCalcRTT(int sn, String ip);

    public native double JniGetRTTAvg(int sn);

    public native double JniGetRTTStd(int sn);

    public native void JniResetRTT();

    public native String JniGetParam(String name);

    static {
        // Every Jni method here needs this library; if loading fails, initializing the class
        // throws.
        System.loadLibrary("welvilin_android");
    }
}
