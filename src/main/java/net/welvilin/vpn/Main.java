/*
 * Main screen of a VPN client: it starts the native library with the app's files directory and the
 * saved config string, copies the native config back into shared preferences, and shows the tabs
 * fragment and a connect button. The button starts or stops WelvilinService, asking for VPN
 * consent first when needed, and the service reports state codes back through
 * ConnectResultReceiver, which updates the button and shows errors. A background thread loads user
 * info and static nodes, and does a network sign-in first when notifyUserAndNodes has raised the
 * shared force flag and woken it through a shared lock object. onCreate runs JniLibInit before
 * saveConf and before starting that thread, onResume asks for a refresh when the application flag
 * says so, and onDestroy interrupts the thread.
 */
package net.welvilin.vpn;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import java.io.File;

import net.welvilin.vpn.credits.CreditActivity;
import net.welvilin.vpn.main.MainFirewallBypass;
import net.welvilin.vpn.main.MainLogger;
import net.welvilin.vpn.ui.main.MainSlidingTabsFragment;
import net.welvilin.vpn.ui.pref.Preferences;

// the main activity
public class Main extends AppCompatActivity implements View.OnClickListener {
    // welvilin JNI interfaces
    public native String JniReadConfFile();
    public native void JniRemoveCachedFiles();
    /**
     * onClick treats -1 as "no node selected" and then refuses to connect.
     */
    public native int JniGetFullVPNSid();
    /**
     * Called once in onCreate with the files directory path and the stored ".conf" string, which
     * is empty when none was saved; the int result is ignored.
     */
    public native int JniLibInit(String dir, String conf);
    /**
     * This and JniGetTokenStr are fallbacks used only when the application object holds no
     * username or password; a null or empty result counts as missing.
     */
    public native String JniGetUsername();
    public native String JniGetTokenStr();

    static {
        // Runs when the class is first initialized, so the library is loaded before any Jni method
        // can be called; a failed load throws and the class cannot be used.
        System.loadLibrary("welvilin_android");
    }

    // the receiver that connects the UI thread
    public ConnectResultReceiver mConnectResultReceiver;
    /**
     * Handed to the Preferences activity; any result it receives shows a dialog whose OK sends a
     * DISCONNECT to the service.
     */
    private PreferencesResultReceiver mPreferencesResultReceiver;

    // the connect button
    private Button mConnect;

    // user information
    private WelvilinAPIResp mUserInfo;
    // static nodes retrieved via staticnodes() API
    private WelvilinAPIResp mStaticNodes;

    /**
     * Set by notifyUserAndNodes and cleared by the fetcher just before it signs in; while false, a
     * fetcher pass only reloads data and makes no sign-in call.
     */
    private boolean mUserAndNodesForce = false;
    /**
     * Created by initUserAndNodes in each onCreate and interrupted in onDestroy to end its loop.
     */
    private Thread mUserAndNodesThread = null;
    /**
     * Used only for wait/notify between notifyUserAndNodes and the fetcher; the network work runs
     * outside it.
     */
    private Object mUserAndNodesSyncObject = new Object();

    public ConnectResultReceiver getConnectResultReceiver() {
        return mConnectResultReceiver;
    }

    /**
     * The flag is set before notify so that a fetcher busy with a fetch, and not yet waiting, sees
     * the flag in its check before wait() and runs another pass instead of sleeping.
     */
    public void notifyUserAndNodes() {
        LogI("Notify that we need to update the userinfo and staticnodes.");
        mUserAndNodesForce = true;
        synchronized(mUserAndNodesSyncObject) {
            mUserAndNodesSyncObject.notify();
        }
    }

    /**
     * Counts back presses since the last onResume; 0 shows a hint, 1 or more goes to the home
     * screen.
     */
    private int n_backpressed = 0;

    @Override
    public void onBackPressed() {
        // The first press only shows the toast and increments; for example, two presses in a row
        // go 0 to 1, then the second press reaches the home intent.
        if (n_backpressed < 1) {
            ++n_backpressed;

            Toast.makeText(this, "Press the back again to exit.",
                    Toast.LENGTH_LONG).show();

            return;
        }

        // Starts the launcher's home screen instead of finishing, so this activity stays alive in
        // the background and the fetcher thread keeps running.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The application-wide refresh flag stays set until a full sign-in and nodes fetch
        // succeed, so each resume asks again until one does.
        boolean refresh = getRefreshUserinfo();
        // update the user and nodes if necessary
        if (refresh == true)
        	notifyUserAndNodes();
        // Re-binds the button each resume so its label shows "disconnect" if the service came up
        // while the activity was away.
        handleConnectButton();
        // reset the back button counter
        n_backpressed = 0;
    }

