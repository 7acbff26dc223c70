/*
 * Holds process-wide session state for the VPN app: login details, traffic counters, the static
 * node list, service and alert flags, and a notification list. Notifications come from two
 * sources: Java callers through addWelvilinNotification, and the native library, whose returned
 * messages are appended each time the list is read. Ping, multi-path, advanced-node and
 * problem-report calls are forwarded to per-feature singletons that receive this application when
 * they are created. A static context captured in onCreate lets the static JniSaveConfToPreferences
 * write a config string into the default shared preferences.
 */
package net.welvilin.vpn;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import net.welvilin.vpn.api.WelvilinAPIResp;
import net.welvilin.vpn.api.WelvilinAPIRespStaticNodes;
import net.welvilin.vpn.main.MainAdvancedNodeMode;
import net.welvilin.vpn.main.MainMultiPathMode;
import net.welvilin.vpn.main.MainProblemReport;
import net.welvilin.vpn.main.MainRttCheck;
import net.welvilin.vpn.notification.WelvilinNotification;

public class MainApplication extends Application{

    private static String TAG = "Welvilin";
    static {
        // Runs once when the class is loaded, so the native library is bound before any instance
        // can call JniGetWelvilinNotifications.
        System.loadLibrary("welvilin_android");
    }
    public native String[] JniGetWelvilinNotifications();

    // "Remember me"
    private boolean mRememberMe = false;
    // "Auto Login"
    private boolean mAutoLoginMode = false;

    //record user
    private String mUsername = null;
    private String mPassword = null;

    /**
     * Both counters are running totals: the setters add to them, and only resetTrafficBytes puts
     * them back to zero.
     */
    private long mTrafficOutputBytes = 0;
    private long mTrafficInputBytes = 0;
    private boolean mNoDataPlanSubAlert = false;
    private boolean mRefreshUserinfo = false;
    private WelvilinAPIResp mApiStaticNodes = null;
    private boolean mWelvilinServiceRunning = false;
    private ArrayList <WelvilinNotification> mWelvilinNotifications = new  ArrayList <WelvilinNotification>();

    /**
     * These initializers run during construction, before onCreate, so each getInstance receives
     * this application before its onCreate has run.
     */
    private MainProblemReport mProblemReport = MainProblemReport.getInstance(this);
    private MainRttCheck mRttCheck = MainRttCheck.getInstance(this);
    private MainMultiPathMode mMultiPath = MainMultiPathMode.getInstance(this);
    private MainAdvancedNodeMode mAdvancedNodeMode = MainAdvancedNodeMode.getInstance(this);

    public boolean isWelvilinServiceRunning() {
        return mWelvilinServiceRunning;
    }

    /**
     * Starts from true, so if the power service lookup or the isInteractive call throws, the
     * screen is reported as off.
     */
    public boolean isWelvilinScreenOff() {
        boolean bScreenOff = true;
        PowerManager pm = null;
        try {
            pm = (PowerManager) getSystemService(POWER_SERVICE);
            bScreenOff = !pm.isInteractive();
        } catch (Exception e) {}

        return bScreenOff;
    }

    public void setWelvilinServiceRunning(boolean enable) {
        mWelvilinServiceRunning = enable;
    }

    public void setApiStaticNodes(WelvilinAPIResp apiStaticNodes) {
        mApiStaticNodes = apiStaticNodes;
    }

    public WelvilinAPIResp getApiStaticNodes() {
        return mApiStaticNodes;
    }

    //Auto Login record
    public void setAutoLoginMode(boolean enable) {
        mAutoLoginMode = enable;
    }

