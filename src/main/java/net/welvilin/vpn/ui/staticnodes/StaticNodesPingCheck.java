/*
 * Loads the saved static node list, then measures the round-trip time to every node through a
 * native routine, repeating the whole list three times. A background thread creates one worker
 * thread per node for each cycle and keeps at most five running. Each worker adds a "location -
 * rtt ms" line to a shared list under the activity's lock, then posts a UI refresh that redraws
 * the progress bar, the cycle and count text, and the last ten results. onStop stops the run,
 * onRestart starts it again from the first cycle, and onDestroy stops it.
 */
package net.welvilin.vpn.ui.staticnodes;

import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Iterator;

import net.welvilin.vpn.MainApplication;
import net.welvilin.vpn.R;
import net.welvilin.vpn.api.WelvilinAPI;
import net.welvilin.vpn.api.WelvilinAPIResp;
import net.welvilin.vpn.api.WelvilinAPIRespStaticNodes;
import net.welvilin.vpn.main.MainLogger;

public class StaticNodesPingCheck extends AppCompatActivity {
    static {
        // Supplies JniCalcRTT, so it must be loaded before any worker thread pings a node.
        System.loadLibrary("welvilin_android");
    }
    private WelvilinAPIResp mApiStaticNodes = null;
    private WelvilinAPIResp mApiUserInfo = null;
    /**
     * The ping loop reads this between joins; stopPingThread sets it and onRestart clears it.
     */
    private boolean mNeedStop = false;
    private Thread mPingThread;
    private TextView mProcessLog;
    private TextView mProcessText;
    private ProgressBar mProgressBar;
    /**
     * A cycle number from 1 to 3 for display; the index counts pings finished in the current
     * cycle, and the total is the node count.
     */
    private int mPingNodeCycle = 0;
    private int mPingNodeIndex = 0;
    private int mPingNodeTotal = 0;
    private ArrayList<String> mPingLocations = new ArrayList<String>();
    private Runnable mPingLogUpdateRunnable = new Runnable() {
        public void run() {
            String msg = "";
            // Uses the lock the workers hold while adding and trimming, so the list cannot change
            // while it is being copied into the message.
            synchronized (StaticNodesPingCheck.this) {
                Iterator<String> it = mPingLocations.iterator();
                while (it.hasNext()) {
                    String sp = it.next();
                    msg += sp + "\n";
                }
            }
            // Percent done, for example 3 of 12 nodes gives 300 / 12 = 25. This runs only after a
            // worker finishes, so the total is at least one here.
            mProgressBar.setProgress((mPingNodeIndex * 100) / mPingNodeTotal);
            mProcessLog.setText(msg);
            mProcessText.setText("Cycle " + mPingNodeCycle + "/" + 3 + " Count " +
                    mPingNodeIndex + "/" + mApiStaticNodes.staticnodes.length);
        }
    };

    private class PingOneRunnable implements Runnable {
        private int mSid;
        private String mIp;
        private String mLocation;

        public PingOneRunnable(int sid, String ip, String location) {
            mSid = sid;
            mIp = ip;
            mLocation = location;
        }

        public void run() {
            LogI("Checking the ping to " + mLocation);
            // Blocks this worker until the native measurement returns.
            int rtt = JniCalcRTT(mSid, mIp);
            synchronized (StaticNodesPingCheck.this) {
                String newResult = mLocation + " - " + rtt + " ms";
                mPingLocations.add(newResult);
                // Keep only the most recent results in the log view.
                if (mPingLocations.size() > 10) {
                    mPingLocations.remove(0);
                }
                // Up to five workers increment this at once, so it stays inside the lock.
                mPingNodeIndex++;
            }
            // Views may only be changed on the UI thread.
            runOnUiThread(mPingLogUpdateRunnable);
        }
    }