    /**
     * Returns the MainFirewallBypass mode only when the application object exists, and false
     * otherwise; the value goes to every WelvilinAPI built here.
     */
    private boolean getFirewallBypassMode() {
        MainApplication app = (MainApplication)getApplication();
        if (app != null)
            return MainFirewallBypass.getInstance().getMode();
        return false;
    }
    
    /**
     * Always null here and passed as the third WelvilinAPI constructor argument everywhere in this
     * class.
     */
    private String getFirewallBypassHostPort() {
        // No bypass proxy in this version: MainFirewallBypass renames the API domain instead.
        return null;
    }
    
    /**
     * Builds a new WelvilinAPI on each call and stores its result; exceptions reach the fetcher
     * loop, which logs them and skips the rest of that pass.
     */
    private void loadUserInfo() throws Exception {
            // load the userinfo
            mUserInfo = (new WelvilinAPI(this.getApplicationContext(), getFirewallBypassMode(), 
            		getFirewallBypassHostPort())).loadUserInfo();
    }

    /**
     * Same pattern as loadUserInfo for the nodes; the field is written on the fetcher thread and
     * read by getStaticNodes on others.
     */
    private void loadStaticNodes() throws Exception {
            // load the staticnodes
            mStaticNodes = (new WelvilinAPI(this.getApplicationContext(), getFirewallBypassMode(),
            		getFirewallBypassHostPort())).loadStaticNodes();
    }

    /**
     * Null until the fetcher's first successful loadUserInfo; onOptionsItemSelected checks for
     * that before opening credits.
     */
    public WelvilinAPIResp getUserInfo() {
        return mUserInfo;
    }

    public WelvilinAPIResp getStaticNodes() {
        return mStaticNodes;
    }
    
    /**
     * Copies the native library's current config into the default preferences under ".conf"; a
     * null from JNI leaves the stored value unchanged.
     */
    private void saveConf() {
    		// read the information via welvilin JNI
        String conf = JniReadConfFile();

        // save the config (.conf) to preferences
        if (conf != null) {
            LogI("Saving .conf file into preferences (MAIN)...");

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor se = sp.edit();

            se.putString(".conf", conf);
            // commit() writes synchronously, so the next getConfFile in a later onCreate sees the
            // new value.
            se.commit();
        }
    }