    public boolean getAutoLoginMode() {
        return mAutoLoginMode;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    public boolean getRememberMe() {
        return mRememberMe;
    }

    public void setUserInfo(String username, String password, boolean bRemember) {
        mUsername = username;
        mPassword = password;
        mRememberMe = bRemember;
    }

    /**
     * Adds rather than replaces the value; for example, calls with 100 and then 50 leave the total
     * at 150.
     */
    public void setTrafficOutputBytes(long trafficOutputBytes) {
        mTrafficOutputBytes += trafficOutputBytes;
    }

    public void resetTrafficBytes() {
        mTrafficOutputBytes = 0;
        mTrafficInputBytes = 0;
    }

    public long getTrafficOutputBytes() {
        return mTrafficOutputBytes;
    }

    public void setTrafficInputBytes(long trafficInputBytes) {
        mTrafficInputBytes += trafficInputBytes;
    }

    public long getTrafficInputBytes() {
        return mTrafficInputBytes;
    }

    public void addWelvilinNotification(String msg) {
        mWelvilinNotifications.add(new WelvilinNotification(msg));
    }

    /**
     * Each call appends every message returned by the native side to the stored list, and nothing
     * in this class removes entries, so the list only grows. Callers get a copy, so changing the
     * returned list does not touch the stored one.
     */
    public ArrayList<WelvilinNotification> getWelvilinNotifications() {
        String[] msgs = JniGetWelvilinNotifications();
        for (int i=0;i<msgs.length;i++) {
            addWelvilinNotification(msgs[i]);
        }
        // Return a copy of the list
        return new ArrayList<WelvilinNotification>(mWelvilinNotifications);
    }

    /**
     * Counts only the entries already stored; messages the native side has not yet returned are
     * not counted until getWelvilinNotifications is called.
     */
    public int getWelvilinNotificationsCount() {
        return mWelvilinNotifications.size();
    }

    /**
     * A linear scan of the static node list that returns the ip of the first node whose sid
     * matches, or null when none matches. setApiStaticNodes must first have supplied a response
     * with staticnodes.
     */
    public String getPublicIPBySID(int iSelectedSid) {
        for(int i=0; i < mApiStaticNodes.staticnodes.length; i++){
            WelvilinAPIRespStaticNodes node = mApiStaticNodes.staticnodes[i];
            if(node.sid == iSelectedSid) {
                return node.ip;
            }
        }
        return null;
    }

    public boolean getNoDataPlanSubAlert() {
        return mNoDataPlanSubAlert;
    }

    public void setNoDataPlanSubAlert() {
        mNoDataPlanSubAlert = true;
    }

    public boolean getRefreshUserinfo() {
        return mRefreshUserinfo;
    }

    public void setRefreshUserinfo(boolean refreshUserinfo) {
        mRefreshUserinfo = refreshUserinfo;
    }

    public void sendProblemReport(String cmd) {
        mProblemReport.sendProblemReport(cmd);
    }

    public void resetPing() {
        mRttCheck.resetPing();
    }

    public void setPingSyncNeed(boolean pingSyncNeed) {
        mRttCheck.setPingSyncNeed(pingSyncNeed);
    }

    public boolean getPingSyncNeed() {
        return mRttCheck.getPingSyncNeed();
    }

    public int getPingTestProcess() {
        return mRttCheck.getPingTestProcess();
    }

    public int getPingTestCount() {
        return mRttCheck.getPingTestCount();
    }

    public String getPingStatusString() {
        return mRttCheck.getPingStatusString();
    }

    public void notifySIDChange() {
        mMultiPath.notifySIDChange();
    }

    public int[] getMultiPathSids() {
        return mMultiPath.getMultiPathSids();
    }

    public boolean isMultiPathSidsReady() {
        return mMultiPath.isMultiPathSidsReady();
    }

    public void setMultiPathOverrideSelectedSids(int main, int path) {
        mMultiPath.setMultiPathOverrideSelectedSids(main, path);
    }

    public WelvilinAPIResp getMultiPathModeResponse(){
        return mMultiPath.getMultiPathModeResponse();
    }

    public WelvilinAPIResp getAdvancedNodeModeResponse(){
        return mAdvancedNodeMode.getAdvancedModeResponse();
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Until this runs, mContext is null and JniSaveConfToPreferences returns without saving.
        mContext = this;
    }

    private static Context mContext;
    /**
     * Static so it can be called without an instance; it relies on the context stored by onCreate.
     */
    public static void JniSaveConfToPreferences(String conf) {
        //save conf to SharedPreferences
        if(mContext==null)
            return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        // Stored under the key ".conf" in the default shared preferences; commit writes
        // synchronously on the calling thread.
        editor.putString(".conf", conf);
        //commit
        editor.commit();
    }
}
