/*
 * Sends a problem report, made of the native log and a reason string, from a background thread
 * that starts with the singleton. sendProblemReport stores the reason and notifies a shared lock
 * object. The worker waits on that lock, pauses a second, posts the log and reason as a form
 * through the bypass rewrite, and parses the JSON reply with Gson. A reply status of 200 adds a
 * timestamped notification with a forum topic link. Every other outcome is only written to the
 * Android log.
 */
package net.welvilin.vpn.main;

import android.util.Log;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.welvilin.vpn.MainApplication;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MainProblemReport {
    private static String TAG = "Welvilin";
    private static MainProblemReport mInstance = null;
    private MainApplication mApp;
    private Thread mThread = null;
    /**
     * Shared by sendProblemReport and the worker; notify wakes the worker only if it is already
     * waiting on this object.
     */
    private Object mReportSignal = new Object();
    private String mSendReason = "";
    private MainFirewallBypass mFirewallBypass = MainFirewallBypass.getInstance();
    private MainLogger mLogger= MainLogger.getInstance();

    /**
     * Gson fills these fields by name from the reply JSON; missing fields stay 0 or null.
     */
    private class WelvilinProblemReportResponse {
        public int status;
        public String msg;
        public int forum_id;
        public int topic_id;
    }

    public native String JniGetVTCLog();

    private MainProblemReport(MainApplication app) {
        this.mApp = app;
        mThread = new Thread(new WelvilinLogReport(), "WelvilinLogReport");
        mThread.start();
    }

    public static synchronized MainProblemReport getInstance(MainApplication app) {
        if (mInstance == null) {
            mInstance = new MainProblemReport(app);
        }
        return mInstance;
    }

    public void sendProblemReport(String reason) {
        mSendReason = reason;
        synchronized ( mReportSignal ) {
            mReportSignal.notify();
        }
    }

    private class WelvilinLogReport implements Runnable {
        WelvilinLogReport() {}

        @Override public synchronized void run() {
            boolean fInterrupt = false;

            while (! fInterrupt) {
                synchronized ( mReportSignal ) {
                    try {
                        // Blocks until sendProblemReport notifies. Wait reacquires the lock, and
                        // the lock stays held through the sleep and the upload. A
                        // sendProblemReport call made meanwhile blocks until the worker waits
                        // again.
                        mReportSignal.wait();
                        Thread.sleep(1000);

                        Log.i(TAG, "[INFO] Delivering a problem report to the master: " + mSendReason);
                        Log.i(TAG, "[INFO] FirewallBypassMode " + mFirewallBypass.getMode());

                        String logmsg = JniGetVTCLog();
                        // A null log is sent as the word empty so the form field always has a
                        // value.
                        if (logmsg == null) {
                            logmsg = "empty";
                        }

                        OkHttpClient client = new OkHttpClient();
                        FormBody form = new FormBody.Builder()
                                .add("logmsg", logmsg)
                                .add("reason", mSendReason)
                                .build();
                        Request request = new Request.Builder()
                                .url(mFirewallBypass.bypassUrl("https://crs.vpnservice.example/report/android_log.php"))
                                .post(form)
                                .build();
                        Response response = client.newCall(request).execute();

                        if ( ! response.isSuccessful() ) {
                            Log.e(TAG, "MUDEXP_00087: " + response.body().string());
                        } else {
                            String res = response.body().string();
                            Gson gson = new Gson();
                            // A reply Gson cannot parse throws into the generic catch below, which
                            // logs it, and the loop goes back to waiting.
                            WelvilinProblemReportResponse resp = gson.fromJson(res, WelvilinProblemReportResponse.class);

                            if ( resp.status == 200 ) {
                                String msg;
                                String timeLog = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                                // The forum base URL also passes through bypassUrl. Example:
                                // forum_id 3 and topic_id 41 append 3/topics/41 to it.
                                msg = timeLog + " [INFO] The problem report is registered at "+ mFirewallBypass.bypassUrl("https://vpnservice-forum.example/forums/") + resp.forum_id + "/topics/" + resp.topic_id + " link.";
                                mApp.addWelvilinNotification(msg);
                            } else {
                                Log.e(TAG, "MUDEXP_00293: Failed to send the problem report: " + resp.msg);
                            }
                        }
                    } catch (InterruptedException e) {
                        Log.e(TAG, "MUDEXP_00088: " + e.toString());
                        fInterrupt = true;
                    } catch (Exception e) {
                        Log.e(TAG, "MUDEXP_00089: " + e.toString());
                    }
                }
            }
            Log.i(TAG, "[INFO] WelvilinLogReporter exited ");
        }
    }

    static {
        System.loadLibrary("welvilin_android");
    }
}