    /**
     * Returns "" when nothing was saved; that value is what JniLibInit receives on a first launch.
     */
    private String getConfFile() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        return sp.getString(".conf", "");
    }

    /**
     * Sends DISCONNECT to the service, logging and ignoring any failure, then finishes and starts
     * Logo with CLEAR_TOP and NEW_TASK and the EXIT extra set.
     */
    private void terminateApp() {
        try {
            startService(getServiceIntentForDisconnect());
        } catch (Exception e) {
            LogW("MUDEXP_00031: Exception: " + e.toString());
        }
        this.finish();
        Intent intent = new Intent(getApplication(), Logo.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("EXIT", true);
        startActivity(intent);
    }

    /**
     * Unlike saveConf this writes any string, including "", which do_logout uses to clear the
     * stored config.
     */
    private void saveConfFromString(String conf) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor se = sp.edit();

        se.putString(".conf", conf);
        se.commit();
    }

    /**
     * Order matters: the stored config is cleared and cached files removed before terminateApp, so
     * the next JniLibInit starts from an empty config.
     */
    private void do_logout(String reason) {
        // logout and reset all configurations
        LogI("Logout and terminate the program");
        if (reason != null) {
            Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
        }
        saveConfFromString("");
        // delete the cached files
        JniRemoveCachedFiles();
        // terminate the main activity
        terminateApp();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // check if we're getting an EXIT request
        boolean exit = getIntent().getBooleanExtra("EXIT", false);
        // On this path the receivers are not yet created, so the disconnect intent carries a null
        // result receiver and no layout is set.
        if (exit) {
            // we're requested to exit from the logo activity
            terminateApp();
            return;
        }

        // A null Handler makes ResultReceiver deliver results on the sending thread, which is why
        // both receivers hop to the UI thread with runOnUiThread.
        mPreferencesResultReceiver = new PreferencesResultReceiver(null);
        mConnectResultReceiver = new ConnectResultReceiver(null);

        // Its absolute path is what JniLibInit gets as the native working directory.
        final File dir = getApplicationContext().getFilesDir();

        // set the main layout
        setContentView(R.layout.main);

        // initialize welvilin JNI libraries 
        JniLibInit(dir.getAbsolutePath(), getConfFile());

        // Only on first creation; after a configuration change the fragment manager restores the
        // existing fragment, so replacing it again would recreate it.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.main_fragment, 
            		new MainSlidingTabsFragment());
            fragmentTransaction.commit();
        }

        // save the current configuration to preference if possible
        saveConf();

        // The force flag starts false, so the thread's first pass only loads data; the onResume
        // that follows onCreate raises the flag if the application asks for a refresh.
        initUserAndNodes();
        handleConnectButton();
    }
    
    /**
     * Runnable for the fetcher thread: each pass optionally signs in and fetches nodes over the
     * network, then loads both results into the activity's fields, then waits for the next notify.
     */
    private class MainUserAndNodesFetcher implements Runnable {
        private WelvilinAPI mApiUserInfo;
        private WelvilinAPI mApiStaticNodes;
        
        /**
         * signin's return value is not used; the loop reads the results afterwards through
         * loadUserInfo and loadStaticNodes.
         */
        private void fetchUserInfoAuto() throws Exception {
            // get one userinfo
            mApiUserInfo = new WelvilinAPI(getApplicationContext(), getFirewallBypassMode(),
            		getFirewallBypassHostPort());
            mApiUserInfo.signin(null, null, true);
        }

        /**
         * getUsername and getPassword may return null and post a toast from this background
         * thread; signin then receives those nulls.
         */
        private void fetchUserInfo() throws Exception {
            // get one userinfo
            mApiUserInfo = new WelvilinAPI(getApplicationContext(), getFirewallBypassMode(),
            		getFirewallBypassHostPort());
            mApiUserInfo.signin(getUsername(), getPassword(), false);
        }

        private void fetchStaticNodes() throws Exception {
            // get nodes
            mApiStaticNodes = new WelvilinAPI(getApplicationContext(), getFirewallBypassMode(),
            		getFirewallBypassHostPort());
            mApiStaticNodes.staticnodes();
        }

        /**
         * Called only after both fetches return without throwing, so a failed sign-in or nodes
         * call leaves the application flag set for the next onResume.
         */
        public void setRefreshUserinfo(boolean set) {
            MainApplication app = (MainApplication)getApplication();
            if (app != null)
                app.setRefreshUserinfo(set);
        }

        /**
         * The synchronized modifier locks this Runnable, not mUserAndNodesSyncObject, so
         * notifyUserAndNodes never contends with it.
         */
        @Override
        public synchronized void run() {
            // Becomes true only when wait() is interrupted; no other exit from the loop exists.
            boolean stop = false;

            while (stop == false) {
                // The lock is held only to wait, so notifyUserAndNodes does not block during the
                // network calls.
                try {
                    if(mUserAndNodesForce) {
                        // reset the flag first, so a request made during the fetch is kept
                        mUserAndNodesForce = false;

                        // we need to fetch the userinfo first
                        if (getAutoLoginMode())
                            fetchUserInfoAuto();
                        else
                            fetchUserInfo();

                        // get the nodes
                        fetchStaticNodes();

                        // reset the application's flag
                        setRefreshUserinfo(false);
                    }

                    // load the files regardless
                    loadUserInfo();
                    // load the nodes file
                    loadStaticNodes();

                    // Logged after every pass that did not throw, including passes that made no
                    // network call.
                    LogI("Fetched the userinfo and staticnodes.");
                } catch (Exception e) {
                    // Any failure ends this pass early; the loop still goes on to wait, so the
                    // thread survives network errors.
                    LogE("MainUserAndNodesFetcher: exception!", e);
                }

                // Checking the flag inside the lock before waiting keeps a notify that came during
                // the fetch from being lost.
                synchronized(mUserAndNodesSyncObject) {
                    try {
                        // wait until we need to refresh again, also after a failure
                        if (!mUserAndNodesForce)
                            mUserAndNodesSyncObject.wait();
                    } catch (InterruptedException ie) {
                        // onDestroy's interrupt lands here; if it arrives during a fetch, the
                        // thread's interrupted status makes the next wait() throw at once, unless
                        // the fetch code clears that status.
                        LogI("MainUserAndNodesFetcher: " + ie.toString());
                        stop = true;
                    }
                }
            }

            LogI("MainUserAndNodesFetcher exited.");
        }
    }

    /**
     * Each onCreate starts a new thread; onDestroy interrupts the one stored here.
     */
    private void initUserAndNodes() {
        // create a userinfo refresher thread
        mUserAndNodesThread = new Thread(new MainUserAndNodesFetcher(), "MainUserAndNodesFetcher");
        mUserAndNodesThread.start();
    }

    /**
     * Sets only the "disconnect" label; the "connect" label is restored by the result receiver on
     * code 201.
     */
    private void handleConnectButton() {
        LinearLayout main = (LinearLayout)findViewById(R.id.main_layout);
        mConnect = (Button)main.findViewById(R.id.connect);
        mConnect.setOnClickListener(this);
        if (isMyServiceRunning(WelvilinService.class))
            mConnect.setText(getString(R.string.disconnect));
    }

    /**
     * Matches by full class name against every running service the system reports; the limit of
     * Integer.MAX_VALUE means no entry is cut off.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : 
        		manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(
            		service.service.getClassName()))
                return true;
        }
        return false;
    }

    private Intent getServiceIntentForDisconnect() {
        // reuse getServiceIntent() with the DISCONNECT action
        Intent intent = getServiceIntent();
        // Same credentials and flags as a connect intent; only the action differs, and the service
        // tells them apart by it.
        intent = intent.setAction("DISCONNECT");
        final String packageName = getPackageName();
        // getServiceIntent already put this extra, so this re-put only repeats the same non-null
        // value.
        if (mConnectResultReceiver != null) {
            // connect result receiver must be set before using
            intent = intent.putExtra(packageName + ".RESULT_RECEIVER", mConnectResultReceiver);
        }
        return intent;
    }

    /**
     * The button is disabled before the service is called and re-enabled by the receiver on codes
     * 200, 201 or an error, or by onActivityResult on cancel; code 202 leaves it disabled.
     */
    @Override
    public void onClick(View v) {
        try {
            if (isMyServiceRunning(WelvilinService.class)) {
                LogI("Try to disconnect the welvilin service.");
                mConnect.setEnabled(false);

                startService(getServiceIntentForDisconnect());
            }
            else {
                LogI("Try to connect the welvilin service.");
                // Without a selected node nothing is started and the button stays enabled.
                if (JniGetFullVPNSid() != -1) { // confirm it has selected nodes
                    mConnect.setEnabled(false);

                    // prepare returns null when VPN consent was already granted; then
                    // onActivityResult is called directly with RESULT_OK, so both paths share one
                    // start path.
                    Intent intent = VpnService.prepare(this);
                    if (intent != null) {
                        startActivityForResult(intent, 0);
                    }
                    else {
                        onActivityResult(0, RESULT_OK, null);
                    }
                }
                else {
                    Toast.makeText(this, "No welvilin node is selected yet.", 
                            Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
                LogE("MUDEXP_00011: Exception: " + e.toString(), e);
        }
    }

    /**
     * Extras are keyed by package name, for example package P gives "P.USERNAME"; username and
     * password may be null if neither the application nor the native config has them.
     */
    private Intent getServiceIntent() {
        final String packageName = getPackageName();
        Intent intent = new Intent(getApplicationContext(), WelvilinService.class).
                putExtra(packageName + ".RESULT_RECEIVER", mConnectResultReceiver).
                putExtra(packageName + ".USERNAME", getUsername()).
                putExtra(packageName + ".PASSWORD", getPassword()).
                putExtra(packageName + ".REMEMBER_ME", getRememberMe()).
                putExtra(packageName + ".AUTOLOGIN_MODE", getAutoLoginMode());
        return intent;
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // No service will report back after a cancel, so the button must be re-enabled here or it
        // would stay disabled.
        if (result != RESULT_OK) {
            Toast.makeText(this, getString(R.string.vpn_cancelled), 
            		Toast.LENGTH_LONG).show();
            mConnect.setEnabled(true);
            return;
        }
        // The request code is ignored; only the result decides whether the service is started.
        startService(getServiceIntent());
    }

    /**
     * Interrupting ends the fetcher's wait so the thread exits instead of outliving the activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // ends the fetcher's wait, so it does not outlive this activity
        if (mUserAndNodesThread != null)
            mUserAndNodesThread.interrupt();
    }

    /**
     * Replaces the menu icons of the preferences and buy-credits items with font icons in light
     * grey at action-bar size.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present
        getMenuInflater().inflate(R.menu.main, menu);

        IconDrawable icon = new IconDrawable(this, Iconify.IconValue.fa_cog).
                colorRes(R.color.grey_light).actionBarSize();

        MenuItem item = menu.findItem(R.id.preferences);
        item.setIcon(icon);

        icon = new IconDrawable(this, Iconify.IconValue.fa_credit_card).
                colorRes(R.color.grey_light).actionBarSize();

        item = menu.findItem(R.id.buy_credits);
        item.setIcon(icon);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.preferences) {
            // While the service runs, both menu actions are refused with a toast and fall back to
            // the default handling.
            if (isMyServiceRunning(WelvilinService.class)) {
                // disconnect first, preferences can't be changed in this case
                Toast.makeText(this, getString(R.string.pref_disconnect), Toast.LENGTH_LONG).show();
                return super.onOptionsItemSelected(item);
            }
            // This extra key is ".RESULT_RECEIVER" with no package prefix, unlike the service and
            // credit intents.
            startActivity(new Intent(this, Preferences.class).putExtra(".RESULT_RECEIVER",
                    mPreferencesResultReceiver));
            return true;
        }
        else if (id == R.id.buy_credits) {
            if (isMyServiceRunning(WelvilinService.class)) {
                Toast.makeText(this, getString(R.string.credits_disconnect), Toast.LENGTH_LONG).show();
                return super.onOptionsItemSelected(item);
            }
            // Before the fetcher has loaded user info, the credits item does nothing and shows no
            // message.
            if (mUserInfo == null || mUserInfo.user == null) {
                return super.onOptionsItemSelected(item);
            }
            // An account whose alias_uid is positive gets a toast instead of the credits screen.
            if (mUserInfo.user.alias_uid > 0) {
                Toast.makeText(this, getString(R.string.credits_alias_account), Toast.LENGTH_LONG).show();
                return super.onOptionsItemSelected(item);
            }
            // The credits screen gets the connect receiver, not the preferences one, plus the
            // username.
            final String packageName = getPackageName();
            startActivity(new Intent(this, CreditActivity.class).
                    putExtra(packageName + ".RESULT_RECEIVER", mConnectResultReceiver).
                    putExtra(packageName + ".USERNAME", getUsername()));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * All three log helpers drop the message when getApplication() returns null.
     */
    public void LogI(String msg) {
        MainApplication app = (MainApplication)getApplication();
        if (app != null)
            MainLogger.getInstance().i(msg);
    }

    public void LogE(String msg, Throwable e) {
        MainApplication app = (MainApplication)getApplication();
        if (app != null)
            MainLogger.getInstance().e(msg, e);
    }

    public void LogW(String msg) {
        MainApplication app = (MainApplication)getApplication();
        if (app != null)
            MainLogger.getInstance().w(msg);
    }

    /**
     * Only a null from the application triggers the native fallback; an empty string from the
     * application is returned as it is.
     */
    public String getUsername() {
        MainApplication app = (MainApplication)getApplication();
        if (app != null) {
            String u = app.getUsername();
            if (u == null) {
                // try to read .conf
                u = JniGetUsername();
                if (u != null && u.length() > 0)
                    return u;
                // The toast is posted to the UI thread because this method is also called from the
                // fetcher thread through fetchUserInfo.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Main.this, "[FATAL] Can't get the username information",
                                Toast.LENGTH_LONG).show();
                    }
                });
                return null;
            }
            else {
                return u;
            }
        }

        return null;
    }

    /**
     * Same lookup order as getUsername: the application first, then the token read from the native
     * config, then a toast and null.
     */
    public String getPassword() {
        MainApplication app = (MainApplication)getApplication();
        if (app != null) {
            String p = app.getPassword();
            if (p == null) {
                // try to read .conf
                p = JniGetTokenStr();
                if (p != null && p.length() > 0)
                    return p;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Main.this, "[FATAL] Can't get the password token information",
                                Toast.LENGTH_LONG).show();
                    }
                });
                return null;
            }
            else {
                return p;
            }
        }

        return null;
    }

    /**
     * These getters and setters pass through to MainApplication and return false or do nothing
     * when getApplication() yields null.
     */
    public boolean getNoDataPlanSubAlert() {
        MainApplication app = (MainApplication)getApplication();
        if (app != null)
            return app.getNoDataPlanSubAlert();
        return false;
    }

    public void setNoDataPlanSubAlert() {
        MainApplication app = (MainApplication)getApplication();
        if (app != null)
            app.setNoDataPlanSubAlert();
    }

    public boolean getRememberMe() {
        MainApplication app = (MainApplication)getApplication();
        if (app != null)
            return app.getRememberMe();
        return false;
    }

    public boolean getAutoLoginMode() {
        MainApplication app = (MainApplication)getApplication();
        if (app != null)
            return app.getAutoLoginMode();
        return false;
    }

    /**
     * Called by ConnectResultReceiver when the service reports code 201.
     */
    public void resetTrafficBytes() {
        MainApplication app = (MainApplication)getApplication();
        if (app != null)
            app.resetTrafficBytes();
    }

    /**
     * Read in onResume to decide whether to wake the fetcher for a full sign-in.
     */
    public boolean getRefreshUserinfo() {
        MainApplication app = (MainApplication)getApplication();
        if (app != null)
            return app.getRefreshUserinfo();
        return false;
    }

    // the result receiver for the preferences activity
    class PreferencesResultReceiver extends ResultReceiver {

        public PreferencesResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, final Bundle resultData) {
            // Only the "msg" string of the result is used; the result code is ignored.
            final String msg = resultData.getString("msg");
            // create a error dialog
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog cannot be cancelled, so OK is the only way to close it, and OK
                    // always sends DISCONNECT.
                    AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
                    builder.setMessage(msg).setCancelable(false).
                    setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                startService(getServiceIntentForDisconnect());
                            } catch (Exception e) {
                                LogE("MUDEXP_00030: Exception: " + e.toString(), e);
                            }
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }
    }

    // the result receiver for the welvilin service
    class ConnectResultReceiver extends ResultReceiver {

        public ConnectResultReceiver(Handler handler) {
            super(handler);
        }

        /**
         * Codes: 200 sets the "disconnect" label and saves the config, 201 restores "connect" and
         * resets traffic counters, 202 shows "disconnecting", and any other code shows the message
         * in an error dialog.
         */
        @Override
        protected void onReceiveResult(final int code, Bundle resultData) {
            final String msg = resultData.getString("msg");
            LogI("ConnectResultReceiver: " + code);
            // update UI for a state change
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // When the service reports code 200, the button is re-enabled and labelled
                    // "disconnect".
                    if (code == 200) {
                        if (mConnect != null) {
                            mConnect.setEnabled(true);
                            mConnect.setText(getString(R.string.disconnect));
                        }
                        // This already runs on the UI thread, so runOnUiThread executes it at
                        // once; saveConf then stores the config the native library holds after
                        // connecting.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // update the configuration to the preferences
                                saveConf();
                                Toast.makeText(Main.this, getString(R.string.welvilin_started),
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    else if (code == 201) {
                        // Traffic counters are reset only when the button exists, tying the reset
                        // to this activity having a layout.
                        if (mConnect != null) {
                            resetTrafficBytes();
                            mConnect.setEnabled(true);
                            mConnect.setText(getString(R.string.connect));
                        }
                    }
                    else if (code == 202) {
                        // show the disconnecting state while the button is disabled
                        if (mConnect != null && !mConnect.isEnabled()) {
                            // The label changes only while the button is disabled, which happens
                            // after a disconnect click, so a 202 without a click leaves the label
                            // alone.
                            mConnect.setText(getString(R.string.disconnecting));
                        }
                    }
                    else {
                        // make sure we're not finishing the activity
                        if (isFinishing()) {
                            // do nothing
                            return;
                        }
                        // create a error dialog
                        AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
                        // Re-enabled before the dialog so the user can retry after dismissing it.
                        if (mConnect != null)
                            mConnect.setEnabled(true);
                        // Non-cancellable like the preferences dialog; OK sends DISCONNECT, with
                        // failures logged.
                        builder.setMessage(msg).setCancelable(false).
                                setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        try {
                                            startService(getServiceIntentForDisconnect());
                                        } catch (Exception e) {
                                            LogE("MUDEXP_00009: Exception: " + e.toString(), e);
                                        }
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            });
        }
    }
}