    public native int JniCalcRTT(int sid, String ip);
    private Runnable mPingRunnable = new Runnable() {
        public void run() {
            for (int cycle = 0; cycle < 3; cycle++) {
                mPingNodeCycle = cycle + 1;
                // Resets the count so each cycle's progress starts from zero.
                mPingNodeIndex = 0;
                ArrayList<Thread> pending = new ArrayList<Thread>();
                ArrayList<Thread> runnings = new ArrayList<Thread>();
                int parallel = 0;
                int parallelMax = 5;
                try {
                    for (int j = 0; j < mApiStaticNodes.staticnodes.length; ++j) {
                        mPingNodeTotal = mApiStaticNodes.staticnodes.length;
                        WelvilinAPIRespStaticNodes nd = mApiStaticNodes.staticnodes[j];
                        PingOneRunnable pr = new PingOneRunnable(nd.sid, nd.ip, nd.location);
                        pending.add(new Thread(pr));
                    }
                    // Run at most parallelMax ping threads at a time, joining the oldest first.
                    while (pending.size() != 0 || runnings.size() != 0) {
                        // A stop is seen only between joins, so it may wait for one ping to
                        // finish.
                        if (mNeedStop) {
                            break;
                        }
                        // Fills free slots up to five, then joins the oldest thread. With 7 nodes,
                        // it starts 5 and joins the first, starts the 6th and joins the second,
                        // then starts the 7th.
                        while (parallel != parallelMax && pending.size() > 0) {
                            Thread th = pending.remove(0);
                            th.start();
                            parallel++;
                            runnings.add(th);
                        }
                        if (runnings.size() > 0) {
                            Thread th = runnings.remove(0);
                            th.join();
                            parallel--;
                        }
                    }
                } catch (Exception e) {
                    // Also catches the InterruptedException thrown by join when stopPingThread
                    // interrupts this thread, which ends the cycle here.
                    LogW("MUDEXP_00130: Ping check exception: " + e.toString());
                }
                // Threads started but not yet joined are interrupted and dropped; threads still
                // pending are never started.
                while (runnings.size() > 0) {
                    Thread th = runnings.remove(0);
                    th.interrupt();
                }
                // After a stop, no further cycle begins.
                if (mNeedStop) {
                    return;
                }
            }
        }
    };
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.staticnodes_ping_check);
        mProgressBar = (ProgressBar)findViewById(R.id.progress_bar);
        mProcessText = (TextView)findViewById(R.id.progress_text);
        mProcessLog = (TextView)findViewById(R.id.progress_log);
        try {
            WelvilinAPI welvilinApi = new WelvilinAPI(this);
            mApiUserInfo = welvilinApi.loadUserInfoFromFile();
            mApiStaticNodes = welvilinApi.loadStaticNodesFromFile();
        } catch (Exception e) {
            // No ping thread is started and mApiStaticNodes stays null, which onRestart checks
            // before starting again.
            LogE("MUDEXP_00131: Failed to load static nodes information.", e);
            return;
        }
        mProcessText.setText("Cycle 0/3 Count 0/" + mApiStaticNodes.staticnodes.length);
        mPingThread = new Thread(mPingRunnable, "WelvilinThread");
        mPingThread.start();
    }
    private void stopPingThread() {
        // Interrupting wakes the ping loop from join. Clearing the reference makes a second call
        // only set the flag.
        mNeedStop = true;
        if (mPingThread != null) {
            mPingThread.interrupt();
            mPingThread = null;
        }
    }
    public void onStop() {
        stopPingThread();
        super.onStop();
    }
    public void onRestart() {
        super.onRestart();
        // The check stopped in onStop runs again from its first cycle.
        if (mApiStaticNodes != null) {
            mNeedStop = false;
            // mPingLocations is not cleared, so lines from the stopped run stay at the top of the
            // log.
            mPingThread = new Thread(mPingRunnable, "WelvilinThread");
            mPingThread.start();
        }
    }
    public void onDestroy() {
        stopPingThread();
        super.onDestroy();
    }
    /**
     * Like LogE and LogW, this logs only when getApplication returns a non-null object.
     */
    public void LogI(String msg) {
        MainApplication app = (MainApplication)this.getApplication();
        if (app != null) {
            MainLogger.getInstance().i(msg);
        }
    }
    public void LogE(String msg, Throwable t) {
        MainApplication app = (MainApplication)this.getApplication();
        if (app != null) {
            MainLogger.getInstance().e(msg, t);
        }
    }
    public void LogW(String msg) {
        MainApplication app = (MainApplication)this.getApplication();
        if (app != null) {
            MainLogger.getInstance().w(msg);
        }
    }
}
